/*
 * Lets the member request a credit-limit amount. The page shows the display name and the current
 * limit_cash, then reads the typed amount. On submit, a background thread parses the amount as a
 * long and calls LimitApply.doApply with the member id. Any exception along the way turns into the
 * result -1. The result reaches a Handler that closes the progress dialog, clears the input on
 * success and shows an alert either way.
 */
package com.brivonix.bee.bee.fragments.myinfo;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brivonix.bee.bee.R;
import com.brivonix.bee.bee.action.LimitApply;
import com.brivonix.bee.bee.main.Config;
import com.brivonix.bee.bee.tools.Progressing;

public class MyLimitFragment extends Fragment {
    // TODO: Rename parameter arguments, choose names that match
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    // TODO: Rename and change types of parameters
    private String mParam1;
    private String mParam2;

    EditText cash_limit_apply;
    Button submit_my_cash;
    Progressing dialog;
    TextView user_truename,my_cash_var;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment MyLimitFragment.
     */
    // TODO: Rename and change types and number of parameters
    public static MyLimitFragment newInstance(String param1, String param2) {
        MyLimitFragment fragment = new MyLimitFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public MyLimitFragment() {
        // Required empty public constructor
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_my_cash, container, false);
        dialog = new Progressing(getActivity(),"正在提交您的申请");
        submit_my_cash = (Button) view.findViewById(R.id.submit_my_cash);
        cash_limit_apply = (EditText) view.findViewById(R.id.cash_limit_apply);

        user_truename = (TextView) view.findViewById(R.id.user_truename);
        my_cash_var = (TextView) view.findViewById(R.id.my_cash_var);

        // Falls back to the username when the real name is the empty string, the same rule
        // MyIndexFragment uses.
        user_truename.setText(Config.LoginInfo.member_truename.equals("")?Config.LoginInfo.member_username:Config.LoginInfo.member_truename );
        // Shown as the raw value from String.valueOf, without the currency formatting used on the
        // home screen.
        my_cash_var.setText(String.valueOf(Config.LoginInfo.limit_cash));

        submit_my_cash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is shown on the UI thread before the worker starts; the handler
                // cancels it whatever the result.
                dialog.show();
                new Thread(runnable).start();
            }
        });
        return view;
    }


    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            int rs = msg.getData().getInt("value");
            dialog.cancel();
            // Stops after cancelling the dialog if the fragment is detached, because the alert
            // needs the Activity as its Context.
            if (getActivity() == null) {
                return;
            }
            // Only a positive result clears the amount field; on failure the typed text stays so
            // it can be corrected.
            if( rs > 0 ){
                cash_limit_apply.setText("");
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.alert_error_title)
                        .setMessage("申请额度成功")
                        .setPositiveButton(R.string.alert_submit_string,null)
                        .show();
            }else {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.alert_error_title)
                        .setMessage("申请额度失败")
                        .setPositiveButton(R.string.alert_submit_string,null)
                        .show();
            }
        }
    };

    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            int member_id = Config.LoginInfo.member_id;
            // -1 is the result if parsing or the request throws; the catch block sets the same
            // value.
            int rs=-1;

            try{
                // Accepts only a plain integer string. "500" parses to 500, while "", "5.5",
                // "1,000" or a value beyond the long range throw NumberFormatException and end up
                // as -1.
                long cash = Long.parseLong(cash_limit_apply.getText().toString()) ;
                rs= LimitApply.doApply(member_id,cash);
            }catch (Exception e){
                rs = -1;
                // Logs the exception at info level under the tag "runnable"; the user only sees
                // the generic failure alert.
                Log.i("runnable",e.toString());
            }
            // The result goes to the handler under the key "value", the same key that
            // handleMessage reads.
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putInt("value",rs);
            msg.setData(data);
            handler.sendMessage(msg);
        }
    };

}
