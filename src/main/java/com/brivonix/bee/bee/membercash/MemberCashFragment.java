/*
 * Lets the logged-in user apply to borrow against their preset limit, choosing one of two
 * repayment methods. onCreateView binds the views, wires the radio group to PayMethod and the
 * submit button to doBorrowing, then calls initPage. initPage refreshes the user's profile on a
 * background thread behind a progress dialog. When that finishes, handler calls renderData, which
 * shows the limit from Config.LoginInfo and enables submission only if the account is not locked.
 * Submitting posts the application on another thread, and Handler_apply_cash then either swaps in
 * the success screen or shows the server's message.
 */
package com.brivonix.bee.bee.membercash;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.brivonix.bee.bee.R;
import com.brivonix.bee.bee.action.UserInfo;
import com.brivonix.bee.bee.api.HttpUtil;
import com.brivonix.bee.bee.main.Config;
import com.brivonix.bee.bee.tools.Progressing;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

public class MemberCashFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    public static final int Fragment_code = 2001;
    private String mParam1;
    private String mParam2;
    Progressing dialog;
    private TextView member_cash_limit_show;
    private TextView borrowing_cash;
    RadioButton month_pay;
    RadioButton all_pay;
    RadioGroup borrowing_pay_method;
    /**
     * Repayment method sent as pay_methd: 1 for all_pay, 2 for month_pay. It starts at 1 and only
     * changes when the radio group reports a check.
     */
    public int PayMethod=1;
    Button submit_borrowing;

    /**
     * Handles the application result on the thread that created the fragment.
     */
    Handler Handler_apply_cash = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle b = msg.getData();
            int rs = b.getInt("rs");
            String info=b.getString("info");
            // The button is re-enabled before the activity check, so a failed or abandoned request
            // leaves it usable for a retry.
            submit_borrowing.setEnabled(true);
            if (getActivity() == null) {
                return;
            }

            // A positive rs means the application was accepted. The success fragment replaces this
            // one without a back stack entry, so Back does not return to the form.
            if(rs>0) {
                FragmentManager fragmentManager = getActivity().getFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                BorrowingSucFragment borrowingSucFragment = BorrowingSucFragment.newInstance("","");
                transaction.replace(R.id.main_container, borrowingSucFragment);
                transaction.commit();
            }else{
                // On failure the info text is shown as is. It is either the server's own message
                // or the fixed error text set when the request or parse failed.
                Toast.makeText(getActivity(), info, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Posts the member id and pay method to the apply endpoint and reads rs and info from the JSON
     * reply. rs stays 0 on any error, which the handler treats as failure.
     */
    Runnable Runnable_apply_cash=new Runnable() {
        @Override
        public void run() {
            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("member_id", String.valueOf(Config.getUserId()));
            parameters.put("pay_methd", String.valueOf(PayMethod));
            int rsint=0;
            String info = "";
            try {
                String path= "http://api.example:8888/index.php/clientapi/borrowing/apply";
                Log.i("borrowing Exception:", path);
                String result_string = HttpUtil.getResponseStr("http://api.example:8888/index.php/clientapi/borrowing/apply", parameters);
                Log.i("borrowing Exception:", result_string);
                JSONTokener jsonParser = new JSONTokener(result_string);
                // The inner catch covers a reply that isn't a JSON object and the outer one a
                // failed request. Both leave rsint at 0 and put the same error text into info.
                try {
                    JSONObject reply = (JSONObject) jsonParser.nextValue();
                    rsint = reply.optInt("rs",0);
                    info = reply.optString("info","");

                }catch (Exception ex){
                    ex.printStackTrace();
                    info="未知错误";
                }
            }catch (Exception ex){
                info="未知错误";
                ex.printStackTrace();
            }
            Message msg = new Message();
            Bundle b = new Bundle();
            b.putInt("rs", rsint);
            b.putString("info", info);
            msg.setData(b);
            Handler_apply_cash.sendMessage(msg);
        }
    };

    /**
     * Receives the result of pullUserInfo. The progress dialog is dismissed first, so it closes
     * even when the activity is gone.
     */
    Handler handler =new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle b = msg.getData();
            int rs = b.getInt("value");
            dialog.dismiss();
            if (getActivity() == null) {
                return;
            }
            // renderData reads Config.LoginInfo only after a positive result. Otherwise an error
            // dialog is shown and the limit text is never filled in.
            if(rs>0){
                renderData();
            }else{
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.alert_error_title)
                        .setMessage("获取用户信息失败")
                        .setPositiveButton(R.string.alert_submit_string, null)
                        .show();
            }
        }
    };

    /**
     * Runs the blocking pullUserInfo call off the main thread and forwards its integer result to
     * handler under the key value.
     */
    Runnable runnable =new Runnable() {
        @Override
        public void run() {
            int rs = UserInfo.pullUserInfo(Config.userid,getActivity());
            Message msg = new Message();
            Bundle b = new Bundle();
            b.putInt("value", rs);
            msg.setData(b);
            handler.sendMessage(msg);

        }
    };


    public static MemberCashFragment newInstance(String param1, String param2) {
        MemberCashFragment fragment = new MemberCashFragment();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_member_cash, container, false);
        member_cash_limit_show=(TextView)view.findViewById(R.id.member_cash_limit_show);
        borrowing_cash=(TextView)view.findViewById(R.id.borrowing_cash);
        month_pay=(RadioButton)view.findViewById(R.id.month_pay);
        all_pay=(RadioButton)view.findViewById(R.id.all_pay);
        borrowing_pay_method=(RadioGroup)view.findViewById(R.id.borrowing_pay_method);
        submit_borrowing=(Button)view.findViewById(R.id.submit_borrowing);

        borrowing_pay_method.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Two separate checks leave PayMethod unchanged if some other id is reported.
                if(checkedId==all_pay.getId()){PayMethod=1;}
                if(checkedId==month_pay.getId()){PayMethod=2;}
            }
        });

        submit_borrowing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doBorrowing();
            }
        });
        initPage();
        return view;
    }

    public void initPage(){
        // Cancelling the progress dialog, for example with Back, finishes the whole hosting
        // activity rather than just this fragment.
        dialog = new Progressing(getActivity(), "正在拉取用户信息...");
        dialog.show();
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                getActivity().finish();//关闭当前Activity
            }
        });
        new Thread(runnable).start();
    }

    public void renderData(){
        String cash_limit_str;
        // A lock flag of exactly 1 disables submission and replaces the limit with an unavailable
        // message. Any other value enables the button and shows the limit; a cash_limit of 3000
        // gives a line ending in 3000元.
        if(Config.LoginInfo.cash_limit_islock == 1)
        {
            cash_limit_str = "您的预借金额账户目前不可用";
            submit_borrowing.setEnabled(false);
        }
        else {
            submit_borrowing.setEnabled(true);
            cash_limit_str = "您的预借额度：" + Config.LoginInfo.cash_limit + "元";
        }
        member_cash_limit_show.setText(cash_limit_str);
    }

    public void doBorrowing(){
        // Disabling first stops repeated taps from starting several applications at once.
        // Handler_apply_cash turns the button back on.
        submit_borrowing.setEnabled(false);
        new Thread(Runnable_apply_cash).start();
    }
}
