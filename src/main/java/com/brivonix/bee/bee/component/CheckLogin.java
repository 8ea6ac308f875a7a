/*
 * Guards a fragment behind login. It returns true when Config reports a login. Otherwise it swaps
 * a new LoginFragment into main_container, adds it to the back stack so Back returns to the
 * previous screen, and returns false so the caller can stop.
 */
package com.brivonix.bee.bee.component;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

import com.brivonix.bee.bee.R;
import com.brivonix.bee.bee.fragments.LoginFragment;
import com.brivonix.bee.bee.main.Config;

public class CheckLogin {
    public static boolean checkLogin(Fragment fragment){
        boolean rs = false;
        if ((Config.isLogin(fragment.getActivity()))) {
            rs = true;
        }else{
            FragmentManager manager=fragment.getActivity().getFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            LoginFragment loginFragment = LoginFragment.newInstance("","");
            transaction.replace(R.id.main_container,loginFragment);
            transaction.addToBackStack(null);
            transaction.commit();
        }
        return rs;
    }
}
