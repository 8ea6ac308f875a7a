/*
 * Shows the store and amount of a scanned trade taken from PayActivity.payInfo, lets a logged-out
 * user log in on the spot, shows how card balance and red packet would cover the amount, and
 * submits the payment. Three Runnables (pay, login, user-info refresh) each run on a new Thread
 * and send an int result under the Bundle key "value" to a matching Handler, which cancels the
 * shared ProgressDialog and updates the screen. checkCash sets canpay, and canpay enables the pay
 * button. onCreateView must run first, because it creates the dialog and looks up every widget the
 * other methods use.
 */
package com.brivonix.bee.bee.fragments.pay;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.brivonix.bee.bee.R;
import com.brivonix.bee.bee.action.DoPay;
import com.brivonix.bee.bee.action.PayInfo;
import com.brivonix.bee.bee.action.UserInfo;
import com.brivonix.bee.bee.action.UserLogin;
import com.brivonix.bee.bee.main.Config;
import com.brivonix.bee.bee.main.MainActivity;
import com.brivonix.bee.bee.main.PayActivity;
import com.brivonix.bee.bee.qrcode.CaptureActivity;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link PayStoreMsgFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link PayStoreMsgFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class PayStoreMsgFragment extends Fragment {
    /**
     * Bundle keys used by newInstance to store its two arguments; onCreate reads them back into
     * mParam1 and mParam2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private PayInfo payInfo;
    /**
     * Set only by checkCash and starts false; it decides whether ct_trede is enabled.
     */
    private boolean canpay=false;
    private TextView shop_name, shop_phone, trade_cash,red_cash_var,showtrademsg;
    private View pay_rush_login_panel,pay_input_red,pay_input_pwd;
    private Button ct_trede, cannel_trede,rescan,pay_login;
    private CheckBox pay_use_red_cash;
    /**
     * One progress dialog shared by all three background calls: it is shown before each thread
     * starts and cancelled by each handler. It is created only when payInfo passes the check in
     * onCreateView.
     */
    ProgressDialog dialog;
    /**
     * These annotated views are filled by ViewUtils.inject in onCreateView, which runs before the
     * payInfo check, so they are set even when the trade is rejected.
     */
    @ViewInject(R.id.rate_cash)
    TextView rate_cash;
    @ViewInject(R.id.can_discount_cash)
    TextView can_discount_cash;
    @ViewInject(R.id.can_use_cash)
    TextView can_use_cash;
    /**
     * The username and password fields belong to the inline login panel; cah_rush_pay_pwd holds
     * the payment password that payRunnable sends.
     */
    EditText cah_pay_username;
    EditText cah_pay_pwd;
    EditText cah_rush_pay_pwd;
    /**
     * doLogin creates a new instance for each attempt, and loginHandler reads its errormsg when
     * the login result is not positive.
     */
    UserLogin userLogin;
    /**
     * A Handler built without a Looper binds to the thread that creates the fragment, so the
     * fragment must be created on the main thread for these callbacks to touch views.
     */
    Handler payandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle mdata = msg.getData();
            int rs = mdata.getInt("value");
            // The dialog is cancelled before the attachment check, so it is dismissed even if the
            // fragment has left its activity while the thread ran.
            dialog.cancel();
            if (getActivity() == null) {
                return;
            }
            // Any positive result but the code 4 counts as success and swaps the pay screen for
            // PaySucFragment inside R.id.paycontent. Zero and negative codes, and the code 4, fall
            // through to the error alerts below.
            if (rs > 0 && rs != 4) {
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // Copies the amount sent by payRunnable into the static PayActivity.trade_cash
                // before the success screen replaces this one.
                PayActivity.trade_cash=tradecash;

                PaySucFragment paySucFragment = new PaySucFragment();
                fragmentTransaction.replace(R.id.paycontent,paySucFragment);
                fragmentTransaction.commit();
            } else {
                switch (rs) {
                    case -10:
                        showAlert("支付失败:请先登录");
                        break;
                    case -3:
                        showAlert("支付失败：请确认商家信息");
                        break;
                    case -25:
                        showAlert("支付失败：输入密码错误");
                        break;
                    case -35:
                        showAlert("支付失败：您的余额不足");
                        break;
                    case -10000:
                        showAlert("您的账户已锁定，请联系官方");
                        break;
                    case -10001:
                        showAlert("商家账户已锁定，请联系官方");
                        break;
                    case 4:
                        showAlert("交易未成功");
                        break;
                    // Any code not listed above, such as 0 or an unknown negative value, gets the
                    // generic failure message.
                    default:
                        showAlert("支付失败");

                        break;
                }
            }
        }
    };
    //支付金额
    private double tradecash=0;
    /**
     * Runs on a worker thread. It reads the password text and the red-packet checkbox at the
     * moment the thread runs, not when the button was pressed.
     */
    Runnable payRunnable = new Runnable() {
        @Override
        public void run() {
            int rs=0;
             tradecash = payInfo.pay_cash;
            String pwd=cah_rush_pay_pwd.getText().toString();
            boolean is_use_red=pay_use_red_cash.isChecked();
            // The returned code is read by payandler: any positive value except 4 counts as
            // success; 4 and the listed negative codes map to specific alerts.
            rs = DoPay.pay(payInfo.store_id, Config.userid, tradecash, payInfo.trade_code_id, pwd,is_use_red, Config.getCode(getActivity()));
            Message myMessage = new Message();
            Bundle mBundle = new Bundle();
            mBundle.putInt("value", rs);
            myMessage.setData(mBundle);
            payandler.sendMessage(myMessage);
        }
    };
    /**
     * On a positive login result, this switches to the pay layout, recomputes the funds and
     * enables or disables the pay button. On failure it shows the message that UserLogin left in
     * errormsg.
     */
    Handler loginHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle mdata = msg.getData();
            int rs = mdata.getInt("value");
            dialog.cancel();
            if (getActivity() == null) {
                return;
            }
            if (rs > 0) {
                ct_trede.setVisibility(View.VISIBLE);
                pay_rush_login_panel.setVisibility(View.GONE);
                pay_input_red.setVisibility(View.VISIBLE);
                pay_input_pwd.setVisibility(View.GONE);
                // The payment-password row stays hidden after an inline login, so the login
                // password is copied into it; without this, dopay would find an empty password and
                // refuse to pay.
                cah_rush_pay_pwd.setText(cah_pay_pwd.getText());
                checkCash();
            } else {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.alert_error_title)
                        .setMessage(userLogin.errormsg)
                        .setPositiveButton(R.string.alert_submit_string, null).show();
            }
        }
    };
    /**
     * Depends on doLogin having assigned userLogin before starting this thread.
     */
    Runnable loginRunnable = new Runnable() {
        @Override
        public void run() {
            int rs = userLogin.doLogin(getActivity());
            Message myMessage = new Message();
            Bundle mBundle = new Bundle();
            mBundle.putInt("value", rs);
            myMessage.setData(mBundle);
            loginHandler.sendMessage(myMessage);
        }
    };
    /**
     * After a successful refresh, checkCash recalculates using the newly loaded Config.LoginInfo
     * balances.
     */
    Handler myinfoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle mdata = msg.getData();
            int rs = mdata.getInt("value");
            dialog.cancel();
            if (getActivity() == null) {
                return;
            }
            if (rs > 0) {
                checkCash();
            } else {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.alert_error_title)
                        .setMessage("获取用户信息失败")
                        .setPositiveButton(R.string.alert_submit_string, null).show();
            }
        }
    };
    /**
     * Loads the user info for Config.userid off the main thread; it is started only by
     * refrashinfo.
     */
    Runnable myinfoRunnable = new Runnable() {
        @Override
        public void run() {
            int rs = UserInfo.pullUserInfo(Config.userid, getActivity());
            Message myMessage = new Message();
            Bundle mBundle = new Bundle();
            mBundle.putInt("value", rs);
            myMessage.setData(mBundle);
            myinfoHandler.sendMessage(myMessage);
        }
    };
    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    public PayStoreMsgFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment PayStoreMsgFragment.
     */
    public static PayStoreMsgFragment newInstance(String param1, String param2) {
        PayStoreMsgFragment fragment = new PayStoreMsgFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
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

        // Takes the trade details from the static field on PayActivity; this fragment uses this
        // value from now on and does not re-read it.
        payInfo = PayActivity.payInfo;
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_pay_store_msg, container, false);

        ViewUtils.inject(this, view);
        // A trade is rejected when no payInfo exists or its trade code or store id is 0. Both
        // dialog buttons finish the activity, going either back to the scanner or to the main
        // screen.
        if (payInfo == null || payInfo.trade_code_id == 0 || payInfo.store_id == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("交易信息不正确");
            builder.setTitle("提示");
            builder.setPositiveButton("重新扫描", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    startActivity(new Intent(getActivity(), CaptureActivity.class));
                    getActivity().finish();
                }
            });
            builder.setNegativeButton("取消交易", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    startActivity(new Intent(getActivity(), MainActivity.class));
                    getActivity().finish();
                }
            });
            builder.create().show();

        } else {
            shop_name = (TextView) view.findViewById(R.id.shop_name);
            shop_phone = (TextView) view.findViewById(R.id.shop_phone);
            trade_cash = (TextView) view.findViewById(R.id.trade_cash);
            cah_pay_username = (EditText) view.findViewById(R.id.cah_pay_username);
            cah_pay_pwd = (EditText) view.findViewById(R.id.cah_pay_pwd);
            cah_rush_pay_pwd = (EditText) view.findViewById(R.id.cah_rush_pay_pwd);
            pay_use_red_cash = (CheckBox) view.findViewById(R.id.pay_use_red_cash);
            showtrademsg = (TextView) view.findViewById(R.id.showtrademsg);
            shop_phone.setText(payInfo.store_phone);
            shop_name.setText(payInfo.store_name);
            trade_cash.setText(String.valueOf(payInfo.pay_cash));
            rate_cash.setText(""+payInfo.rate_cash);
            can_discount_cash.setText(""+payInfo.can_discount_cash);
            can_use_cash.setText(""+payInfo.can_use_cash);
            // Not cancelable, so the user cannot dismiss it while a thread is running; the
            // handlers close it.
            dialog = new ProgressDialog(getActivity());
            dialog.setCancelable(false);
            ct_trede = (Button)view.findViewById(R.id.ct_trede);

            ct_trede.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dopay();
                    } catch (Exception e) {

                    }
                }
            });
            rescan = (Button)view.findViewById(R.id.rescan);
            rescan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), CaptureActivity.class));
                    getActivity().finish();
                }
            });
            cannel_trede = (Button)view.findViewById(R.id.cannel_trede);
            cannel_trede.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), MainActivity.class));
                    getActivity().finish();
                }
            });

            pay_rush_login_panel=view.findViewById(R.id.pay_rush_login_panel);
            pay_input_red=view.findViewById(R.id.pay_input_red);
            pay_input_pwd=view.findViewById(R.id.pay_input_pwd);
            pay_login=(Button)view.findViewById(R.id.pay_login);
            red_cash_var=(TextView)view.findViewById(R.id.red_cash_var);

            // A logged-in user sees the pay button, the red-packet row and the password row; a
            // logged-out user sees only the login panel.
            if(Config.isLogin(getActivity())){
                ct_trede.setVisibility(View.VISIBLE);
                pay_rush_login_panel.setVisibility(View.GONE);
                pay_input_red.setVisibility(View.VISIBLE);
                pay_input_pwd.setVisibility(View.VISIBLE);
            }else{
                ct_trede.setVisibility(View.GONE);
                pay_rush_login_panel.setVisibility(View.VISIBLE);
                pay_input_red.setVisibility(View.GONE);
                pay_input_pwd.setVisibility(View.GONE);
            }
            // Turning the red packet on or off changes which funds cover the amount, so the totals
            // and canpay are recomputed.
            pay_use_red_cash.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    checkCash();
                }
            });
            pay_login.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doLogin();
                }
            });
            // Does nothing when logged out; in that case checkCash first runs after a successful
            // inline login.
            refrashinfo();
        }
        return view;
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    public void onButtonPressed(String uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Available card funds are cash_member_cash plus limit_cash. Example with the red packet on:
     * pay 30, funds 20, red 15, so 30 is not above 35 and payment is allowed, with 15 from the red
     * packet and 15 from the card. With red 40, the red packet pays all 30 and the card pays 0.
     * With the red packet off, 30 is above 20, so it reports an insufficient balance.
     */
    void checkCash(){
        if(Config.isLogin(getActivity())){
            red_cash_var.setText(String.valueOf(payInfo.red_cash));
            String msgshow="可供支付金额：饭卡"+(Config.LoginInfo.cash_member_cash+Config.LoginInfo.limit_cash);
            msgshow+="元,红包"+payInfo.red_cash+"元";
            msgshow+="\n本次支付金额："+payInfo.pay_cash+"元";
            boolean is_use_red=pay_use_red_cash.isChecked();
            // This starting value survives only on the insufficient-balance paths, where it is
            // never shown.
            double cash_pay=payInfo.red_cash;
            if(is_use_red){
                if(payInfo.pay_cash>Config.LoginInfo.cash_member_cash+Config.LoginInfo.limit_cash+payInfo.red_cash){
                    msgshow+="\n您的余额不足";
                    canpay=false;
                }else{
                    canpay=true;
                    double pay_red=0;
                    if(payInfo.red_cash>=payInfo.pay_cash){
                        pay_red=payInfo.pay_cash;
                        cash_pay=0;
                    }else{
                        pay_red=payInfo.red_cash;
                        cash_pay=payInfo.pay_cash-payInfo.red_cash;
                    }
                    msgshow+=",其中红包支付"+pay_red+"元,    饭卡支付"+cash_pay+"元";
                }
            }else{
                if(payInfo.pay_cash>Config.LoginInfo.cash_member_cash+Config.LoginInfo.limit_cash){
                    msgshow+="\n您的余额不足";
                    canpay=false;
                }else{
                    canpay=true;
                    cash_pay=payInfo.pay_cash;
                    // Shows what is left after paying from the card alone, for example funds 50
                    // minus pay 30 leaves 20.
                    msgshow+="\n账户余额:饭卡"+((Config.LoginInfo.cash_member_cash+Config.LoginInfo.limit_cash)-cash_pay)+"元";
                }
            }
            showtrademsg.setText(msgshow);
        }else{
            // When logged out, canpay is not changed here, so the button below keeps the state
            // from the last calculation.
            showtrademsg.setText("请先登陆后再消费");
        }
        if(canpay){
            ct_trede.setEnabled(true);
        }else{
            ct_trede.setEnabled(false);
        }
    }

    /**
     * When logged out, this restores the login-only layout instead of paying. Otherwise it
     * requires a non-empty trimmed payment password before it shows the progress dialog and starts
     * payRunnable.
     */
    public void dopay() {
        if (!Config.isLogin(getActivity())) {
            ct_trede.setVisibility(View.GONE);
            pay_rush_login_panel.setVisibility(View.VISIBLE);
            pay_input_red.setVisibility(View.GONE);
            pay_input_pwd.setVisibility(View.GONE);
            showAlert("请先登陆");
        } else {
            String password = "";
            password=cah_rush_pay_pwd.getText().toString().trim();
            if (password.equals("")) {
                showAlert("请输入密码");
            }else{
                if(!canpay){
                    showAlert("您的余额不足");
                }
                CharSequence progressing_title = getText(R.string.progressing_title);
                CharSequence progressing_logining = getText(R.string.progressing_trade);
                dialog.setTitle(progressing_title);
                dialog.setMessage(progressing_logining);
                dialog.show();
                new Thread(payRunnable).start();
            }
        }
    }


    /**
     * Overload for literal text; the int version below takes a string resource id.
     */
    public void showAlert(String msg) {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.alert_error_title)
                .setMessage(msg)
                .setPositiveButton(R.string.alert_submit_string, null).show();
    }

    public void showAlert(int msg) {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.alert_error_title)
                .setMessage(msg)
                .setPositiveButton(R.string.alert_submit_string, null).show();
    }

    /**
     * Checks that both trimmed fields are filled, showing a resource message for the first empty
     * one, and then starts loginRunnable with a new UserLogin that holds the entered credentials.
     */
    public void doLogin() {
        String username = cah_pay_username.getText().toString().trim();
        String pwd = cah_pay_pwd.getText().toString().trim();
        if (username.equals("")) {
            showAlert(R.string.username_null_msg);
        } else if (pwd.equals("")) {
            showAlert(R.string.password_null_msg);
        } else {

            dialog.setTitle("正在刷新用户信息...");
            dialog.setMessage("正在刷新用户信息,请等待...");
            dialog.show();
            userLogin = new UserLogin();
            userLogin.username = username;
            userLogin.password = pwd;
            new Thread(loginRunnable).start();
        }

    }

    /**
     * Called once from onCreateView; it starts myinfoRunnable only when Config reports a logged-in
     * user.
     */
    void refrashinfo() {
        if (Config.isLogin(getActivity())) {
            dialog.setTitle("正在刷新用户信息...");
            dialog.setMessage("正在刷新用户信息,请等待...");
            dialog.show();
            new Thread(myinfoRunnable).start();
        }
    }
    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * onAttach casts the hosting activity to this type and throws ClassCastException if the
         * activity does not implement it. onButtonPressed forwards to it only while the fragment
         * is attached.
         */
        public void onFragmentInteraction(String uri);
    }

}
