/*
 * Shows the signed-in member's payment log as a list. onCreateView inflates the layout, injects
 * the annotated views and starts Runnable_pay_log on a new thread. That runnable posts the member
 * id and mParam1 to the pay-log endpoint, rebuilds loglist from the JSON reply and sends the
 * reply's "has" value to Handler_pay_log, which calls render. render either binds loglist to the
 * list through a SimpleAdapter or shows the no-records text. loglist is shared between the worker
 * thread, which clears and fills it, and render, which hands it to the adapter.
 */
package com.brivonix.bee.bee.paylog;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.brivonix.bee.bee.R;
import com.brivonix.bee.bee.api.HttpUtil;
import com.brivonix.bee.bee.main.Config;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnItemClick;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PayLogFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    @ViewInject(R.id.palyloglistView)
    ListView palyloglistView;
    @ViewInject(R.id.paylog_title)
    TextView paylog_title;
    /**
     * Rows for the adapter, one map per log entry keyed by the pay_log_* names plus "id".
     */
    ArrayList<HashMap<String, Object>> loglist = new ArrayList<HashMap<String, Object>>();

    /**
     * Stores both strings in the arguments bundle so onCreate can read them back; param1 later
     * becomes the request's "method" value.
     */
    public static PayLogFragment newInstance(String param1, String param2) {
        PayLogFragment fragment = new PayLogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public PayLogFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both fields stay null, and String.valueOf(mParam1) in the request then
        // sends the four-letter text "null".
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @OnItemClick(R.id.palyloglistView)
    public void palyloglistViewItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pay_log2, container, false);
        ViewUtils.inject(this, view);

        // A fetch starts each time the view is created, so returning to this fragment reloads the
        // log.
        new Thread(Runnable_pay_log).start();
        return view;
    }

    Handler Handler_pay_log = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            int rs = data.getInt("rs");
            String info = data.getString("info");
            // Once the fragment is detached, getActivity() is null and render could not build its
            // adapter, so the result is dropped.
            if (getActivity() == null) {
                return;
            }

            render(rs);
        }
    };
    Runnable Runnable_pay_log = new Runnable() {
        @Override
        public void run() {
            int rsint = 0;
            String info = "";

            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("member_id", String.valueOf(Config.getUserId()));

            parameters.put("method", String.valueOf(mParam1));
            // Clearing before the request means a failed fetch leaves the list empty rather than
            // showing the previous entries.
            loglist.clear();

            try {
                String path = "http://bee.example:8888/index.php/clientapi/paylog/log";
                Log.i("borrowbill:", path);
                String result_string = HttpUtil.getResponseStr(path, parameters);
                Log.i("borrowbill:", result_string);
                JSONTokener jsonParser = new JSONTokener(result_string);
                try {
                    JSONObject reply = (JSONObject) jsonParser.nextValue();
                    // A missing or non-numeric "has" counts as 0 and skips the list. If "has" is
                    // positive but "list" is absent, optJSONArray returns null, length() throws,
                    // the inner catch keeps rsint, and render gets the positive value with an
                    // empty loglist.
                    rsint = reply.optInt("has", 0);
                    if (rsint > 0) {
                        JSONArray listinfo = reply.optJSONArray("list");//获取list数组数据
                        int len = listinfo.length();
                        for (int i = 0; i < len; i++) {
                            JSONObject item = listinfo.getJSONObject(i);
                            HashMap<String, Object> billmap = new HashMap<String, Object>();
                            // Each field falls back to 0 or an empty string, so every row map
                            // holds the same keys.
                            billmap.put("id", item.optInt("id", 0));
                            billmap.put("pay_log_store", item.optString("pay_log_store", ""));
                            billmap.put("pay_log_price", item.optString("pay_log_price", ""));
                            billmap.put("pay_log_time", item.optString("pay_log_time", ""));
                            billmap.put("pay_log_method", item.optString("pay_log_method", ""));
                            loglist.add(billmap);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    info = "未知错误";
                }

            } catch (Exception e) {
                // Reached when the request itself throws; rsint is still 0 here, so render shows
                // the no-records text.
                info = "未知错误";
                e.printStackTrace();
            }
            Message msg = new Message();
            Bundle data = new Bundle();
            // Only rs drives the UI; the result goes through the Handler rather than touching
            // views from this worker thread.
            data.putInt("rs", rsint);
            data.putString("info", info);
            msg.setData(data);
            Handler_pay_log.sendMessage(msg);
        }
    };

    public void render(int has) {
        // Only exactly 1 binds the list; for example a reply with has = 2 fills loglist but still
        // takes the else branch.
        if (has == 1) {
            paylog_title.setText("");
            paylog_title.setVisibility(View.GONE);
            // SimpleAdapter pairs keys with view ids by position and binds only as many as there
            // are ids, so just the four pay_log_* keys reach the row layout.
            SimpleAdapter simpleAdapter = new SimpleAdapter(getActivity(), loglist,
                    R.layout.layout_paylog,
                    new String[]{"pay_log_store", "pay_log_price", "pay_log_time", "pay_log_method", "status", "member_bill_cash", "type", "canpay_status_title"},
                    new int[]{R.id.pay_log_store, R.id.pay_log_price, R.id.pay_log_time, R.id.pay_log_method}
            );

            palyloglistView.setAdapter(simpleAdapter);
        } else {
            palyloglistView.setVisibility(View.VISIBLE);
            paylog_title.setText("暂无记录");
        }
    }
}
