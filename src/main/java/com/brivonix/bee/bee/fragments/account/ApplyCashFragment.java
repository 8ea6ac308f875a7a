/*
 * Runs a cash-withdrawal request form: the view shows the member's name, bank, account and
 * available amount from Config.LoginInfo, and the submit button checks the inputs before starting
 * a worker thread. The runnable compares the amount against the available total, calls
 * CashApply.doApply when it fits, and posts an integer result code to the handler. The handler
 * closes the progress dialog and turns that code into an alert. The dialog field is shared across
 * these steps, so it must be created before the thread starts.
 */
package com.brivonix.bee.bee.fragments.account;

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
import android.widget.TextView;

import com.brivonix.bee.bee.R;
import com.brivonix.bee.bee.action.CashApply;
import com.brivonix.bee.bee.main.Config;
import com.brivonix.bee.bee.tools.Progressing;

public class ApplyCashFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    Button applycash_submit_button;
    Progressing dialog;
    EditText cash_apply;
    EditText my_password;
    TextView my_store_name;
    TextView show_my_cash;
    TextView store_bank;
    TextView store_account;

    public static ApplyCashFragment newInstance() {
        ApplyCashFragment fragment = new ApplyCashFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Turns the code from the runnable into an alert. Any positive code means the request was
     * accepted and the alert says it awaits review. 0, -100, -1000 and -3000 map to fixed
     * messages, and any other value shows CashApply.lastError.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String failmsg;
            int rs = msg.getData().getInt("value");
            // Every result, success or failure, closes the progress dialog opened in onClick.
            dialog.cancel();
            if (rs > 0) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.alert_error_title)
                        .setMessage("您的申请已经提交，请等候审核回复")
                        .setPositiveButton(R.string.alert_submit_string, null)
                        .show();

            } else {
                switch (rs) {
                    case 0:
                        failmsg = "提交失败，请检查网络1";
                        break;
                    case -100:
                        failmsg = "提交失败，请检查网络2";
                        break;
                    case -1000:
                        failmsg = "输入错误";
                        break;
                    case -3000:
                        failmsg = "输入的金额不能大于现有余额";
                        break;
                    default:
                        failmsg = CashApply.lastError;
                }
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.alert_error_title)
                        .setMessage(failmsg)
                        .setPositiveButton(R.string.alert_submit_string, null)
                        .show();
            }
        }
    };

    /**
     * Builds the result code on the worker thread and always posts one message, even on failure.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            String cash_string = cash_apply.getText().toString();
            String password = my_password.getText().toString();

            // Stays -1000 ("input error") if parsing fails or if doApply throws, because the empty
            // catch leaves it unchanged.
            int rs = -1000;
            try {
                float cash_val = Float.parseFloat(cash_string);
                // The limit is balance plus credit limit, the same sum shown in show_my_cash. For
                // example, with 100 and 50, an entry of 160 gives -3000, while 150 goes to the
                // server.
                if (cash_val > Config.LoginInfo.cash_member_cash + Config.LoginInfo.limit_cash) {
                    rs = -3000;//输入的金额不能大于现有余额
                } else {
                    rs = CashApply.doApply(Config.userid, cash_val, password);
                }
            } catch (Exception e) {
            }

            Message msg = new Message();
            Bundle data = new Bundle();
            data.putInt("value", rs);
            msg.setData(data);
            handler.sendMessage(msg);

        }
    };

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
        View view = inflater.inflate(R.layout.fragment_apply_cash, container, false);

        applycash_submit_button = (Button) view.findViewById(R.id.applycash_submit_button);
        cash_apply = (EditText) view.findViewById(R.id.cash_apply);
        my_password = (EditText) view.findViewById(R.id.my_password);
        my_store_name = (TextView) view.findViewById(R.id.my_store_name);
        show_my_cash = (TextView) view.findViewById(R.id.show_my_cash);
        store_bank = (TextView) view.findViewById(R.id.store_bank);
        store_account = (TextView) view.findViewById(R.id.store_account);
        my_store_name.setText(Config.LoginInfo.member_truename);
        // Shows the same sum the runnable checks against, so the figure displayed is the most that
        // can be requested.
        show_my_cash.setText(String.valueOf(Config.LoginInfo.cash_member_cash + Config.LoginInfo.limit_cash));
        my_store_name.setText(Config.LoginInfo.member_truename);
        store_bank.setText(Config.LoginInfo.member_bank);
        store_account.setText(Config.LoginInfo.member_account);

        applycash_submit_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The password is checked first and then the amount, so only one alert shows per
                // click.
                String my_password_var = my_password.getText().toString().trim();
                String cash_string = cash_apply.getText().toString().trim();
                if (my_password_var.equals("")) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.alert_error_title)
                            .setMessage("请输入密码")
                            .setPositiveButton(R.string.alert_submit_string, null)
                            .show();
                } else if (cash_string.equals("")) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.alert_error_title)
                            .setMessage("请输入您要取现的金额")
                            .setPositiveButton(R.string.alert_submit_string, null)
                            .show();
                } else {
                    // Assigned before the thread starts because the handler cancels this dialog
                    // when the result arrives.
                    dialog = new Progressing(getActivity(), "正在提交信息...");
                    dialog.show();
                    new Thread(runnable).start();
                }
            }
        });

        return view;
    }
}
