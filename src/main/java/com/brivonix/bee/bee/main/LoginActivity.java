/*
 * Login screen whose whole content is a LoginFragment, placed into the login_content container of
 * layout_login.
 */
package com.brivonix.bee.bee.main;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brivonix.bee.bee.R;
import com.brivonix.bee.bee.action.UserLogin;
import com.brivonix.bee.bee.fragments.LoginFragment;

public class LoginActivity extends Activity {
    UserLogin userLogin;
    ProgressDialog dialog;
    Button LoginBotton;
    EditText login_input_username;
    EditText login_input_password;
    TextView forget_pwd;
    TextView RegBotton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();

         setContentView(R.layout.layout_login);

        FragmentManager fragmentManager = getFragmentManager();
        LoginFragment loginFragment = LoginFragment.newInstance("", "");
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // replace first removes whatever fragment the container holds, so a recreated activity
        // shows one login form rather than two stacked ones.
        transaction.replace(R.id.login_content, loginFragment);
        transaction.commit();

    }

}
