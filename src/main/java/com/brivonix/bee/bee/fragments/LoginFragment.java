/*
 * Shows the username-and-password login screen, checks both fields, and posts them with a
 * registration code to a login endpoint using the xUtils HttpUtils client. The request callback
 * passes the reply to UserInfo.loginUserInfo. On success it stores the member and the last used
 * username in the local SQLite database, then returns control to the host activity through
 * finishlogin. When Config.LoginInfo.code_active is not 1, a notice dialog comes first. One
 * ProgressDialog built in onCreateView is shown when the request starts and cancelled on success
 * or failure, while other buttons swap in MobileLoginFragment or leave for the registration and
 * password-recovery activities.
 */
package com.brivonix.bee.bee.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brivonix.bee.bee.R;
import com.brivonix.bee.bee.action.UserInfo;
import com.brivonix.bee.bee.action.UserLogin;
import com.brivonix.bee.bee.api.DatabaseHelper;
import com.brivonix.bee.bee.main.Config;
import com.brivonix.bee.bee.main.GetPwdActivity;
import com.brivonix.bee.bee.main.RegActivity;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link LoginFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class LoginFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;


    /**
     * Widget and dialog fields are assigned in onCreateView, so doLogin and the click handlers
     * depend on the view having been created first.
     */
    Button LoginBotton;
    EditText login_input_username;
    EditText login_input_password;
    TextView RegBotton;
    TextView forget_pwd;
    UserLogin  userLogin;
    ProgressDialog dialog;
    Button gomobilelogin;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment LoginFragment.
     */
    public static LoginFragment newInstance(String param1, String param2) {
        // The parameters go in the arguments Bundle rather than in fields, because the framework
        // rebuilds fragments through the empty constructor and restores only their arguments;
        // onCreate reads them back.
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public LoginFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment was created without newInstance, and then both
        // params stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.activity_login, container, false);

        login_input_username= (EditText) view.findViewById(R.id.login_input_username);
        login_input_password= (EditText) view.findViewById(R.id.login_input_password);

        // One ProgressDialog is built per view and reused for every login attempt; because it is
        // not cancelable the user cannot close it mid-request, so only the request callbacks close
        // it.
        dialog= new ProgressDialog(getActivity());
        CharSequence progressing_title=getText(R.string.progressing_title);
        CharSequence progressing_logining=getText(R.string.progressing_logining);

        gomobilelogin=(Button)view.findViewById(R.id.gomobilelogin);
        dialog.setTitle(progressing_title);
        dialog.setMessage(progressing_logining);
        dialog.setCancelable(false);
        LoginBotton= (Button) view.findViewById(R.id.loginbt);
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


        // Swaps this fragment for MobileLoginFragment in the host's login_content container;
        // MobileLoginFragment's back button does the reverse swap, so the two take turns in the
        // same slot.
        gomobilelogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = getFragmentManager();
                MobileLoginFragment fragment = MobileLoginFragment.newInstance("","");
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

    /**
     * Opens password recovery and finishes the host activity, removing the login screen from the
     * back stack.
     */
    public void doForgetPwd()
    {
        Intent intent=new Intent(getActivity(),GetPwdActivity.class);
        this.startActivity(intent);
        getActivity().finish();

    }


    public void doLogin()
    {
        // Both values are trimmed, so input of only spaces counts as empty; the username is
        // checked first, so a click shows at most one alert and sends no request unless both
        // fields are non-empty.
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

            RequestParams params = new RequestParams();
            params.addBodyParameter("name", "value");
            params.addBodyParameter("username", username);
            params.addBodyParameter("password", pwd);
            // The registration code from Config.getCode for the host activity is sent alongside
            // the credentials.
            params.addBodyParameter("reg_code", Config.getCode(getActivity()));


            HttpUtils http = new HttpUtils();
            // The send is asynchronous: doLogin returns at once and the outcome arrives in the
            // callback methods below.
            http.send(HttpRequest.HttpMethod.POST,
                    "http://bee-api.example:8888/index.php/clientapi/info/login",
                    params,
                    new RequestCallBack<String>()
                    {

                        @Override
                        public void onStart() {
                            // onStart shows the progress dialog, and onSuccess and onFailure each
                            // cancel it before anything else.
                            dialog.show();
                        }

                        @Override
                        public void onLoading(long total, long current, boolean isUploading) {

                        }

                        @Override
                        public void onSuccess(ResponseInfo<String> stringResponseInfo) {
                            dialog.cancel();

                            // loginUserInfo parses the raw response text; a positive return counts
                            // as success, while zero or negative leads to the error alert built
                            // from UserInfo.error.
                            int rsint= UserInfo.loginUserInfo(stringResponseInfo.result);
                            if(rsint > 0)
                            {
                                try {
                                // The success path copies fields of Config.LoginInfo into the
                                // beeclientuser database; any exception in this block, including
                                // from the dialog code below, is printed and swallowed, and the
                                // host activity then stays open.
                                DatabaseHelper dbHelper = DatabaseHelper.getInstance(getActivity(), "beeclientuser");
                                SQLiteDatabase db = dbHelper.getWritableDatabase();
                                ContentValues loginValues = new ContentValues();
                                // 开始组装数据
                                loginValues.put("member_id",Config.LoginInfo.member_id);
                                loginValues.put("member_username",Config.LoginInfo.member_username);
                                loginValues.put("login_mark", Config.LoginInfo.login_mark);
                                loginValues.put("lastlogin", Config.LoginInfo.lastlogin);
                                // replace inserts a row, or deletes and re-inserts when the row
                                // conflicts with a unique key, so repeated logins update the
                                // existing entries as far as the table's keys allow.
                                db.replace("login_member",null, loginValues);

                                    // addtime is in whole seconds since the epoch, truncated by
                                    // integer division: 1,700,000,123,456 ms becomes
                                    // 1,700,000,123.
                                    Long tsLong = System.currentTimeMillis()/1000;
                                    ContentValues lastUsernameValues = new ContentValues();
                                    lastUsernameValues.put("last_username",Config.LoginInfo.member_username);
                                    lastUsernameValues.put("addtime",tsLong);

                                    db.replace("last_username",null, lastUsernameValues);

                                // A code_active of 1 finishes the login at once; any other value
                                // first shows a notice that the phone differs from the one used at
                                // registration, and the login finishes only when that notice is
                                // dismissed.
                                if(Config.LoginInfo.code_active == 1)
                                {
                                    finishlogin();
                                }
                                else
                                {

                                    AlertDialog.Builder builder =new AlertDialog.Builder(getActivity())
                                            .setTitle("服务提示")
                                            .setMessage("您登陆账户使用的手机和注册时候使用的手机不一致\n您的注册获得红包只能在原手机上使用")
                                            .setPositiveButton(R.string.alert_submit_string, null);

                                    Dialog noticeDialog = builder.create();
                                    // Finishing from the dismiss listener covers both ways to
                                    // close the notice: the confirm button, whose null listener
                                    // just closes the dialog, and the back key, whose cancel also
                                    // dismisses it.
                                    noticeDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){

                                        public  void onDismiss(DialogInterface dialog)
                                        {
                                            finishlogin();
                                        }

                                    });
                                    noticeDialog.show();


                                }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            else{
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(R.string.alert_error_title)
                                        .setMessage(UserInfo.error)
                                        .setPositiveButton(R.string.alert_submit_string, null).show();
                            }


                        }

                        @Override
                        public void onFailure(HttpException e, String s) {
                            // Transport failures cancel the progress dialog and show a fixed
                            // network-connection message instead of the exception details.
                            dialog.cancel();
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.alert_error_title)
                                    .setMessage("无法连接到网络，请检查您的网络配置")
                                    .setPositiveButton(R.string.alert_submit_string, null).show();
                        }
                    });



        }

    }

    public void finishlogin()
    {
        // Returns result code 1, with the activity's own launch intent, to whatever started the
        // host activity, then closes the host; both callers reach it only after a successful
        // login.
        getActivity().setResult(1, getActivity().getIntent());
        getActivity().finish();
    }



    public  void doReg()
    {
        // Like doForgetPwd, this starts registration and finishes the host activity.
        Intent intent=new Intent(getActivity(),RegActivity.class);
        this.startActivity(intent);
        getActivity().finish();
    }

    /**
     * Shows an error-titled alert for a string resource id; the OK button has no listener and only
     * closes the alert.
     */
    public void showAlert(int msg)
    {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.alert_error_title)
                .setMessage(msg)
                .setPositiveButton(R.string.alert_submit_string, null).show();
    }


}
