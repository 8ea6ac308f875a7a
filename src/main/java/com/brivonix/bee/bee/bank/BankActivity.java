/*
 * Lets a user view and change the bank and card number linked to their account. onCreate fills the
 * bank spinner from a string array. initPage then shows a cancellable progress dialog and fetches
 * user info on a worker thread, and handler either fills the fields from Config.LoginInfo or shows
 * an error. On submit, the inputs are checked and a card number that fails the Luhn check must be
 * confirmed. startsend then posts the data on a worker thread, and submithandler either finishes
 * with result code 20 or shows a failure toast.
 */
package com.brivonix.bee.bee.bank;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.brivonix.bee.bee.R;
import com.brivonix.bee.bee.action.UserInfo;
import com.brivonix.bee.bee.api.HttpUtil;
import com.brivonix.bee.bee.main.Config;
import com.brivonix.bee.bee.tools.Progressing;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.HashMap;
import java.util.Map;

/*
 * 用户绑定银行账号信息
 */
public class BankActivity extends Activity {
    /**
     * Progress dialog of whichever request is running; initPage and startsend each replace it, and
     * both handlers dismiss the current one.
     */
    Progressing dialog;
    /**
     * Runs on the worker thread started by startsend. suc becomes 1 whenever the HTTP call returns
     * without throwing; the returned text is discarded, and any exception leaves suc at 0.
     */
    Runnable submitinfo = new Runnable() {
        public void run() {
            Map<String, String> parameters = new HashMap<String, String>();
            String bank_name = member_bank.getSelectedItem().toString(),
                    bank_account = member_account.getText().toString().trim();
            parameters.put("id", String.valueOf(Config.getUserId()));
            parameters.put("member_bank", bank_name);
            parameters.put("member_account", bank_account);
            String path = "http://bee.example:8888/index.php/clientapi/complete/bankinfo";
            int suc = 0;
            try {
                HttpUtil.getResponseStr(path, parameters);
                suc = 1;
            } catch (Exception e) {

            }
            Message msg = new Message(); // 把从服务器获取的数据返回
            Bundle data = new Bundle();
            data.putInt("value", suc);
            msg.setData(data);
            // Hands the result back to the UI thread, where submithandler dismisses the dialog and
            // touches the views.
            submithandler.sendMessage(msg);
        }
    };
    /**
     * Created while the activity is constructed on the main thread, so it runs there. A value
     * above 0 sets result code 20 for the caller and closes the screen; otherwise the screen stays
     * open with a toast so the user can retry.
     */
    Handler submithandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int rs = msg.getData().getInt("value");
            dialog.hide();
            dialog.dismiss();
            if (rs >0) {
                setResult(20, new Intent());
                finish();
            } else {
                Toast.makeText(getActivity(), "提交信息失败", Toast.LENGTH_LONG).show();
            }
        }
    };
    /**
     * Receives the pullUserInfo result: a positive value means Config.LoginInfo can be rendered,
     * while 0 or a negative value shows an error alert and leaves the fields untouched.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int rs = msg.getData().getInt("value");
            dialog.dismiss();
            if (rs > 0) {
                renderData();
            } else {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.alert_error_title)
                        .setMessage("获取用户信息失败")
                        .setPositiveButton(R.string.alert_submit_string, null)
                        .show();
            }
        }
    };
    /**
     * Worker-thread fetch of the current user's data; its int result is forwarded unchanged to
     * handler under the key value.
     */
    Runnable runnable = new Runnable() {
        public void run() {
            int rs = UserInfo.pullUserInfo(Config.userid, BankActivity.this);
            Message msg = new Message(); // 把从服务器获取的数据返回
            Bundle data = new Bundle();
            data.putInt("value", rs);
            msg.setData(data);
            handler.sendMessage(msg);
        }
    };
    ArrayAdapter adapter;
    @OnClick(R.id.submit_bank_info)
    public void submit_bank_infoClick(View v) {
        String bank_name = member_bank.getSelectedItem().toString(),
                bank_account = member_account.getText().toString().trim();
        if(bank_account.equals("")){
            Toast.makeText(getActivity(), "请输入您的银行卡号", Toast.LENGTH_LONG).show();
            member_account.setFocusable(true);
        }else if(bank_name.equals("")){
            Toast.makeText(getActivity(), "请选择银行", Toast.LENGTH_LONG).show();
            member_bank.setFocusable(true);
        }else{

            //验证信息
            if(!checkBankCard(bank_account)){
                //弹出弹窗确认
                View dialogView = LayoutInflater.from(this)
                                .inflate(R.layout.bank_account_dialog, null);

                TextView bank_acount_show = (TextView) dialogView.findViewById(R.id.acount_code);
                bank_acount_show.setText(bank_account);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("请确定您的银行卡");
                builder.setIcon(R.drawable.logo);
                builder.setView(dialogView);
                builder.setCancelable(false);
                builder.setPositiveButton("确认并提交", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        startsend();
                    }
                });
                builder.setNegativeButton("修改卡号", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        member_account.setFocusable(true);
                    }
                });
                builder.show();
            }else{
                startsend();
            }

        }

    }
    /**
     * Shows the dialog on the UI thread; the request itself runs on a new thread.
     */
    public void startsend(){
        dialog = new Progressing(getActivity(), "正在提交...");
        dialog.show();
        new Thread(submitinfo).start();
    }
    @ViewInject(R.id.member_bank)
    Spinner member_bank;
    @ViewInject(R.id.member_account)
    EditText member_account;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank);
        // Fills the @ViewInject fields and binds the @OnClick handler; it must come before any use
        // of member_bank or member_account.
        ViewUtils.inject(this);
        // The adapter is attached before initPage so that renderData can look up bank names in it.
        adapter = ArrayAdapter.createFromResource(
                getActivity(),
                R.array.bankarray,
                android.R.layout.simple_spinner_item
        );
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        member_bank.setAdapter(adapter);
        initPage();
    }
    void renderData() {
        // getPosition returns -1 when the stored bank name is not in the array.
        int position = adapter.getPosition(Config.LoginInfo.member_bank);
        member_bank.setSelection(position);
        member_account.setText(Config.LoginInfo.member_account);
    }
    public void initPage() {
        dialog = new Progressing(this, "正在获取您的信息...");
        dialog.show();
        dialog.setCancelable(true);
        // Cancelling the progress dialog, for example with Back, finishes the activity instead of
        // leaving an empty form.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                getFragmentManager();
                getActivity().finish();
            }
        });
        new Thread(runnable).start();
    }
    BankActivity getActivity() {
        return this;
    }
    /**
     * 校验过程：1、从卡号最后一位数字开始,逆向将奇数位(1、3、5等等)相加。
     * 2、从卡号最后一位数字开始,逆向将偶数位数字,先乘以2（如果乘积为两位数,将个位十位数字相加,即将其减去9）,再求和。
     * 3、将奇数位总和加上偶数位总和，结果应该可以被10整除。 校验位计算：
     * 1、将未带校验位的 15 或 18 位卡号从右依次编号 1 到 15（18），位于奇数位号上的数字乘以 2。
     * 2、将奇位乘积的个十位全部相加，再加上所有偶数位上的数字。
     * 3、将加法和加上校验位能被 10 整除。
     *
     * @param cardId
     */
    public static boolean checkBankCard(String cardId) {
        // Splits off the last character as the check digit and compares it with the digit computed
        // from the rest. cardId must be non-null and non-empty. A one-character or non-digit
        // number gives 'N' and so false. Example: 79927398713 gives payload 7992739871 and
        // computed digit 3, which matches, so the result is true.
        char bit = getBankCardCheckCode(cardId
                .substring(0, cardId.length() - 1));
        if (bit == 'N') {
            return false;
        }
        return cardId.charAt(cardId.length() - 1) == bit;
    }

    /*
     * 从不含校验位的卡号中计算，获取校验位
     * @return 校验位
     */
    public static char getBankCardCheckCode(String nonCheckCodeCardId) {
        // Returns 'N' for null, blank or any non-digit character, including embedded spaces, since
        // matches requires the whole string to be digits.
        if (nonCheckCodeCardId == null
                || nonCheckCodeCardId.trim().length() == 0
                || !nonCheckCodeCardId.matches("\\d+")) {
            // 如果传的不是数据返回N
            return 'N';
        }
        char[] chs = nonCheckCodeCardId.trim().toCharArray();
        int luhmSum = 0;
        // j counts from the rightmost payload digit. Even j positions are doubled because
        // appending the check digit shifts them into the doubled Luhn positions. A doubled value
        // above 9 has its digits summed, e.g. 8*2=16 becomes 1+6=7.
        for (int i = chs.length - 1, j = 0; i >= 0; i--, j++) {
            int k = chs[i] - '0';
            if (j % 2 == 0) {
                k *= 2;
                k = k / 10 + k % 10;
            }
            luhmSum += k;
        }
        // Returns the digit that brings the total to a multiple of 10. For 7992739871 the sum is
        // 67, so 10-7 gives '3'; a sum of 70 gives '0' rather than 10.
        return (luhmSum % 10 == 0) ? '0' : (char) ((10 - luhmSum % 10) + '0');
    }
}
