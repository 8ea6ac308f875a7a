/*
 * Changes the member's password from a three-field form: old password, new password and a repeat
 * of the new one. On click, the new password and its repeat must be equal strings before anything
 * is sent; if they differ, an alert is shown and no request is made. If they match, a progress
 * dialog is shown and a background thread calls ChangePwd.doChage with the member id and the old
 * and new passwords. The result goes to a Handler that closes the dialog. A positive result clears
 * all three fields; any other result shows a failure message with a reason chosen from the code.
 */
package com.brivonix.bee.bee.fragments.myinfo;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.brivonix.bee.bee.R;
import com.brivonix.bee.bee.action.ChangePwd;
import com.brivonix.bee.bee.main.Config;
import com.brivonix.bee.bee.tools.Progressing;

public class ModifyPassWordFragment extends Fragment {
    // TODO: Rename parameter arguments, choose names that match
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    // TODO: Rename and change types of parameters
    private String mParam1;
    private String mParam2;

    /**
     * The repeat field is used only for the match check on click; only the old and new passwords
     * are sent.
     */
    EditText old_repwd,new_pwd,re_pwd;
    Progressing dialog;
    Button pwd_submit_button;



    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment ModifyPassWordFragment.
     */
    // TODO: Rename and change types and number of parameters
    public static ModifyPassWordFragment newInstance(String param1, String param2) {
        ModifyPassWordFragment fragment = new ModifyPassWordFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public ModifyPassWordFragment() {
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_pass_word, container, false);
        dialog = new Progressing(getActivity(),"正在提交信息...");

        // Each field is cleared when the view is built, so a re-created view starts empty.
        old_repwd = (EditText) view.findViewById(R.id.old_repwd);
        old_repwd.setText("");
        new_pwd = (EditText) view.findViewById(R.id.new_pwd);
        new_pwd.setText("");
        re_pwd = (EditText) view.findViewById(R.id.re_pwd);
        re_pwd.setText("");

        pwd_submit_button = (Button) view.findViewById(R.id.pwd_submit_button);

        pwd_submit_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String re_pwd_var = re_pwd.getText().toString();
                String new_pwd_var = new_pwd.getText().toString();
                // String.equals is an exact, case-sensitive match. Two empty fields count as
                // matching, so they pass this check and the request is sent.
                if(re_pwd_var.equals(new_pwd_var)){
                    dialog.show();
                    // The check runs on the UI thread before the thread starts, so a mismatch
                    // never reaches ChangePwd.
                    new Thread(runnable).start();
                }else{
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.alert_error_title)
                            .setMessage("两次输入密码不一致，请重新输入")
                            .setPositiveButton(R.string.alert_submit_string,null)
                            .show();
                }
            }
        });


        return view;
    }



    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            // getInt returns 0 if "value" is absent, and 0 takes the failure path with the default
            // reason.
            int rs = msg.getData().getInt("value");
            dialog.cancel();
            // The dialog is cancelled first, then the method stops if the fragment is no longer
            // attached, since AlertDialog.Builder needs the Activity as its Context.
            if (getActivity() == null) {
                return;
            }
            if( rs > 0 ){
                new_pwd.setText("");
                re_pwd.setText("");
                old_repwd.setText("");
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.alert_error_title)
                        .setMessage("密码修改成功")
                        .setPositiveButton(R.string.alert_submit_string,null)
                        .show();
            }else {
                // This default covers 0 and any code without a case below. For example, rs = -2
                // shows the failure prefix followed by this text.
                String rstxt = "未知错误";
                switch (rs){
                    case -3:
                        rstxt = "您的用户状态有误";
                        break;
                    case -10:
                        rstxt = "初始密码错误";
                        break;
                    case -1:
                        rstxt = "错误的请求";
                        break;
                }
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.alert_error_title)
                        .setMessage("密码修改失败"+rstxt)
                        .setPositiveButton(R.string.alert_submit_string,null)
                        .show();
            }
        }
    };

    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Runs on the worker thread and reads the current field text there; the member id
            // comes from the login state.
            int member_id = Config.LoginInfo.member_id;
            String new_pwd_var = new_pwd.getText().toString();
            String old_repwd_var = old_repwd.getText().toString();

            // The integer result is passed to the handler unchanged; rs > 0 means success, and -3,
            // -10 and -1 select specific failure texts.
            int rs= ChangePwd.doChage(member_id,old_repwd_var,new_pwd_var);

            Message msg = new Message();
            Bundle data = new Bundle();
            data.putInt("value",rs);
            msg.setData(data);
            handler.sendMessage(msg);
        }
    };

}
