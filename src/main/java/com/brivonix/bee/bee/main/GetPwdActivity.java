/*
 * Runs a two-step password reset against a remote API. The next-step button posts the typed phone
 * on a worker thread. Its reply sets the shared fields purseuser, mobile and errromsg, and a
 * main-thread handler then reveals the SMS notice (plus the ID-code row when purseuser is 1) or
 * shows an error dialog. The submit button validates the form and posts the server-returned mobile
 * with the codes and new password on a second worker thread. Its handler shows a success dialog
 * that closes the activity, or an error dialog. Step one must succeed first, because only it fills
 * mobile.
 */
package com.brivonix.bee.bee.main;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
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

public class GetPwdActivity extends Activity {

    @ViewInject(R.id.getpwd_phone)
    EditText getpwd_phone;

    @ViewInject(R.id.showSmsNotice)
    View showSmsNotice;

    @ViewInject(R.id.showliccode)
    View showliccode;

    @ViewInject(R.id.getpwd_show_phone)
    TextView getpwd_show_phone;

    @ViewInject(R.id.identifying_code)
    EditText identifying_code;

    @ViewInject(R.id.pwd)
    EditText pwd;

    @ViewInject(R.id.re_pwd)
    EditText re_pwd;

    @ViewInject(R.id.liccode)
    EditText liccode;

    /**
     * Set from the step-one reply; a value of 1 makes the ID code required in sendMyPwd and shows
     * its input row.
     */
    int purseuser = 0;

    /**
     * Phone number returned by step one, not the typed one; the submit request sends it and both
     * success checks require it to be non-empty.
     */
    String mobile = "";


    /**
     * Last message from either request, or a fixed network-error text; both dialogs display it, so
     * a null or blank reply leaves the previous message in place.
     */
    String errromsg = "";

    @OnClick(R.id.submit_my_pwd)
    public void submit_my_pwdClick(View v) {
        sendMyPwd();
    }

    Context getActivity() {
        return this;
    }

    /**
     * Checks fields in a fixed order and stops at the first failure with a toast, focusing the
     * offending input; the ID code is checked only when purseuser is 1, and only when every check
     * passes does the send thread start.
     */
    void sendMyPwd() {
        String identifying_codevar = identifying_code.getText().toString().trim();
        String liccodevar = liccode.getText().toString().trim();
        String pwdvar = pwd.getText().toString().trim();
        String re_pwdvar = re_pwd.getText().toString().trim();
        if (getpwd_phone.getText().toString().trim().equals("")) {
            Toast.makeText(this, "请填写手机号码", Toast.LENGTH_LONG).show();
        } else if (purseuser == 1 && liccodevar.equals("")) {
            Toast.makeText(getActivity(), "请填写您的身份证号", Toast.LENGTH_LONG).show();
            liccode.requestFocus();
        } else if (identifying_codevar.equals("")) {
            Toast.makeText(getActivity(), "请填写短信验证码", Toast.LENGTH_LONG).show();
            identifying_code.requestFocus();
        } else if (pwdvar.equals("")) {
            Toast.makeText(getActivity(), "请填写您的新密码", Toast.LENGTH_LONG).show();
            pwd.requestFocus();
        } else if (re_pwdvar.equals("")) {
            Toast.makeText(getActivity(), "请填写重复密码", Toast.LENGTH_LONG).show();
            re_pwd.requestFocus();
        } else if (!re_pwdvar.equals(pwdvar)) {
            Toast.makeText(getActivity(), "您两次输入的密码不一致", Toast.LENGTH_LONG).show();
            pwd.requestFocus();
        } else {
            new Thread(SendmsgRunnable).start();
        }
    }

    @OnClick(R.id.button_close)
    public void button_closeClick(View v) {
        finish();
    }

    @OnClick(R.id.next_step)
    public void next_stepClick(View v) {
        // Only emptiness is checked here; any format check is left to the server.
        if (getpwd_phone.getText().toString().trim().equals("")) {
            Toast.makeText(this, "请填写手机号码", Toast.LENGTH_LONG).show();
        } else {
            new Thread(DataRunnable).start();
        }
    }


