/*
 * Shows the signed-in user's wallet amounts and a list of pay log entries filtered by one of three
 * tabs: today, month or all. onStart pulls user info on a background thread, and handler then
 * closes the progress dialog on the main thread, fills the two amount labels from Config.LoginInfo
 * and starts the first log pull. Each tab sets pull_type and calls getData, which highlights the
 * tab and runs DataRunnable. That thread sends the list and the type it used to data_handler,
 * which keeps the list only if that type still matches pull_type and then has RenderData build the
 * rows.
 */
package com.brivonix.bee.bee.wallet;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.brivonix.bee.bee.R;
import com.brivonix.bee.bee.action.PayLogAction;
import com.brivonix.bee.bee.action.UserInfo;
import com.brivonix.bee.bee.api.Paylog;
import com.brivonix.bee.bee.fragments.repayment.Repayment;
import com.brivonix.bee.bee.fragments.repayment.RepaymentIntroduce;
import com.brivonix.bee.bee.main.Config;
import com.brivonix.bee.bee.tools.Progressing;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link WalletLogFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class WalletLogFragment extends Fragment {
    // TODO: Rename parameter arguments, choose names that match
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * These are the three tab areas. setdefault gives the one that matches pull_type the active
     * background and the other two the normal one.
     */
    private FrameLayout today_pay_log, month_pay_log, all_pay_log;

    private TextView text_red_cash;      //红包余额
    private TextView wallet_limit;        //授权额度
    private TextView wallet_cash;      //账户余额

    private ListView palyloglist;

    /**
     * The dialog is created in onStart just before the user-info thread starts, and handler deals
     * with it when the reply arrives.
     */
    Progressing dialog;
    /**
     * Starts empty, so the first pull, which handler starts after user info loads, sends an empty
     * type and highlights no tab. showToday, showMonth and showAll set it to one of three values,
     * and DataRunnable also reads it off the main thread.
     */
    private String pull_type = "";
    boolean ischecked =false;
    /**
     * Set by data_handler on the main thread from the reply of a pull for the type chosen last,
     * and read by RenderData(); a slower older pull does not overwrite it.
     */
    ArrayList<Paylog> paylogs;

    // TODO: Rename and change types of parameters
    private String mParam1;
    private String mParam2;

    public WalletLogFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment WalletLogFragment.
     */
    // TODO: Rename and change types and number of parameters
    public static WalletLogFragment newInstance(String param1, String param2) {
        // The arguments go into a Bundle through setArguments, so the framework can hand them back
        // to onCreate when it re-creates the fragment through the empty constructor.
        WalletLogFragment fragment = new WalletLogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is null when the fragment was built with the constructor instead of
        // newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
       View  view = inflater.inflate(R.layout.fragment_wallet_log2, container, false);
        today_pay_log = (FrameLayout) view.findViewById(R.id.today_pay_log);
        month_pay_log = (FrameLayout) view.findViewById(R.id.month_pay_log);
        all_pay_log = (FrameLayout) view.findViewById(R.id.all_pay_log);
        palyloglist = (ListView) view.findViewById(R.id.palyloglist);
        wallet_limit = (TextView) view.findViewById(R.id.wallet_limit);      //授权额度
        wallet_cash = (TextView) view.findViewById(R.id.wallet_cash);        //账户余额
        text_red_cash = (TextView) view.findViewById(R.id.text_red_cash);

        // A tab click only sets pull_type and calls getData; the list changes later, when the
        // reply for that type comes back.
        today_pay_log.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showToday();
            }
        });

        month_pay_log.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMonth();
            }
        });

        all_pay_log.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAll();
            }
        });


        Button repayment=(Button)view.findViewById(R.id.repayment);
        repayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Puts the Repayment screen in main_container on the back stack, so back returns
                // to this fragment and runs onStart again, which pulls user info once more.
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                Repayment repayment = Repayment.newInstance("","");
                transaction.replace(R.id.main_container,repayment);
                transaction.addToBackStack(null);
                transaction.commit();


            }
        });

        Button repayment_intro=(Button)view.findViewById(R.id.repayment_intro);
        repayment_intro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same navigation as the repayment button, but it opens RepaymentIntroduce.
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                RepaymentIntroduce repaymentIntroduce = RepaymentIntroduce.newInstance("","");
                transaction.replace(R.id.main_container,repaymentIntroduce);
                transaction.addToBackStack(null);
                transaction.commit();


            }
        });


        return view;
    }

    public void onStart() {
        super.onStart();
        // When the user is not logged in, nothing is pulled, the labels and list keep their layout
        // contents, and dialog is not created.
        if (Config.isLogin(getActivity())) {
            dialog = new Progressing(getActivity(), "正在拉取用户信息...");
            // A new thread runs the pull each time the fragment starts, and its result comes back
            // through handler on the main thread.
            new Thread(runnable).start();
        }
    }

    /**
     * 拉取用户信息处理
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 拿到传回来的数据
            Bundle b = msg.getData();
            int rs = b.getInt("value");
            // These dialog calls come before the activity check, so they run even when the
            // fragment is no longer attached.
            dialog.hide();
            dialog.dismiss();
            dialog.cancel();
            // The fragment may have been detached while the thread ran; returning here keeps the
            // views and the AlertDialog from being used without an activity.
            if (getActivity() == null) {
                return;
            }
            // Any positive result counts as success. The log list is then pulled with the current
            // pull_type, and the labels are filled from Config.LoginInfo.
            if (rs > 0) {
                //判断用户审核状态
                if (Config.LoginInfo.member_examine_status != 1) {

                }
                getData();
                wallet_limit.setText("授权金额：" + Config.LoginInfo.limit_cash + " 元");
                // The parentheses make the two LoginInfo fields combine with each other before the
                // result is joined to the label text.
                wallet_cash.setText("可用金额：" + (Config.LoginInfo.cash_member_cash +Config.LoginInfo.limit_cash) + " 元");
            } else {
                new AlertDialog.Builder(getActivity()).setTitle(R.string.alert_error_title).setMessage("获取用户信息失败").setPositiveButton(R.string.alert_submit_string, null).show();
            }

        }
        ;
    };
    /**
     * 拉取用户信息线程
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // 中耗时操作
            int rs = UserInfo.pullUserInfo(Config.getUserId(), getActivity());
            // 将处理的结果传回到Handler中
            Message msg = new Message();
            Bundle b = new Bundle();
            b.putInt("value", rs);
            msg.setData(b);
            handler.sendMessage(msg);
        }
    };

    /**
     * View.setBackground exists from API 16, which this annotation declares. At most one of the
     * three checks matches pull_type; for the empty starting value none matches, and the
     * backgrounds stay as they are.
     */
    @TargetApi(16)
    public void setdefault() {
        Resources resources = getResources();
        Drawable bg_active = resources.getDrawable(R.drawable.pup_menu_active);//获取图片用此方法
        Drawable bg_usu = resources.getDrawable(R.drawable.pup_nemu);//获取图片用此方法
        if (pull_type.equals("today")) {
            today_pay_log.setBackground(bg_active);
            month_pay_log.setBackground(bg_usu);
            all_pay_log.setBackground(bg_usu);
        }

        if (pull_type.equals("month")) {
            today_pay_log.setBackground(bg_usu);
            month_pay_log.setBackground(bg_active);
            all_pay_log.setBackground(bg_usu);
        }
        if (pull_type.equals("all")) {
            today_pay_log.setBackground(bg_usu);
            month_pay_log.setBackground(bg_usu);
            all_pay_log.setBackground(bg_active);
        }
    }

    /**
     * 按当前类型拉取流水
     */
    public void getData() {
        // The tab is highlighted here on the calling thread before the pull starts. When tabs are
        // tapped quickly, several pulls can be running at once.
        setdefault();
        new Thread(DataRunnable).start();
    }

    Runnable DataRunnable = new Runnable() {
        @Override
        public void run() {
            // 中耗时操作
            int rs = 0;
            // pull_type is copied once, so the type sent to PayLogAction and the type put in the
            // message are the same even if a tab is tapped meanwhile. data_handler compares this
            // copy with pull_type when the message arrives.
            String type = pull_type;
            ArrayList<Paylog> list = PayLogAction.pullList(Config.getUserId(), type);
            // A null list leaves rs at 0, so data_handler ignores the message. An empty list still
            // counts as success and clears the shown rows.
            if(list != null){
                rs = 1;
            }
            // 将处理的结果传回到Handler中
            Message msg = new Message();
            Bundle b = new Bundle();
            b.putInt("value", rs);
            b.putString("type", type);
            msg.setData(b);
            // The list travels in msg.obj, because the Bundle carries only the status and the
            // type.
            msg.obj = list;
            data_handler.sendMessage(msg);
        }

    };

    /**
     * 多线程绘出流水
     */
    Handler data_handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 拿到传回来的数据
            Bundle b = msg.getData();
            int rs = b.getInt("value");
            if (getActivity() == null) {
                return;
            }
            // Nothing is shown when the pull fails or was for another type than the one chosen
            // last: no dialog and no change to the list.
            if (rs > 0 && pull_type.equals(b.getString("type"))) {
                /**
                 * 流水
                 */
              paylogs = (ArrayList<Paylog>) msg.obj;
              RenderData();
            }
        }
    };

    public  void RenderData(){
        // paylogs must not be null here; data_handler calls this method only after storing a list
        // from a pull that returned one.
        int    length = paylogs.size();

        ArrayList<HashMap<String, Object>> loglist = new ArrayList<HashMap<String, Object>>();
        for (int i = 0; i < length; i++) {
            Paylog paylog = paylogs.get(i);
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("paylog_store_name", paylog.store_name);
            map.put("paylog_cash", paylog.pay_cash);
            map.put("paylog_type", paylog.pay_type_name);
            map.put("paylog_time", paylog.pay_time);
            loglist.add(map);
        }
        // The from keys and the to ids pair by position: the first key fills
        // R.id.paylog_store_name, the second fills R.id.paylog_cash, and so on. Each call builds a
        // new adapter that replaces the old one.
        SimpleAdapter simpleAdapter = new SimpleAdapter(getActivity(), loglist, R.layout.item_cash_log_list, new String[]{"paylog_store_name", "paylog_cash", "paylog_type", "paylog_time"}, new int[]{R.id.paylog_store_name, R.id.paylog_cash, R.id.paylog_type, R.id.paylog_time});
        palyloglist.setAdapter(simpleAdapter);


    }

    public void showToday() {
        // pull_type must be set before getData is called, because setdefault and DataRunnable both
        // read it.
        pull_type = "today";
        getData();
    }

    public void showMonth() {
        pull_type = "month";
        getData();
    }

    public void showAll() {
        pull_type = "all";
        getData();
    }
}
