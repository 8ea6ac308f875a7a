/*
 * Shows the member's cash-borrowing bills for one borrowing method, fetched from a server endpoint
 * on a background thread. newInstance stores the method in the arguments, onCreate reads it back,
 * and onCreateView sets the title from it and starts Runnable_cash_bill. The worker posts the
 * member id and method, parses the JSON reply into billlist and sends the reply's has value to
 * Handler_cash_bill. That handler calls render on the main thread. render either lists billlist
 * through a SimpleAdapter, whose rows open DoPayFragment for the tapped bill id, or shows a
 * no-bills message.
 */
package com.brivonix.bee.bee.membercash;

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
 * Use the {@link CashBillFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class CashBillFragment extends Fragment   {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Taken from ARG_PARAM1, and stays 0 when there are no arguments. The value 1 selects the
     * first title in onCreateView, and any other value selects the second. It is also sent to the
     * server as the method parameter.
     */
    private int borrow_method;
    private String mParam2;
    @ViewInject(R.id.member_cash_title)
    TextView member_cash_title;


    TextView member_bill_has;
    ListView cash_bill_listView;
    /**
     * Filled by the worker thread and passed by reference to the SimpleAdapter in render. It is
     * cleared at the start of every fetch.
     */
    ArrayList<HashMap<String, Object>> billlist = new ArrayList<HashMap<String, Object>>();
    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param2 Parameter 2.
     * @return A new instance of fragment CashBillFragment.
     */
    public static CashBillFragment newInstance(int borrow_method, String param2) {
        CashBillFragment fragment = new CashBillFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, borrow_method);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public CashBillFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            borrow_method = getArguments().getInt(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_cash_bill, container, false);
        // Injection has to happen before member_cash_title is used just below.
        ViewUtils.inject(this, view);
        if(borrow_method==1){
            member_cash_title.setText("生活费-自由借账单");
        }else{
            member_cash_title.setText("生活费-分期借账单");
        }
        member_bill_has = (TextView) view.findViewById(R.id.member_bill_has);
        cash_bill_listView = (ListView)view.findViewById(R.id.cash_bill_listView);

        // Runs on every view creation, including a return from the back stack, so the bills are
        // fetched again each time.
        new Thread(Runnable_cash_bill).start();

        return view;

    }

    /**
     * Built on the main thread during field initialization, so render runs there. The "info" value
     * is read but render receives only rs.
     */
    Handler Handler_cash_bill = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data=msg.getData();
            int rs = data.getInt("rs");
            String info = data.getString("info");
            // render needs getActivity for its adapter and click listener, so nothing is drawn
            // once the fragment is detached.
            if (getActivity() == null) {
                return;
            }
            render(rs);
        }
    };

    Runnable Runnable_cash_bill=new Runnable() {
        @Override
        public void run() {
            Map<String, String> parameters= new HashMap<String, String>();
            parameters.put("member_id", String.valueOf(Config.getUserId()));
            parameters.put("method", String.valueOf(borrow_method));
            // Stays 0 when the request or the parsing fails, which makes render show the no-bills
            // message.
            int rsint=0;
            String info="";
            billlist.clear();
            String result_string;
            try {
                String path = "http://shop.example:8888/index.php/clientapi/borrowing/bill";

                Log.i("borrowbill:",path);
                result_string= HttpUtil.getResponseStr(path, parameters);
                Log.i("borrowbill:",result_string);
                JSONTokener jsonParser= new JSONTokener(result_string);
                try{
                    JSONObject reply=(JSONObject)jsonParser.nextValue();
                    // A missing or non-numeric has field gives 0.
                    rsint = reply.optInt("has",0);
                    // Any positive value parses the bill array, but render shows the list only for
                    // exactly 1; with has=2, billlist is filled yet the no-bills message appears.
                    if(rsint>0){
                        JSONArray listinfo = reply.optJSONArray("bill");
                        // When the reply has no bill array, optJSONArray returns null and this
                        // call throws. The inner catch then sets info while rsint keeps the
                        // positive value already read.
                        int len = listinfo.length();
                        for (int i=0; i < len; i++){
                            JSONObject item = listinfo.getJSONObject(i);

                            HashMap<String,Object> billmap= new HashMap<String,Object>();
                            billmap.put("id",item.optInt("id",0));
                            billmap.put("member_bill_cash", item.optString("member_bill_cash",""));
                            billmap.put("member_bill_rate", item.optString("member_bill_rate", ""));
                            billmap.put("member_bill_month", item.optString("member_bill_month", ""));

                            // Reads the server key creat_time_string and stores it under
                            // member_bill_create_time, the key the adapter binds.
                            billmap.put("member_bill_create_time",item.optString("creat_time_string",""));
                            billmap.put("member_bill_expiration", item.optString("member_bill_expiration", ""));
                            billmap.put("member_bill_paymethod", item.optString("member_bill_paymethod", ""));
                            billmap.put("member_bill_status",  item.optString("member_bill_status", ""));
                            billmap.put("member_bill_pay", item.optString("member_bill_pay", ""));
                            billmap.put("canpay_status_title", item.optString("canpay_status_title", ""));
                            billmap.put("status", item.optString("status", ""));
                            billmap.put("type", item.optString("type", ""));
                            // id and canpay_status are stored as Integers, which the row click
                            // listener casts back to int.
                            billmap.put("canpay_status", item.optInt("canpay_status",0));
                            billlist.add(billmap);

                        }

                    }

                }catch(Exception e){

                    e.printStackTrace();
                    info="未知错误";

                }
            }catch (Exception e){
                info="未知错误";
                e.printStackTrace();
            }

            // Sent after success or failure alike, so the handler runs once for every fetch.
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putInt("rs",rsint);
            data.putString("info", info);
            msg.setData(data);
            Handler_cash_bill.sendMessage(msg);
        }
    };

    /**
     * bill_has is the reply's has value, or 0 after a failure.
     */
    public void render(int bill_has){
        if (bill_has == 1) {
            member_bill_has.setText("");
            member_bill_has.setVisibility(View.GONE);

            // The keys and view ids pair up by position, so status goes to
            // R.id.member_bill_status. member_bill_cash appears twice, binding the same value to
            // the same view both times.
            SimpleAdapter simpleAdapter = new SimpleAdapter(getActivity(), billlist, R.layout.layout_item_cash_bill, new String[]{"member_bill_cash", "member_bill_month", "member_bill_create_time", "member_bill_expiration", "status", "member_bill_cash","type","canpay_status_title"}, new int[]{R.id.member_bill_cash, R.id.member_bill_month, R.id.member_bill_create_time, R.id.member_bill_expiration, R.id.member_bill_status, R.id.member_bill_cash,R.id.bill_type,R.id.canpay_status_title});
            cash_bill_listView.setAdapter(simpleAdapter);

            cash_bill_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView,View view, int position, long rowId) {
                    // These unboxing casts rely on the Integer values the worker stored for id and
                    // canpay_status.
                    int billid = (int) billlist.get(position).get("id");
                    int canpay_status = (int) billlist.get(position).get("canpay_status");
                    Log.i("optInt", billid + "-" + canpay_status);
                    FragmentManager fragmentManager = getActivity().getFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();

                    // Only the bill id is passed to the payment screen; canpay_status is only
                    // logged.
                    Fragment mFrag = DoPayFragment.newInstance(billid, "");

                    // Replaces the content of main_container and records the change on the back
                    // stack, so Back returns here and onCreateView fetches the bills again.
                    transaction.replace(R.id.main_container, mFrag);
                    transaction.addToBackStack(null);
                    transaction.commit();

                }
            });

        }else{
            member_bill_has.setVisibility(View.VISIBLE);
            member_bill_has.setText("尚无账单");
        }
    }

}
