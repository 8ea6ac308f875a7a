/*
 * Shows one bill's details. onCreateView inflates and injects the views, then starts a worker
 * thread that posts the member id and bill id to the server and copies the JSON reply into
 * billmap. The worker then sends a message to Handler_cash_bill, which runs render on the main
 * thread and toasts any error text. bill_id must come from newInstance's arguments, since onCreate
 * reads it before the view and the request exist. Two buttons swap the main container for the
 * payment log or the repayment screen, and each swap is added to the back stack.
 */
package com.brivonix.bee.bee.wallet;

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
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.brivonix.bee.bee.R;
import com.brivonix.bee.bee.api.HttpUtil;
import com.brivonix.bee.bee.fragments.repayment.Repayment;
import com.brivonix.bee.bee.main.Config;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Build it through newInstance so that onCreate can read bill_id; the framework uses the public
 * no-argument constructor when it recreates the fragment.
 */
public class BillDetailFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    @ViewInject(R.id.member_bill_cash)
    TextView member_bill_cash;
    @ViewInject(R.id.bill_type)
    TextView bill_type;
    @ViewInject(R.id.member_bill_month)
    TextView member_bill_month;
    @ViewInject(R.id.member_bill_create_time)
    TextView member_bill_create_time;
    @ViewInject(R.id.member_bill_expiration)
    TextView member_bill_expiration;
    @ViewInject(R.id.member_bill_status)
    TextView member_bill_status;
    @ViewInject(R.id.canpay_status_title)
    TextView canpay_status_title;
    @ViewInject(R.id.member_bill_pay)
    TextView member_bill_pay;
    @ViewInject(R.id.member_bill_rate_cash)
    TextView member_bill_rate_cash;
    @ViewInject(R.id.member_bill_start_rate)
    TextView member_bill_start_rate;
    @ViewInject(R.id.canpay_status_title_bt)
    Button canpay_status_title_bt;
    /**
     * Read from the arguments in onCreate, sent as billid in the request, and passed on to the
     * payment log screen.
     */
    private int bill_id;
    private String mParam2;
    /**
     * Stays null until a reply parses. It holds a boxed Double for the three money fields, an
     * Integer for id and canpay_status, and a String for the rest, and render's casts depend on
     * these types.
     */
    HashMap<String, Object> billmap = null;

    /**
     * Runs on the thread that created the fragment, so render touches the views there; it returns
     * early once the fragment is detached, because getActivity is then null.
     */
    Handler Handler_cash_bill = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            int rs = bundle.getInt("rs");
            String info = bundle.getString("info");
            if (getActivity() == null) {
                return;
            }
            render(rs);
            // info is empty after a successful parse, so a toast appears only when the worker
            // caught an exception.
            if (!info.isEmpty()) {
                Toast.makeText(getActivity(), info, Toast.LENGTH_LONG).show();
            }
        }
    };
    /**
     * Does the network work off the main thread; whatever happens, exactly one message is sent, so
     * the handler always runs.
     */
    Runnable Runnable_cash_bill = new Runnable() {
        @Override
        public void run() {
            Map<String, String> params = new HashMap<String, String>();
            params.put("member_id", String.valueOf(Config.getUserId()));
            params.put("billid", String.valueOf(bill_id));
            // rsint stays 0 on every path; render works from billmap rather than from this value.
            int rsint = 0;
            String info = "";
            try {
                String path = "http://bee-server.example:8888/index.php/pay/info/billdetail";
                Log.i("borrowbill:", path);
                String result_string = HttpUtil.getResponseStr(path, params);
                Log.i("borrowbill:", result_string);
                JSONTokener jsonParser = new JSONTokener(result_string);
                // A reply that is not a JSON object throws here, either as a parse error or as a
                // cast error, and is caught below, leaving billmap as it was.
                JSONObject item = (JSONObject) jsonParser.nextValue();
                // A fresh map is assigned before filling; missing fields get 0 or empty-string
                // defaults rather than failing.
                billmap = new HashMap<String, Object>();
                billmap.put("id", item.optInt("id", 0));
                billmap.put("member_bill_cash", item.optDouble("member_bill_cash", 0));
                billmap.put("member_bill_rate", item.optString("member_bill_rate", ""));
                billmap.put("member_bill_month", item.optString("member_bill_month", ""));
                billmap.put("member_bill_create_time", item.optString("member_bill_create_time", ""));
                billmap.put("creat_time_string", item.optString("creat_time_string", ""));
                billmap.put("member_bill_expiration", item.optString("member_bill_expiration", ""));
                billmap.put("member_bill_paymethod", item.optString("member_bill_paymethod", ""));
                billmap.put("member_bill_status", item.optString("member_bill_status", ""));
                billmap.put("member_bill_pay", item.optDouble("member_bill_pay", 0));
                billmap.put("member_bill_start_rate", item.optString("member_bill_start_rate", ""));
                billmap.put("member_bill_rate_cash", item.optDouble("member_bill_rate_cash", 0));
                billmap.put("canpay_status_title", item.optString("canpay_status_title", ""));
                billmap.put("status", item.optString("status", ""));
                billmap.put("type", item.optString("type", ""));
                billmap.put("canpay_status", item.optInt("canpay_status", 0));

            } catch (Exception e) {
                info = "未知错误";
                e.printStackTrace();
            }
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("rs", rsint);
            bundle.putString("info", info);
            msg.setData(bundle);
            Handler_cash_bill.sendMessage(msg);
        }
    };

    public BillDetailFragment() {
    }

    public static BillDetailFragment newInstance(int bill_id, String param2) {
        BillDetailFragment fragment = new BillDetailFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, bill_id);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            bill_id = getArguments().getInt(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * Opens the payment log for this same bill in the main container; back returns here.
     */
    @OnClick(R.id.show_pay_log)
    void show_pay_logClick(View v){
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        BillPayLogFragment billPayLogFragment = BillPayLogFragment.newInstance(bill_id,"");
        transaction.replace(R.id.main_container,billPayLogFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }
    /**
     * Opens the repayment screen with empty arguments; the bill id is not passed along.
     */
    @OnClick(R.id.canpay_status_title_bt)
    public void canpay_status_title_btClick(View v){
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Repayment repayment = Repayment.newInstance("","");
        transaction.replace(R.id.main_container, repayment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bill_detail, container, false);
        // Injection runs before the worker starts, so the annotated views are set by the time
        // render uses them.
        ViewUtils.inject(this, view);
        try {
            new Thread(Runnable_cash_bill).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Fills the views from billmap and ignores its argument; nothing happens while billmap is
     * null, for example after a request that failed before parsing.
     */
    public void render(int bill_has) {
        if (billmap != null) {
            // Example: 1234.5 formats as ¥1,234.50, and 0 formats as ¥0.00.
            DecimalFormat formatter = new DecimalFormat("¥###,##0.00");
            canpay_status_title.setText((String) billmap.get("canpay_status_title"));
            member_bill_cash.setText(formatter.format((Double) billmap.get("member_bill_cash")));
            member_bill_month.setText((String) billmap.get("member_bill_month"));
            // The creation date shown comes from creat_time_string, not from
            // member_bill_create_time.
            member_bill_create_time.setText((String) billmap.get("creat_time_string"));
            member_bill_expiration.setText((String) billmap.get("member_bill_expiration"));
            member_bill_status.setText((String) billmap.get("status"));
            bill_type.setText((String) billmap.get("type"));

            int canpay_status = (Integer) billmap.get("canpay_status");
            double member_bill_pay_val = (Double) billmap.get("member_bill_pay");
            // Uses toString rather than a cast, and a missing start rate was already stored as an
            // empty string, so it shows blank.
            String member_bill_start_rate_val = billmap.get("member_bill_start_rate").toString();
            double member_bill_rate_cash_val = (Double) billmap.get("member_bill_rate_cash");
            canpay_status_title_bt.setText((String) billmap.get("canpay_status_title"));

            member_bill_start_rate.setText(member_bill_start_rate_val);
            member_bill_pay.setText(formatter.format(member_bill_pay_val));
            member_bill_rate_cash.setText(formatter.format(member_bill_rate_cash_val));
            // A canpay_status of 1 or 2 shows the title as a tappable button that opens repayment;
            // any other value, including the default 0, shows the same title as plain text
            // instead.
            if (canpay_status == 1 || canpay_status == 2) {
                canpay_status_title_bt.setVisibility(View.VISIBLE);
                canpay_status_title.setVisibility(View.GONE);
            } else {
                canpay_status_title_bt.setVisibility(View.GONE);
                canpay_status_title.setVisibility(View.VISIBLE);
            }
        }
    }
}
