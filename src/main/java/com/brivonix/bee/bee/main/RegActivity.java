/*
 * Runs user sign-up. eventCt binds the form and wires two buttons. The code button sends the
 * mobile number through UerCode.docode on a background thread. On a positive result it disables
 * itself and starts a 60-second countdown thread, whose ticks update the button through
 * timerhandler. The submit button runs doreg, which validates the fields and posts them over HTTP
 * with xUtils. On success doreg parses the JSON reply, stores the logged-in member in the local
 * SQLite database and shows a notice whose dismissal closes the screen. The handlers are created
 * on the main thread, so background threads reach the views only through messages.
 */
package com.brivonix.bee.bee.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brivonix.bee.bee.R;
import com.brivonix.bee.bee.action.UerCode;
import com.brivonix.bee.bee.action.UerReg;
import com.brivonix.bee.bee.action.UserInfo;
import com.brivonix.bee.bee.api.DatabaseHelper;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.json.JSONObject;
import org.json.JSONTokener;

public class RegActivity extends Activity {
    EditText reg_username;
    EditText reg_pwd;
    EditText reg_repwd;
    EditText reg_mobile;
    Button  reg_submit_button;
    Button get_sms_code;
    /**
     * This progress dialog is built in eventCt and cannot be cancelled by the user. It is shown
     * while a request runs and cancelled on each result path.
     */
    ProgressDialog dialog;
    EditText sms_code;
    /**
     * Filled by doreg. handler later reads its errormsg.
     */
    private UerReg uerReg;
    /**
     * A positive value is taken as the new user id: it is stored in Config.userid and the screen
     * closes. Zero or below shows uerReg.errormsg, so uerReg must already have been set by doreg.
     */
    Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            int rs = bundle.getInt("value");
            dialog.cancel();
            if(rs>0){
                Config.userid = rs;
                finish();
            }else{
                new AlertDialog.Builder(RegActivity.this).setTitle(R.string.alert_error_title).setMessage(uerReg.errormsg).setPositiveButton(R.string.alert_submit_string,null).show();
            }
        }

    };
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            int rs = uerReg.doreg();
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("value", rs);
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    };
    /**
     * Counts 60 down to 1, posting each value after a one-second sleep, so the button is
     * re-enabled about 60 seconds after the countdown starts.
     */
    Runnable Timer = new Runnable() {
        public int time = 0;
        @Override
        public void run() {
            time = 60;
            while (time > 0){
                try {
                    // If the sleep is interrupted, the exception is swallowed and that tick's
                    // message is skipped. time is still decremented, so the loop ends.
                    Thread.sleep(1000);
                    Message msg = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putInt("value", time);
                    msg.setData(bundle);
                    timerhandler.sendMessage(msg);
                }catch(Exception e){

                }
                time--;
            }
        }
    };
    Handler timerhandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            int rs = bundle.getInt("value");
            // Values 60 down to 2 show the seconds left with the button disabled. The last tick,
            // 1, restores the label and enables the button again.
            if(rs>1){
                get_sms_code.setEnabled(false);
                get_sms_code.setText(rs+"秒后重发");
            }else{
                get_sms_code.setEnabled(true);
                get_sms_code.setText("获取验证码");
            }
        }

    };
    Handler GetCodehandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            int rs = bundle.getInt("value");
            // Zero or below means no code was sent. The button stays enabled and no countdown
            // starts.
            if (rs <= 0) {
                new AlertDialog.Builder(RegActivity.this).setTitle(R.string.alert_error_title).setMessage(UerCode.errormsg).setPositiveButton(R.string.alert_submit_string,null).show();
                return;
            }
            // Disabled at once, so the button cannot be pressed again before the first tick
            // arrives a second later.
            get_sms_code.setEnabled(false);
            new Thread(Timer).start();
        }

    };
    Runnable GetCoderunnable = new Runnable() {
        @Override
        public void run() {
            // Reads the mobile field again on this thread, after the click listener has checked
            // that it is not blank.
            int rs = UerCode.docode(reg_mobile.getText().toString().trim());
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("value", rs);
            msg.setData(bundle);
            GetCodehandler.sendMessage(msg);
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg);
        eventCt();
    }

    /**
     * Must run after setContentView, because findViewById needs the inflated layout. It also
     * creates the progress dialog that doreg and the handlers use.
     */
    public void eventCt(){
        this.reg_submit_button = (Button) this.findViewById(R.id.reg_submit_button);
        this.reg_username = (EditText)this.findViewById(R.id.reg_username);
        this.reg_mobile = (EditText)this.findViewById(R.id.reg_mobile);
        this.reg_pwd = (EditText)this.findViewById(R.id.reg_pwd);
        this.reg_repwd = (EditText)this.findViewById(R.id.reg_repwd);
        this.get_sms_code = (Button)this.findViewById(R.id.get_sms_code);
        this.sms_code = (EditText) this.findViewById(R.id.sms_code);
        reg_submit_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doreg();
            }
        });
        this.get_sms_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A number that is blank after trimming is rejected with a toast, and no thread is
                // started.
                if(reg_mobile.getText().toString().trim().equals("")){
                    Toast.makeText(RegActivity.this,"请输入手机号码",Toast.LENGTH_LONG).show();
                    return;
                }
                new Thread(GetCoderunnable).start();
            }
        });
        dialog = new ProgressDialog(this);
        CharSequence progressing_title = getText(R.string.progressing_title);
        CharSequence progressing_logining = getText(R.string.progressing_logining);
        dialog.setTitle(progressing_title);
        dialog.setMessage(progressing_logining);
        dialog.setCancelable(false);
    }
    /**
     * Checks the fields in this order: username, mobile, code, password, repeat. The first blank
     * field gets an inline error and nothing is sent. Blank checks use trim, but the two passwords
     * are compared untrimmed, so "abc " and "abc" are reported as not matching.
     */
    public void doreg(){
        String reg_username_val = reg_username.getText().toString();
        String reg_mobile_val = reg_mobile.getText().toString();
        String reg_pwd_val = reg_pwd.getText().toString();
        String reg_repwd_val = reg_repwd.getText().toString();
        String sms_code_val = sms_code.getText().toString();
        if(reg_username_val==null || reg_username_val.trim().equals("")){
            reg_username.setError(getText(R.string.username_null_msg));
            return;
        }
        if(reg_mobile_val==null || reg_mobile_val.trim().equals("")){
            reg_mobile.setError(getText(R.string.mobile_null_msg));
            return;
        }
        if(sms_code_val==null || sms_code_val.trim().equals("")){
            sms_code.setError(getText(R.string.sms_code_null_msg));
            return;
        }
        if(reg_pwd_val==null || reg_pwd_val.trim().equals("")){
            reg_pwd.setError(getText(R.string.password_null_msg));
            return;
        }
        if(reg_repwd_val==null || reg_repwd_val.trim().equals("")){
            reg_repwd.setError(getText(R.string.repassword_null_msg));
            return;
        }
        if(!reg_pwd_val.equals(reg_repwd_val)){
            reg_repwd.setError(getText(R.string.password_nopair_msg));
            return;
        }

        // The same values go into uerReg and into the POST body. The body is what this request
        // actually sends.
        String reg_code = Config.getCode(this);
        uerReg = new UerReg();
        uerReg.username = reg_username_val;
        uerReg.mobile = reg_mobile_val;
        uerReg.password = reg_pwd_val;
        uerReg.sms_code = sms_code_val;
        uerReg.reg_code = reg_code;
        RequestParams params = new RequestParams();
        params.addBodyParameter("username", reg_username_val);
        params.addBodyParameter("password", reg_pwd_val);
        params.addBodyParameter("mobile", reg_mobile_val);
        params.addBodyParameter("code", sms_code_val);
        params.addBodyParameter("reg_code", reg_code);
        Log.i("ss","http://bee.example:8888/index.php/clientapi/info/reg");

        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST,
                "http://bee.example:8888/index.php/clientapi/info/reg",
                params,
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                        // Shown when xUtils starts the request. Both onSuccess and onFailure
                        // cancel it.
                        dialog.show();
                    }
                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {
                    }
                    @Override
                    public void onSuccess(ResponseInfo<String> stringResponseInfo) {
                        dialog.cancel();
                        String Regjson = stringResponseInfo.result;
                        Double reg_cash = 0d;
                        String reg_error = "";
                        int rs = 0;
                        // If parsing fails or the reply is not an object, the defaults 0, "" and 0
                        // stay. rs then remains 0, and the error branch shows an empty message.
                        JSONTokener jsonParser = new JSONTokener(stringResponseInfo.result);

                        JSONObject reply = null;
                        // 依照JSONTookener解析器的指引读取访问值
                        try {
                            reply = (JSONObject)jsonParser.nextValue();
                            reg_cash = reply.optDouble("reg_cash", 0);
                            reg_error = reply.optString("reg_error", "");
                            rs = reply.optInt("rs", 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (rs > 0) {
                            // The whole reply text is passed to UserInfo.loginUserInfo, and only a
                            // positive result continues. Otherwise no notice appears and the
                            // screen stays open.
                            if (UserInfo.loginUserInfo(Regjson) > 0) {
                                try {
                                    DatabaseHelper dbHelper = DatabaseHelper.getInstance(RegActivity.this, "beeclientuser");
                                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                                    ContentValues values = new ContentValues();
                                    values.put("member_id", Config.LoginInfo.member_id);
                                    values.put("member_username", Config.LoginInfo.member_username);
                                    values.put("login_mark", Config.LoginInfo.login_mark);
                                    values.put("lastlogin", Config.LoginInfo.lastlogin);
                                    // replace inserts the row. If the row clashes on a unique or
                                    // primary key, SQLite deletes the old row first.
                                    db.replace("login_member", null, values);
                                    // Seconds since the epoch, not milliseconds.
                                    Long tsLong = System.currentTimeMillis() / 1000;
                                    values = new ContentValues();
                                    values.put("last_username", Config.LoginInfo.member_username);
                                    values.put("addtime", tsLong);
                                    db.replace("last_username", null, values);
                                    // The no-gift notice needs both a zero reg_cash and a
                                    // non-blank reg_error. For example, reg_cash 0 with reg_error
                                    // "" takes the else branch, and so does reg_cash 20 with any
                                    // message.
                                    if(reg_cash.doubleValue() == 0 && !reg_error.trim().equals("")){
                                        LayoutInflater layoutInflater =  LayoutInflater.from(RegActivity.this.getActivity());
                                        View dialogView = layoutInflater.inflate(R.layout.reg_cash_suc_dialog, null);
                                        TextView intro = (TextView) dialogView.findViewById(R.id.intro);
                                        intro.setText("您未获得赠送红包");
                                        AlertDialog.Builder builder = new AlertDialog.Builder(RegActivity.this.getActivity()).setTitle("蜜蜂服务提醒").setMessage(reg_error).setPositiveButton(R.string.alert_submit_string, null);
                                        builder.setView(dialogView);
                                        Dialog noticeDialog = builder.create();
                                        // Back and outside touches do not close this notice, so
                                        // its button is the only way out. Dismissal then closes
                                        // the screen through finishreg.
                                        noticeDialog.setCancelable(false);
                                        noticeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            public void onDismiss(DialogInterface dialog) {
                                                finishreg();
                                            }
                                        });
                                        noticeDialog.show();
                                    }else{
                                        LayoutInflater layoutInflater =  LayoutInflater.from(RegActivity.this.getActivity());
                                        View dialogView = layoutInflater.inflate(R.layout.reg_cash_suc_dialog, null);
                                        TextView intro = (TextView) dialogView.findViewById(R.id.intro);
                                        intro.setText("您已经获赠20元红包");
                                        AlertDialog.Builder builder = new AlertDialog.Builder(RegActivity.this.getActivity()).setTitle("新用户注册好礼").setMessage(reg_error).setPositiveButton(R.string.alert_submit_string, null);
                                        builder.setView(dialogView);
                                        Dialog noticeDialog = builder.create();
                                        noticeDialog.setCancelable(false);
                                        noticeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            public void onDismiss(DialogInterface dialog) {
                                                finishreg();
                                            }
                                        });
                                        noticeDialog.show();
                                    }
                                }catch(Exception e){
                                    // If a database or dialog error occurs, it is printed and the
                                    // screen stays open with no notice.
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // The message is reg_error from the reply. It is empty when the reply
                            // could not be parsed.
                            new AlertDialog.Builder(RegActivity.this.getActivity()).setTitle(R.string.alert_error_title).setMessage(reg_error).setPositiveButton(R.string.alert_submit_string, null).show();
                        }

                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        // On a transport failure nothing is parsed, and the form keeps its values
                        // for another try.
                        dialog.cancel();
                        new AlertDialog.Builder(RegActivity.this).setTitle(R.string.alert_error_title).setMessage("无法连接到网络，请检查您的网络配置").setPositiveButton(R.string.alert_submit_string, null).show();
                    }
                });
    }
    /**
     * Gives the anonymous callbacks a Context for the inflaters and dialog builders.
     */
    Context getActivity(){
        return this;
    }

    /**
     * The dismiss listeners of both notices call this to close the screen.
     */
    public void finishreg(){
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_reg, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed and nothing else happens.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
