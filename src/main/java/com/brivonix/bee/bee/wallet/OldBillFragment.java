/*
 * Lists the user's past bills and opens a detail screen for the one tapped. onCreateView injects
 * the list and status views, then starts Runnable_bill on a worker thread. The runnable sends
 * member_id through HttpUtil, copies each entry of the reply's bill array into billlist, and sends
 * the has value plus any error text to Handler_bill. The handler ignores the result once the
 * fragment is detached; otherwise it calls render and then shows any error text in the status
 * view. render either binds billlist to the list and installs a click listener that indexes the
 * same list, or shows the no-bills message.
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
import android.widget.AdapterView;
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

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link OldBillFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class OldBillFragment extends Fragment {
    /**
     * Bundle keys shared by newInstance and onCreate for the two string arguments.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    @ViewInject(R.id.billlistView)
    ListView billlistView;

    /**
     * Status line: shows the no-bills message or the error info, and is hidden while bills are
     * listed.
     */
    @ViewInject(R.id.bill_has)
    TextView my_bill_has;

    /**
     * One map per bill, written by Runnable_bill on a worker thread and read by position by both
     * the adapter and the item click listener.
     */
    ArrayList<HashMap<String, Object>> billlist = new ArrayList<HashMap<String, Object>>();

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment OldBillFragment.
     */
    public static OldBillFragment newInstance(String param1, String param2) {
        OldBillFragment fragment = new OldBillFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
    public OldBillFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are missing when the plain constructor was used, so they are read only if
        // present.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_old_bill, container, false);
        // Views must be injected before the worker thread starts so render finds them set.
        ViewUtils.inject(this, view);
        new Thread(Runnable_bill).start();
        return view;
    }

    Handler Handler_bill = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            int rs = data.getInt("rs");
            String info = data.getString("info");
            // After detach getActivity is null, and neither the adapter nor the click listener's
            // fragment manager lookup could work, so the result is dropped.
            if (getActivity() == null) {
                return;
            }
            render(rs);
            // Error text is applied after render, so it replaces the no-bills message; when rs is
            // 1, render has already set the view to GONE, so the text stays hidden.
            if (!info.isEmpty()) {
                my_bill_has.setText(info);
            }
        }
    };

    Runnable Runnable_bill = new Runnable() {
        @Override
        public void run() {
            String info = "";
            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("member_id", String.valueOf(Config.getUserId()));
            // Remains 0 unless the reply parses and has a has field, which makes render take the
            // no-bills branch.
            int rsint = 0;
            billlist.clear();
            try {
                String path = "http://pay.example:8888/index.php/pay/info/bill";
                Log.i("borrowbill:", path);
                String result_string = HttpUtil.getResponseStr(path, parameters);
                Log.i("borrowbill:", result_string);
                JSONTokener jsonParser = new JSONTokener(result_string);

                try {
                    JSONObject reply = (JSONObject) jsonParser.nextValue();
                    // has is read as a count; 0 or absent skips the loop entirely.
                    rsint = reply.optInt("has", 0);
                    if (rsint > 0) {
                        // A missing bill array makes optJSONArray return null and length throw;
                        // the inner catch records the error info while rsint keeps its parsed
                        // value.
                        JSONArray listinfo = reply.optJSONArray("bill");
                        int len = listinfo.length();
                        for (int i = 0; i < len; i++) {
                            JSONObject item = listinfo.getJSONObject(i);
                            HashMap<String, Object> billmap = new HashMap<String, Object>();
                            billmap.put("id", item.optInt("id", 0));
                            billmap.put("member_bill_cash", item.optString("member_bill_cash", ""));
                            billmap.put("member_bill_rate", item.optString("member_bill_rate", ""));
                            billmap.put("member_bill_month", item.optString("member_bill_month", ""));
                            // The creation time is read from creat_time_string but stored under
                            // member_bill_create_time, the key render maps to its view.
                            billmap.put("member_bill_create_time", item.optString("creat_time_string", ""));
                            billmap.put("member_bill_expiration", item.optString("member_bill_expiration", ""));

                            billmap.put("member_bill_paymethod", item.optString("member_bill_paymethod", ""));
                            billmap.put("member_bill_status", item.optString("member_bill_status", ""));
                            billmap.put("member_bill_pay", item.optString("member_bill_pay", ""));
                            billmap.put("canpay_status_title", item.optString("canpay_status_title", ""));
                            billmap.put("status", item.optString("status", ""));
                            billmap.put("type", item.optString("type", ""));

                            // canpay_status is stored as an Integer rather than text, because the
                            // click listener casts it back with (Integer).
                            billmap.put("canpay_status", item.optInt("canpay_status", 0));
                            billlist.add(billmap);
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
            // Sent after both try blocks, so a failed request still reaches the handler with its
            // error info.
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putInt("rs", rsint);
            data.putString("info", info);
            msg.setData(data);
            Handler_bill.sendMessage(msg);
        }
    };

    public void render(int bill_has) {
        // Exactly 1 shows the list; any other value, including a count above 1, falls to the
        // no-bills branch.
        if (bill_has == 1) {
            my_bill_has.setText("");
            my_bill_has.setVisibility(View.GONE);
            SimpleAdapter simpleAdapter = new SimpleAdapter(getActivity(), billlist, R.layout.layout_item_cash_bill, new String[]{"member_bill_cash", "member_bill_month", "member_bill_create_time", "member_bill_expiration", "status", "member_bill_cash", "type", "canpay_status_title"}, new int[]{R.id.member_bill_cash, R.id.member_bill_month, R.id.member_bill_create_time, R.id.member_bill_expiration, R.id.member_bill_status, R.id.member_bill_cash, R.id.bill_type, R.id.canpay_status_title});
            billlistView.setAdapter(simpleAdapter);
            billlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId) {
                    // position indexes billlist directly because the adapter was built on that
                    // same list; id came from optInt, so the Integer cast holds, and it is 0 when
                    // the reply lacked an id.
                    int billid = (Integer) billlist.get(position).get("id");
                    int canpay_status = (Integer) billlist.get(position).get("canpay_status");
                    Log.i("optInt", billid + "-" + canpay_status);
                    FragmentManager fragmentManager = getActivity().getFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();

                    // The detail screen replaces the whole main_container and is added to the back
                    // stack, so Back returns here, where onCreateView inflates the view again and
                    // starts a new fetch.
                    BillDetailFragment billDetailFragment = BillDetailFragment.newInstance(billid, "");
                    transaction.replace(R.id.main_container, billDetailFragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            });
        } else {
            // Covers has 0, a missing has, a failed request and any count other than 1.
            my_bill_has.setVisibility(View.VISIBLE);
            my_bill_has.setText("尚无账单");
        }
    }

}
