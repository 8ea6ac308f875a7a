/*
 * Shows the wallet summary: available amount, limit, amount due, due dates and this period's bill,
 * with links to the repayment, current-bill and past-bill screens. Each onStart for a logged-in
 * user shows a progress dialog and runs runnable on a worker thread. That runnable sends member_id
 * through HttpUtil, stores the parsed figures in infomap, and sends a value of 1 or 0 to handler.
 * On 1, handler may switch to IntorFragment depending on the login info's examine status, then
 * formats the amounts as currency into the text views; on 0 it shows an error dialog. The
 * navigation methods all replace main_container and add the new screen to the back stack.
 */
package com.brivonix.bee.bee.wallet;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brivonix.bee.bee.R;
import com.brivonix.bee.bee.api.HttpUtil;
import com.brivonix.bee.bee.fragments.repayment.Repayment;
import com.brivonix.bee.bee.main.Config;
import com.brivonix.bee.bee.tools.Progressing;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link WalletFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class WalletFragment extends Fragment {
    public static final int Fragment_code = 100;
    /**
     * Progress dialog created in onStart and closed by handler when the summary request finishes.
     */
    Progressing dialog;

    private String pull_type = "";

    boolean ischecked = false;

    /**
     * View references looked up one by one with findViewById in onCreateView; handler writes the
     * formatted figures into them.
     */
    private TextView wallet_limit;
    private TextView wallet_cash;
    private TextView text_red_cash;
    private FrameLayout today_pay_log;
    private FrameLayout month_pay_log;
    private FrameLayout all_pay_log;
    private ListView palyloglist;
    private TextView pay_cash;
    private TextView pay_day;
    private TextView month_bill;
    private TextView month_bill_cash;
    private TextView pay_date;
    private LinearLayout old_bills;

    @OnClick(R.id.dopay)
    public void dopayClick(View v) {
        applypay();
    }

    /**
     * Opens the current-bill list and adds it to the back stack, so Back returns to the wallet.
     */
    @OnClick(R.id.now_bills)
    public void now_billsClick(View v) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Nowbills nowbills = Nowbills.newInstance("", "");
        transaction.replace(R.id.main_container, nowbills);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Tapping the amount due opens the same Nowbills screen as now_bills.
     */
    @OnClick(R.id.show_pay_cash)
    public void show_pay_cashClick(View v) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Nowbills nowbills = Nowbills.newInstance("", "");
        transaction.replace(R.id.main_container, nowbills);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Parsed account summary written by runnable on a worker thread; handler reads it only when
     * the value is positive, and runnable sets that value only after storing every key.
     */
    HashMap<String, Object> infomap;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment WalletFragment.
     */
    public static WalletFragment newInstance(String param1, String param2) {
        WalletFragment fragment = new WalletFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public WalletFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments exist only when newInstance was used, hence the null check.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_wallet, container, false);
        // inject wires the @OnClick methods; the text and layout fields have no @ViewInject, so
        // they are looked up below.
        ViewUtils.inject(this, view);
        today_pay_log = (FrameLayout) view.findViewById(R.id.today_pay_log);
        month_pay_log = (FrameLayout) view.findViewById(R.id.month_pay_log);
        all_pay_log = (FrameLayout) view.findViewById(R.id.all_pay_log);
        palyloglist = (ListView) view.findViewById(R.id.palyloglist);
        wallet_limit = (TextView) view.findViewById(R.id.wallet_limit);
        wallet_cash = (TextView) view.findViewById(R.id.wallet_cash);
        text_red_cash = (TextView) view.findViewById(R.id.text_red_cash);
        pay_day = (TextView) view.findViewById(R.id.pay_day);
        pay_date = (TextView) view.findViewById(R.id.pay_date);
        pay_cash = (TextView) view.findViewById(R.id.pay_cash);
        month_bill_cash = (TextView) view.findViewById(R.id.month_bill_cash);
        old_bills = (LinearLayout) view.findViewById(R.id.old_bills);
        // old_bills is wired by hand rather than through @OnClick, and it opens the past-bill list
        // on the back stack.
        old_bills.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                OldBillFragment oldBillFragment = OldBillFragment.newInstance("", "");
                transaction.replace(R.id.main_container, oldBillFragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });
        return view;
    }

    /**
     * 申请还款
     */
    public void applypay() {
        // Uses the same replace-and-stack pattern as the bill screens, passing empty arguments to
        // the repayment fragment.
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Repayment repayment = Repayment.newInstance("", "");
        transaction.replace(R.id.main_container, repayment);
        transaction.addToBackStack(null);
        transaction.commit();
    }
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            int rs = data.getInt("value");

            // The dialog is closed before the detach check, so it is also closed when the result
            // is dropped.
            dialog.hide();
            dialog.dismiss();
            if (getActivity() == null) {
                return;
            }
            if (rs > 0) {
                // Unless member_examine_status equals 1, the wallet is replaced by IntorFragment
                // with no back-stack entry; the code below still fills this fragment's views.
                if (Config.LoginInfo.member_examine_status != 1) {
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();

                    IntorFragment intorFragment = IntorFragment.newInstance("", "");
                    transaction.replace(R.id.main_container, intorFragment);
                    transaction.commit();
                }
                try {
                    // The pattern gives a currency sign, thousands grouping and two decimals:
                    // 1234.5 becomes ¥1,234.50, and 0.0 becomes ¥0.00.
                    DecimalFormat formatter = new DecimalFormat("¥###,##0.00");
                    // The casts hold because optDouble results were autoboxed to Double when
                    // stored; any exception here is only logged and leaves the views unchanged.
                    String can_use_val = formatter.format((Double) infomap.get("can_use"));
                    String limit_val = formatter.format((Double) infomap.get("limit"));
                    String pay_cash_val = formatter.format((Double) infomap.get("pay_cash"));
                    String month_bill_val = formatter.format((Double) infomap.get("month_bill"));
                    String month_bill_pay_val = formatter.format((Double) infomap.get("month_bill_pay"));
                    // pay_date and pay_day stay as the server's strings and are shown without
                    // formatting.
                    String pay_date_val = infomap.get("pay_date").toString();
                    String pay_day_val = infomap.get("pay_day").toString();

                    // 本期应还：
                    // 已还：
                    month_bill_cash.setText("本期应还： " + month_bill_val + "   已还： " + month_bill_pay_val);

                    pay_cash.setText(pay_cash_val);
                    wallet_limit.setText(limit_val);
                    wallet_cash.setText(can_use_val);
                    pay_day.setText(pay_day_val);
                    pay_date.setText(pay_date_val);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                // A value of 0 means the request or parsing threw, because runnable sets 1 only
                // after storing every field.
                new AlertDialog.Builder(getActivity()).setTitle(R.string.alert_error_title).setMessage("获取用户信息失败").setPositiveButton(R.string.alert_submit_string, null).show();
            }
        }
    };
    /**
     * 更新用户信息
     */
    Runnable runnable = new Runnable() {

        @Override
        public void run() {
            // Stays 0 unless every step below succeeds; handler uses it to choose between filling
            // the views and showing the error dialog.
            int rsint = 0;
            Map<String, String> parameters = new HashMap<String, String>();

            parameters.put("member_id", String.valueOf(Config.getUserId()));
            try {
                String path = "http://pay.example:8888/index.php/pay/info/index";
                Log.i("borrowbill:", path);
                String result_string = HttpUtil.getResponseStr(path, parameters);
                Log.i("borrowbill:", result_string);
                JSONTokener jsonParser = new JSONTokener(result_string);
                // A reply that is not a JSON object throws ClassCastException here, which the
                // catch below handles, leaving rsint at 0.
                JSONObject item = (JSONObject) jsonParser.nextValue();
                // A new map on each run; missing numbers default to 0.0 and missing strings to
                // empty, so only a failed request or an unparsable reply yields 0.
                infomap = new HashMap<String, Object>();
                infomap.put("id", item.optInt("id", 0));
                infomap.put("can_use", item.optDouble("can_use", 0.00));
                infomap.put("limit", item.optDouble("limit", 0.00));
                infomap.put("cash_limit", item.optDouble("cash_limit", 0.00));
                infomap.put("pay_cash", item.optDouble("pay_cash", 0.00));
                infomap.put("month_bill", item.optDouble("month_bill", 0.00));
                infomap.put("month_bill_pay", item.optDouble("month_bill_pay", 0.00));
                infomap.put("pay_date", item.optString("pay_date", ""));
                infomap.put("pay_day", item.optString("pay_day", ""));
                rsint = 1;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Sent after the try block, so the handler closes the dialog on failure as well as on
            // success.
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putInt("value", rsint);
            msg.setData(data);
            handler.sendMessage(msg);
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // The fetch runs on every onStart, not only on first creation, so coming back to this
        // screen refreshes the figures; when the user is not logged in, no dialog or thread is
        // started.
        if (Config.isLogin(getActivity())) {
            dialog = new Progressing(getActivity(), "正在更新用户信息...");
            dialog.show();
            new Thread(runnable).start();
        }
    }
}
