/*
 * Second step of password recovery: it shows the mobile number from the arguments, optionally asks
 * for an ID number, and submits a verification code and new password. sendMyPwd validates the
 * fields on the UI thread, then DataRunnable posts them over HTTP on a worker thread. The worker
 * parses the JSON reply into a result code and the errromsg field, which data_handler then reads.
 * Only a code of 1 with a non-empty mobile leads to the success dialog, and dismissing that dialog
 * finishes the host activity.
 */
package com.brivonix.bee.bee.fragments.getpwd;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brivonix.bee.bee.R;
import com.brivonix.bee.bee.api.HttpUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Step2Fragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Flag from newInstance: 1 shows the ID-number field and makes it required.
     */
    private int mParam1;
    private String mParam2;
    /**
     * Written by the worker thread and shown by showmsg or showsuc, so its text comes from the
     * server reply or a network-error fallback.
     */
    String errromsg;
    @ViewInject(R.id.getpwd_show_phone) TextView getpwd_show_phone;
    @ViewInject(R.id.identifying_code) EditText identifying_code;
    @ViewInject(R.id.liccode) EditText liccode;
    @ViewInject(R.id.pwd) EditText pwd;
    @ViewInject(R.id.re_pwd)EditText re_pwd;
    @ViewInject(R.id.showliccode) View showliccode;

    String mobile;
    Runnable DataRunnable=new Runnable() {
        @Override
        public void run() {
            // Stays -1 when the response is null or blank, so the handler reports an error. In
            // that case errromsg is left as it was.
            int rs = -1;
            Map<String,String> parameters=new HashMap<String,String>();
            String path="http://bee-api.example:8888/index.php/clientapi/getpwd/send";
            parameters.put("mobile", mobile.trim());
            // The ID number is always sent, even when its field is hidden, which means it may be
            // empty. Only pwd is sent, since re_pwd is compared locally.
            parameters.put("liccode",liccode.getText().toString().trim());
            parameters.put("identifying_code", identifying_code.getText().toString().trim());
            parameters.put("pwd",pwd.getText().toString().trim());

            Log.i("mylog",path);

            try{

                String resp = HttpUtil.getResponseStr(path,parameters);
                if(resp!=null&&!resp.trim().equals("")) {
                    try {
                        JSONObject jsonObjs = new JSONObject(resp);
                        // A reply without "rs" gives 0, which also counts as failure. For example,
                        // {"rs":1,"msg":"ok"} succeeds and shows "ok" in the success dialog.
                        rs = jsonObjs.optInt("rs", 0);
                        errromsg = jsonObjs.optString("msg", "");
                    }catch(JSONException js_e){
                        errromsg = "网络连接错误";
                        js_e.printStackTrace();
                    }
                }

            } catch (Exception e) {
                errromsg = "网络连接错误";
                e.printStackTrace();
            }

            Message msg=new Message();
            Bundle data=new Bundle();
            data.putInt("value",rs);
            msg.setData(data);
            data_handler.sendMessage(msg);
        }
    };

    Handler data_handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only exactly 1 counts as success, so -1, 0 and any other server code all take the
            // error path.
            boolean isErro = msg.getData().getInt("value")!=1;
            if(isErro) {
                showmsg();
            } else {
                if(mobile.equals("")) {
                    showmsg();
                } else {
                    showsuc();
                }
            }
        }
    };

    /**
     * param1 is the ID-number flag and param2 the mobile number shown and submitted.
     */
    public static Step2Fragment newInstance(int param1, String param2) {
        Step2Fragment fragment = new Step2Fragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
    public Step2Fragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getInt(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @OnClick(R.id.submit_my_pwd) public void submit_my_pwdClick(View v){
        sendMyPwd();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.getpwd_step2, container, false);
        // Fills the @ViewInject fields and binds @OnClick to submit_my_pwdClick, so it must run
        // before the fields are used below.
        ViewUtils.inject(this, view);
        getpwd_show_phone.setText(mParam2);
        if(mParam1==1) {
            showliccode.setVisibility(View.VISIBLE);
        } else {
            showliccode.setVisibility(View.GONE);
        }

        // Set here rather than in onCreate, so DataRunnable and the handler rely on the view
        // having been created.
        mobile = mParam2;
        return view;
    }

    /**
     * Checks the fields in a fixed order and reports only the first failure as a toast. The
     * network thread starts only when every check passes, and the ID number is required only when
     * mParam1 is 1. Both passwords are compared after trimming.
     */
    void sendMyPwd() {
        String identifying_codevar = identifying_code.getText().toString().trim();
        String liccodevar = liccode.getText().toString().trim();
        String pwdvar = pwd.getText().toString().trim();
        String re_pwdvar = re_pwd.getText().toString().trim();
        if(mParam1==1&&liccodevar.equals("")) {
            Toast.makeText(getActivity(), "请填写您的身份证号", Toast.LENGTH_LONG).show();
            liccode.setFocusable(true);
        } else if(identifying_codevar.equals("")) {
            Toast.makeText(getActivity(), "请填写短信验证码", Toast.LENGTH_LONG).show();
            identifying_code.setFocusable(true);
        } else if(pwdvar.equals("")) {
            Toast.makeText(getActivity(), "请填写您的新密码", Toast.LENGTH_LONG).show();
            pwd.setFocusable(true);
        } else if(re_pwdvar.equals("")) {
            Toast.makeText(getActivity(), "请填写重复密码", Toast.LENGTH_LONG).show();
            re_pwd.setFocusable(true);
        } else if(!re_pwdvar.equals(pwdvar)) {
            Toast.makeText(getActivity(), "您两次输入的密码不一致", Toast.LENGTH_LONG).show();
            pwd.setFocusable(true);
        } else {
            new Thread(DataRunnable).start();
        }

    }

    public void showmsg() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.alert_error_title)
                .setMessage(errromsg)
                .setPositiveButton(R.string.alert_submit_string, null)
                .show();
    }

    /**
     * setOnDismissListener on AlertDialog.Builder needs API 17, which this annotation covers.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void showsuc() {
        // Not cancelable, so only the button closes it. Any dismissal then finishes the activity
        // and ends the recovery flow.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.alert_suc_title)
                .setMessage(errromsg)
                .setCancelable(false)
                .setPositiveButton(R.string.alert_submit_string, new  DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                   @Override
                   public void onDismiss(DialogInterface dialog) {
                                     getActivity().finish();
                                            }
                 })
                .show();
    }

}
