/*
 * Provides the alternative login screen that LoginFragment switches to, with the same two field
 * checks, but the login call goes to UserLogin.mobileLogin on a background thread. doLogin fills a
 * new UserLogin and starts a Thread running the runnable field. The runnable posts the integer
 * result in a Message to the handler field, which cancels the progress dialog and then finishes
 * the login or shows userLogin.errormsg. The userLogin and dialog fields are therefore shared
 * between the UI thread and the worker thread. The back button restores LoginFragment in the same
 * container.
 */
package com.brivonix.bee.bee.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brivonix.bee.bee.R;
import com.brivonix.bee.bee.action.UserLogin;
import com.brivonix.bee.bee.main.Config;
import com.brivonix.bee.bee.main.GetPwdActivity;
import com.brivonix.bee.bee.main.RegActivity;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link MobileLoginFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MobileLoginFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;


    /**
     * Views and the dialog are assigned in onCreateView; userLogin is replaced on every login
     * attempt and read again by the handler for its error message.
     */
    Button LoginBotton;
    EditText login_input_username;
    EditText login_input_password;
    TextView RegBotton;
    TextView forget_pwd;
    UserLogin  userLogin;
    ProgressDialog dialog;
    Button button_back;
    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment MobileLoginFragment.
     */
    public static MobileLoginFragment newInstance(String param1, String param2) {
        MobileLoginFragment fragment = new MobileLoginFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework recreates fragments through this no-argument constructor, so arguments must be
     * passed through newInstance.
     */
    public MobileLoginFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View  view= inflater.inflate(R.layout.fragment_mobile_login, container, false);
        login_input_username= (EditText) view.findViewById(R.id.login_input_username);
        login_input_password= (EditText) view.findViewById(R.id.login_input_password);

        // The progress dialog, which the user cannot cancel, is shown in doLogin before the worker
        // thread starts and is cancelled only by the handler once a result message arrives.
        dialog= new ProgressDialog(getActivity());
        CharSequence progressing_title=getText(R.string.progressing_title);
        CharSequence progressing_logining=getText(R.string.progressing_logining);

        dialog.setTitle(progressing_title);
        dialog.setMessage(progressing_logining);
        dialog.setCancelable(false);
        LoginBotton= (Button) view.findViewById(R.id.loginbt);
        button_back=(Button)view.findViewById(R.id.button_back);
        RegBotton= (TextView) view.findViewById(R.id.RegBotton);
        forget_pwd=(TextView) view.findViewById(R.id.forget_pwd);

        // 提交登录
        LoginBotton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                doLogin();
            }
        });


        RegBotton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doReg();
            }
        });

        forget_pwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doForgetPwd();
            }
        });

        // Replaces this fragment with a fresh LoginFragment in login_content, reversing the swap
        // LoginFragment makes.
        button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = getFragmentManager();
                LoginFragment fragment = LoginFragment.newInstance("", "");
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.login_content, fragment);
                transaction.commit();
            }
        });

        return view;
    }

    public void eventCt()
    {


    }

    public void doForgetPwd()
    {
        Intent intent=new Intent(getActivity(),GetPwdActivity.class);
        this.startActivity(intent);
        getActivity().finish();

    }


    public void doLogin()
    {
        // Same empty-field rules as LoginFragment: input is trimmed, the username is checked
        // first, and a click shows at most one alert.
        String username=login_input_username.getText().toString().trim();
        String pwd=login_input_password.getText().toString().trim();
        if(username.equals(""))
        {
            this.showAlert(R.string.username_null_msg);
        }
        else if(pwd.equals(""))
        {
            this.showAlert(R.string.password_null_msg);
        }
        else{

            // The dialog appears before the worker starts, and the credentials are set on a fresh
            // UserLogin before Thread.start, which makes those writes visible to the new thread.
            dialog.show();
            //进行登陆
            userLogin = new UserLogin();
            userLogin.username = username;
            userLogin.password = pwd;
            new Thread(runnable).start();

        }

    }

    /**
     * Created during field initialization, this Handler binds to the Looper of the thread
     * constructing the fragment, so handleMessage runs there and not on the worker thread.
     */
    Handler handler=new Handler()
    {

        public  void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            // The result travels under the key "value"; the dialog is cancelled before the
            // activity check, so it closes even when the fragment has lost its activity, in which
            // case nothing else happens.
            int rs = data.getInt("value");
            dialog.cancel();
            if (getActivity() == null) {
                return;
            }
            if(rs > 0)
            {
                // A positive result with code_active of 1 finishes the login at once; other values
                // show the phone-mismatch notice and finish when it is dismissed, as in
                // LoginFragment.
                if(Config.LoginInfo.code_active == 1)
                {
                    finishlogin();
                }
                else{


                    AlertDialog.Builder builder =new AlertDialog.Builder(getActivity())
                            .setTitle("服务提示")
                            .setMessage("您登陆账户使用的手机和注册时候使用的手机不一致\n您的注册获得红包只能在原手机上使用")
                            .setPositiveButton(R.string.alert_submit_string, null);

                    Dialog noticeDialog = builder.create();
                    noticeDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){

                        public  void onDismiss(DialogInterface dialog)
                        {
                            finishlogin();
                        }

                    });
                    noticeDialog.show();

                }

            }
            else
            {
                // A zero or negative result shows the message that mobileLogin left in
                // userLogin.errormsg.
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.alert_error_title)
                        .setMessage(userLogin.errormsg)
                        .setPositiveButton(R.string.alert_submit_string, null).show();
            }
        };
    };


    /**
     * Runs on the worker thread: mobileLogin runs to completion here with the activity as context,
     * and only its integer outcome crosses back through the message.
     */
    Runnable runnable=new Runnable() {
        @Override
        public void run() {
// 调用服务端登陆函数进行登陆
            int  rs=userLogin.mobileLogin(getActivity());
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putInt("value", rs);
            msg.setData(data);
            handler.sendMessage(msg);
        }
    };


    public  void doReg()
    {
        Intent intent=new Intent(getActivity(),RegActivity.class);
        this.startActivity(intent);
        getActivity().finish();
    }

    public void showAlert(int msg)
    {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.alert_error_title)
                .setMessage(msg)
                .setPositiveButton(R.string.alert_submit_string, null).show();
    }


    /**
     * Returns result code 1 to the host's caller and closes the host; reached only from the
     * handler's success branch.
     */
    public void finishlogin()
    {
        getActivity().setResult(1, getActivity().getIntent());
        getActivity().finish();
    }
}