    public void showmsg() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.alert_error_title)
                .setMessage(errromsg)
                .setPositiveButton(R.string.alert_submit_string, null)
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_pwd);
        ViewUtils.inject(this);


    }

    Runnable DataRunnable = new Runnable() {
        @Override
        public void run() {
            String path = "http://bee-api.example:8888/index.php/clientapi/getpwd/step1";
            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("getpwd_phone", getpwd_phone.getText().toString().trim());
            Log.i("mylog", path);
            // Stays -1 when the reply is null, blank or unparseable, which the handler treats as
            // failure; a parsed reply lacking rs gives 0.
            int rs = -1;
            try {
                String resp = "";
                resp = HttpUtil.getResponseStr(path, parameters);
                if (resp != null && !resp.trim().equals("")) {
                    try {
                        JSONObject jsonObjs = new JSONObject(resp);
                        rs = jsonObjs.optInt("rs", 0);
                        // Written here and read in data_handler, which runs only after this
                        // runnable posts its message.
                        purseuser = jsonObjs.optInt("purseuser", 0);
                        errromsg = jsonObjs.optString("msg", "");
                        mobile = jsonObjs.optString("mobile", "");
                    } catch (JSONException js_e) {
                        errromsg = "网络连接错误";
                        js_e.printStackTrace();
                    }
                }

            } catch (Exception e) {
                errromsg = "网络连接错误";
                e.printStackTrace();
            }
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putInt("value", rs);
            msg.setData(data);
            // Hands the result to the main thread, since views may only be changed there.
            data_handler.sendMessage(msg);
        }
    };
    /**
     * Created during field initialization on the main thread, so its messages are handled there.
     */
    Handler data_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int rs = msg.getData().getInt("value");
            // Success needs rs 1 and a non-empty mobile; for example, rs 1 with no mobile field in
            // the reply still shows the error dialog.
            if (rs == 1 && !mobile.equals("")) {
                showSmsNotice.setVisibility(View.VISIBLE);
                if (purseuser == 1) {
                    showliccode.setVisibility(View.VISIBLE);
                } else {
                    showliccode.setVisibility(View.GONE);
                }
            } else {
                showmsg();
            }

        }
    };

    Runnable SendmsgRunnable = new Runnable() {
        @Override
        public void run() {
            String path = "http://bee-api.example:8888/index.php/clientapi/getpwd/send";
            Map<String, String> parameters = new HashMap<String, String>();
            // The server-returned mobile is sent, not the typed phone; re_pwd is only compared
            // locally and is not sent.
            parameters.put("mobile", mobile.trim());
            parameters.put("liccode", liccode.getText().toString().trim());
            parameters.put("identifying_code", identifying_code.getText().toString().trim());
            parameters.put("pwd", pwd.getText().toString().trim());
            Log.i("mylog", path);
            // Same result convention as step one: -1 for no reply or an unparseable one, otherwise
            // the rs value or 0.
            int rs = -1;
            try {
                String resp = "";
                resp = HttpUtil.getResponseStr(path, parameters);
                if (resp != null && !resp.trim().equals("")) {
                    try {
                        JSONObject jsonObjs = new JSONObject(resp);
                        rs = jsonObjs.optInt("rs", 0);
                        errromsg = jsonObjs.optString("msg", "");
                    } catch (JSONException js_e) {
                        errromsg = "网络连接错误";
                        js_e.printStackTrace();
                    }
                }

            } catch (Exception e) {
                errromsg = "网络连接错误";
                e.printStackTrace();
            }
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putInt("value", rs);
            msg.setData(data);
            Sendmsg_handler.sendMessage(msg);
        }
    };
    Handler Sendmsg_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int rs = msg.getData().getInt("value");
            // mobile is checked again, so if step one never succeeded the error branch runs even
            // when rs is 1.
            if (rs == 1 && !mobile.equals("")) {
                showsuc();
            } else {
                showgetpwdmsg();
            }

        }
    };

    public void showgetpwdmsg() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.alert_error_title)
                .setMessage(errromsg)
                .setPositiveButton(R.string.alert_submit_string, null)
                .show();
    }

    /**
     * AlertDialog.Builder.setOnDismissListener exists from API 17, which this annotation declares.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void showsuc() {
        // Not cancelable, so only its button closes the dialog; the dismiss listener then finishes
        // the activity and returns to the caller.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.alert_suc_title)
                .setMessage(errromsg)
                .setCancelable(false)
                .setPositiveButton(R.string.alert_submit_string, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }
}
