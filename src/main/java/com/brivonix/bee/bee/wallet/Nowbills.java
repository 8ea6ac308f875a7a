/*
 * Shows the current user's current bill entries in a list. onCreateView inflates the layout,
 * injects loglist and starts a worker thread running Runnable_billlog. That runnable sends
 * member_id through HttpUtil, parses the JSON reply into listdata with one map per bill, and
 * passes the has value and an info string to Handler_bill in a Message. The handler drops the
 * result if the fragment is detached, and otherwise calls render, which binds listdata to the
 * ListView only when has equals 1. listdata is shared by the worker thread and the UI side, and it
 * is cleared at the start of each fetch.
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

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link Nowbills#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class Nowbills extends Fragment {
    /**
     * Bundle keys under which newInstance stores its two string arguments and onCreate reads them
     * back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    @ViewInject(R.id.loglist)
    ListView loglist;

    /**
     * Rows for the list, one map per bill keyed by field name; filled by Runnable_billlog on its
     * worker thread and read by render through the SimpleAdapter.
     */
    ArrayList<HashMap<String, Object>> listdata = new ArrayList<HashMap<String, Object>>();

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment Nowbills.
     */
    public static Nowbills newInstance(String param1, String param2) {
        Nowbills fragment = new Nowbills();
        // Arguments go through setArguments so the framework can hand them back when it recreates
        // the fragment with the empty constructor.
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public Nowbills() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment was built with the plain constructor instead of
        // newInstance, hence the null check.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_nowbills, container, false);
        // Injection runs before the worker thread starts, so loglist is already set when render
        // uses it.
        ViewUtils.inject(this, view);
        new Thread(Runnable_billlog).start();
        return view;
    }


    /**
     * Receives the fetch result from Runnable_billlog; handleMessage runs on the looper of the
     * thread the Handler was bound to when the fragment was constructed.
     */
    Handler Handler_bill = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            int rs = data.getInt("rs");
            String info = data.getString("info");
            // A reply can arrive after the fragment is detached; getActivity is then null and
            // SimpleAdapter would have no context, so the result is dropped.
            if (getActivity() == null) {
                return;
            }
            render(rs);
        }
    };


    /**
     * 获取当前账单
     */
    Runnable Runnable_billlog = new Runnable() {
        @Override
        public void run() {
            String info = "";
            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("member_id", String.valueOf(Config.getUserId()));
            // Stays 0 unless the reply parses and carries a has value, so a failed request leaves
            // render doing nothing.
            int rsint = 0;
            listdata.clear();
            try {
                String path = "http://pay.example:8888/index.php/pay/info/nocount";
                Log.i("borrowbill:", path);
                String result_string = HttpUtil.getResponseStr(path, parameters);
                Log.i("borrowbill:", result_string);
                JSONTokener jsonParser = new JSONTokener(result_string);

                try {
                    JSONObject reply = (JSONObject) jsonParser.nextValue();
                    // has is treated as a count: 0 or a missing field means no bills, and the loop
                    // is skipped.
                    rsint = reply.optInt("has", 0);
                    if (rsint > 0) {
                        // If bill is absent, optJSONArray returns null and length throws; the
                        // inner catch turns that into the error info, while rsint keeps its parsed
                        // value.
                        JSONArray listinfo = reply.optJSONArray("bill");
                        int len = listinfo.length();
                        for (int i = 0; i < len; i++) {
                            JSONObject item = listinfo.getJSONObject(i);
                            HashMap<String, Object> billmap = new HashMap<String, Object>();
                            // Each entry is copied with defaults (0 for id, empty text otherwise),
                            // so a missing field never stops the loop; render shows only four of
                            // these keys.
                            billmap.put("id", item.optInt("id", 0));
                            billmap.put("pay_method_name", item.optString("pay_method_name", ""));
                            billmap.put("pay_log_time", item.optString("pay_log_time", ""));
                            billmap.put("pay_id", item.optString("pay_id", ""));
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
            // The message is built after both try blocks, so failures still reach the handler with
            // rs 0 or the parsed value.
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putInt("rs", rsint);
            data.putString("info", info);
            msg.setData(data);
            Handler_bill.sendMessage(msg);
        }
    };


    public void render(int bill_has) {
        // Only exactly 1 binds the list: a reply with has 2 fills listdata but leaves the list
        // unbound, and 0 leaves whatever adapter was set before.
        if (bill_has == 1) {
            SimpleAdapter simpleAdapter = new SimpleAdapter(getActivity(), listdata, R.layout.layout_item_bill_log, new String[]{"pay_log_store", "pay_log_price", "pay_log_time", "pay_method_name"}, new int[]{R.id.pay_log_store, R.id.pay_log_price, R.id.pay_log_time, R.id.pay_method_name});
            loglist.setAdapter(simpleAdapter);
        }
    }

}
