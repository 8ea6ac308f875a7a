/*
 * Shows the user's red-envelope balance and a list of red-envelope log entries, with two tabs that
 * switch the list between the "in" and "out" types. When a user is logged in, onStart starts two
 * background threads. One refreshes user info and, through handler, writes the balance and closes
 * the progress dialog. The other loads the log list for the current pull_type and, through
 * data_handler, renders it into the ListView. The workers and the main thread share redLogList and
 * pull_type as fields, and results come back only as a Message whose bundle holds an int under
 * "value", where a positive number means success.
 */
package com.brivonix.bee.bee.fragments.redenvelopes;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.brivonix.bee.bee.R;
import com.brivonix.bee.bee.action.RedLogAction;
import com.brivonix.bee.bee.action.UserInfo;
import com.brivonix.bee.bee.api.RedLog;
import com.brivonix.bee.bee.main.Config;
import com.brivonix.bee.bee.tools.Progressing;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link RedEnvelopesFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class RedEnvelopesFragment extends Fragment {
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    public static final int Fragment_code = 102;
    private TextView red_envelopes_cash;
    /**
     * Written by DataRunnable on a worker thread and read by RenderData on the main thread, but
     * only after data_handler gets a success. It is null when RedLog loading returned null.
     */
    ArrayList<RedLog> redLogList;
    private FrameLayout in_log,out_log;
    private ListView red_envelopes_log_list;
    /**
     * Holds "in" or "out". setdefault reads it to highlight the tab, and DataRunnable reads it to
     * choose which list to fetch.
     */
    private String pull_type = "";
    /**
     * Created again on every onStart before the user-info thread starts, so handler always finds a
     * dialog to close.
     */
    Progressing dialog;

    boolean ischecked = false;
    /**
     * Uses three-digit grouping and exactly two decimals with at least one integer digit. For
     * example, 1234.5 becomes ¥1,234.50 and 0.5 becomes ¥0.50.
     */
    DecimalFormat formatter = new DecimalFormat("¥###,##0.00");
    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment RedEnvelopesFragment.
     */
    public static RedEnvelopesFragment newInstance(String param1, String param2) {
        RedEnvelopesFragment fragment = new RedEnvelopesFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
    public RedEnvelopesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // Each new fragment starts on the incoming tab, whatever was selected before.
        pull_type = "in";ischecked = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_red_envelopes, container, false);

        in_log = (FrameLayout) view.findViewById(R.id.in_log);
        out_log = (FrameLayout)view.findViewById(R.id.out_log);

        red_envelopes_log_list = (ListView) view.findViewById(R.id.red_envelopes_log_list);
        red_envelopes_cash = (TextView) view.findViewById(R.id.red_envelopes_cash);

        in_log.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showin();
            }
        });

        out_log.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showout();
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Config.isLogin may restore the user id from the local database; without a login neither
        // load runs and the screen stays empty.
        if(Config.isLogin(getActivity())){
            dialog = new Progressing(getActivity(),"正在拉取用户信息...");
            // Both threads run at once, so the balance and the list can arrive in either order.
            new Thread(runnable).start();
            getData();
        }
    }

    public void setdefault(){
        Resources resources = getResources();
        resources.getDrawable(R.drawable.pup_menu_active);
        resources.getDrawable(R.drawable.pup_nemu);

        // Only the exact values "in" and "out" change the highlight, and each one activates its
        // own tab and deactivates the other.
        if(pull_type.equals("in")){
            out_log.setActivated(false);
            in_log.setActivated(true);
        }
        if(pull_type.equals("out")){
            out_log.setActivated(true);
            in_log.setActivated(false);
        }
    }

    public void getData(){
        // The highlight is updated on the calling thread before the worker starts, so the tab
        // reacts at once even if loading is slow.
        setdefault();
        new Thread(DataRunnable).start();
    }

    public void RenderData(){
        // redLogList is non-null here because data_handler calls this method only when
        // DataRunnable saw a non-null list.
        int length = redLogList.size();
        ArrayList<HashMap<String, Object>> loglist = new ArrayList<HashMap<String, Object>>();
        RedLog redLog;
        for(int i=0;i<length;i++){
            redLog = redLogList.get(i);
            HashMap<String, Object> map=new HashMap<String,Object>();
            map.put("paylog_cash", formatter.format(redLog.cash));
            // Keeps the first 16 characters of add_time, so a 19-character timestamp loses its
            // last 3. The string must be at least 16 characters long or substring throws.
            map.put("paylog_time", redLog.add_time.substring(0,16));
            loglist.add(map);
        }
        // The keys and view ids pair up by position: paylog_cash fills R.id.paylog_cash and
        // paylog_time fills R.id.paylog_time.
        SimpleAdapter simpleAdapter = new SimpleAdapter(getActivity(),loglist,
                R.layout.item_red_envelopes_log_list,new String[] {"paylog_cash","paylog_time"},
                new int[] {R.id.paylog_cash,R.id.paylog_time});
        red_envelopes_log_list.setAdapter(simpleAdapter);
    }

    // Loads the red envelope log for the current pull_type in the background
    Runnable DataRunnable = new Runnable() {
        @Override
        public void run() {
            int rs = 0;
            // pull_type is read when the thread runs, so a tab switched in the meantime decides
            // the type fetched.
            redLogList = RedLogAction.pullList(Config.getUserId(),pull_type);
            if(redLogList != null){
                rs = 1;
            }

            Message msg = new Message();
            Bundle data = new Bundle();
            data.putInt("value", rs);
            msg.setData(data);
            // Hands the result to the main thread, where the UI may be touched. The value 1 means
            // a list arrived and 0 means none.
            RedEnvelopesFragment.this.data_handler.sendMessage(msg);
        }
    };
    Handler data_handler = new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int rs = msg.getData().getInt("value");
            // A detached fragment has no activity for the adapter, so rendering is skipped.
            if (getActivity() == null) {
                return;
            }
            // A failed load leaves the previous list on screen and shows no error.
            if (rs > 0) {
                RenderData();
            }
        }
    };

    Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int rs = msg.getData().getInt("value");
            // The dialog is closed before the detachment check, so it goes away even if the
            // fragment has left its activity.
            dialog.hide();
            dialog.dismiss();
            dialog.cancel();
            if (getActivity() == null) {
                return;
            }
            if (rs > 0) {
                // Shows the balance from the shared Config.LoginInfo, which UserInfo.pullUserInfo
                // is expected to have updated.
                red_envelopes_cash.setText("红包余额：" + Config.LoginInfo.red_cash + " 元");
            } else {
                new AlertDialog.Builder(RedEnvelopesFragment.this.getActivity()).setTitle(R.string.alert_error_title).setMessage("获取用户信息失败").setPositiveButton(R.string.alert_submit_string, null).show();
            }
        }
    };
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Any positive return counts as success in handler; zero or less shows the error
            // dialog.
            int rs = UserInfo.pullUserInfo(Config.getUserId(),RedEnvelopesFragment.this.getActivity());
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putInt("value", rs);
            msg.setData(data);
            handler.sendMessage(msg);
        }
    };

    public void showin(){
        pull_type = "in";
        getData();
    }

    public void showout(){
        pull_type = "out";
        getData();
    }

}
