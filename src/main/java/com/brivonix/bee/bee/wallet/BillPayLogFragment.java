/*
 * Lists the payments made on one bill. onCreateView starts a worker thread that posts the member
 * and bill ids, fills the shared listdata and monthstr from the JSON reply, and messages
 * Handler_bill. The handler calls render on the main thread, which binds listdata to the list
 * through a SimpleAdapter and sets a month heading. listdata is cleared at the start of each
 * request, so it holds only the latest reply's rows.
 */
package com.brivonix.bee.bee.wallet;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.brivonix.bee.bee.R;
import com.brivonix.bee.bee.api.HttpUtil;
import com.brivonix.bee.bee.main.Config;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class BillPayLogFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    @ViewInject(R.id.showbilldetailtitle)
    TextView showbilldetailtitle;
    @ViewInject(R.id.loglist)
    ListView loglist;
    /**
     * Month text from the reply, used as the heading prefix; the worker writes it and render reads
     * it.
     */
    String monthstr = "";
    /**
     * Shared between the worker and render; each row map carries the keys that the adapter binds.
     */
    ArrayList<HashMap<String, Object>> listdata = new ArrayList<>();
    private int bill_id;
    private String mParam2;

    /**
     * Skips render once the fragment is detached; the info string is read here but never shown.
     */
    Handler Handler_bill = new Handler() {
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
        }

    };
    Runnable Runnable_billlog = new Runnable() {
        @Override
        public void run() {
            Map<String, String> params = new HashMap<String, String>();
            params.put("member_id", String.valueOf(Config.getUserId()));
            params.put("billid", String.valueOf(bill_id));
            listdata.clear();
            String info = "";
            // rsint takes the reply's has field and becomes the rs that the handler passes to
            // render.
            int rsint = 0;
            try {
                String path = "http://bee-server.example:8888/index.php/pay/info/billpaylog";
                Log.i("borrowbill:", path);
                String result_string = HttpUtil.getResponseStr(path, params);
                Log.i("borrowbill:", result_string);
                JSONTokener jsonParser = new JSONTokener(result_string);
                // The inner catch covers a reply that is not a JSON object and a missing bill
                // array. rsint keeps whatever was read before the failure, so render may still
                // show rows that were already added.
                try {
                    JSONObject list = (JSONObject) jsonParser.nextValue();
                    rsint = list.optInt("has", 0);
                    monthstr = list.optString("month", "");
                    // Rows are read for any positive has, but render shows them only when has is
                    // exactly 1.
                    if (rsint > 0) {
                        JSONArray listinfo = list.optJSONArray("bill");
                        int len = listinfo.length();
                        for (int i = 0; i < len; i++) {
                            JSONObject item = listinfo.getJSONObject(i);
                            HashMap<String, Object> billmap = new HashMap<String, Object>();
                            billmap.put("id", item.optInt("id", 0));
                            billmap.put("pay_method_name", item.optString("pay_method_name", ""));
                            billmap.put("pay_log_time", item.optString("pay_log_time", ""));
                            billmap.put("pay_id", item.optString("pay_id", ""));
                            // The price stays a string as sent, so no money formatting is applied.
                            billmap.put("pay_log_price", item.optString("pay_log_price", ""));
                            billmap.put("pay_log_store", item.optString("pay_log_store", ""));
                            listdata.add(billmap);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    info = "未知错误";
                }
            } catch (Exception e) {
                info = "未知错误";
                e.printStackTrace();
            }
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("rs", rsint);
            bundle.putString("info", info);
            msg.setData(bundle);
            Handler_bill.sendMessage(msg);
        }
    };


    public static BillPayLogFragment newInstance(int bill_id, String param2) {
        BillPayLogFragment fragment = new BillPayLogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, bill_id);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public BillPayLogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            bill_id = getArguments().getInt(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_bill_pay_log, container, false);
        ViewUtils.inject(this, view);
        new Thread(Runnable_billlog).start();
        return view;
    }

    /**
     * Example: has 1 with month m sets the heading to m plus a fixed suffix, and each row fills
     * the store, price, time and method views of layout_item_bill_log; any other value leaves the
     * list and the heading unchanged.
     */
    public void render(int bill_has) {
        if (bill_has == 1) {
            showbilldetailtitle.setText(monthstr + "月份账单");
            SimpleAdapter simpleAdapter = new SimpleAdapter(getActivity(), listdata, R.layout.layout_item_bill_log,
                    new String[]{"pay_log_store", "pay_log_price", "pay_log_time", "pay_method_name"},
                    new int[]{R.id.pay_log_store, R.id.pay_log_price, R.id.pay_log_time, R.id.pay_method_name});
            loglist.setAdapter(simpleAdapter);
        }
    }

}
