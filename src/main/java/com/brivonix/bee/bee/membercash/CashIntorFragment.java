/*
 * Refreshes the logged-in member's profile while a cancellable progress dialog is shown, then
 * shows the member's application state. onCreateView shows the dialog and starts runnable, which
 * calls UserInfo.pullUserInfo off the main thread and passes its result to handler. On a positive
 * result, handler calls randerData, which reads flags from Config.LoginInfo. Depending on them it
 * shows an apply button, or a notice and possibly a modify button. On any other result it shows an
 * error alert. The apply button and the modify button both replace main_container with
 * InfoIndexFragment and record the change on the back stack.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brivonix.bee.bee.R;
import com.brivonix.bee.bee.action.UserInfo;
import com.brivonix.bee.bee.main.Config;
import com.brivonix.bee.bee.tools.Progressing;
import com.brivonix.bee.bee.wallet.info.InfoIndexFragment;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link CashIntorFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class CashIntorFragment extends Fragment {
    public static final int Fragment_code = 200;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    TextView notice_text;

    private String mParam1;
    private String mParam2;
    @ViewInject(R.id.modify_button)
    Button modify_button;
    ImageButton toapplymsg;
    /**
     * Created and shown in onCreateView and dismissed by handler when the profile fetch returns.
     */
    Progressing dialog;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment CashIntorFragment.
     */
    public static CashIntorFragment newInstance(String param1, String param2) {
        CashIntorFragment fragment = new CashIntorFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public CashIntorFragment() {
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_wallet_info2, container, false);
        ViewUtils.inject(this, view);
        toapplymsg = (ImageButton) view.findViewById(R.id.toapplymsg);
        notice_text = (TextView) view.findViewById(R.id.notice_text);


        dialog = new Progressing(getActivity(), "正在刷新用户信息...");
        dialog.show();
        // Cancelling the dialog finishes the whole host activity, not just this fragment.
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                getActivity().finish();

            }
        });

        // Started after the dialog is shown, so the dialog covers the whole fetch.
        new Thread(runnable).start();

        return view;
    }

    @OnClick(R.id.modify_button)
    public void modify_buttonClick(View v) {
        this.toModify();
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            // The value returned by pullUserInfo; anything above 0 counts as success.
            int rs = data.getInt("value");
            dialog.hide();
            dialog.dismiss();

            if (rs > 0) {
                randerData();
                if (Config.LoginInfo.member_examine_status != 1) {

                }
            } else {
                new AlertDialog.Builder(CashIntorFragment.this.getActivity()).setTitle(R.string.alert_error_title).setMessage("获取用户信息失败").setPositiveButton(R.string.alert_submit_string, null).show();
            }


        }
    };
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // getActivity is read on the worker thread and passed to pullUserInfo.
            int rs = UserInfo.pullUserInfo(Config.getUserId(), CashIntorFragment.this.getActivity());
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putInt("value", rs);
            msg.setData(data);
            handler.sendMessage(msg);
        }
    };

    /**
     * Uses this fragment's own manager, while the apply button's listener uses the activity's;
     * both swap main_container for InfoIndexFragment with a back-stack entry.
     */
    void toModify() {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        Fragment mFrag = InfoIndexFragment.newInstance("", "");

        transaction.replace(R.id.main_container, mFrag);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    public void randerData() {
        // When member_is_purseuser is 0, only the apply button is made visible. For any other
        // value the notice is shown; its text is set only for examine status 1, and the modify
        // button appears only for status 0.
        if (Config.LoginInfo.member_is_purseuser == 0) {
            toapplymsg.setVisibility(View.VISIBLE);
            toapplymsg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentManager fragmentManager = getActivity().getFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();

                    Fragment mFrag = InfoIndexFragment.newInstance("", "");

                    transaction.replace(R.id.main_container, mFrag);
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            });
        } else {
            if (Config.LoginInfo.member_examine_status == 1) {
                notice_text.setText("您的申请已经通过");
            }
            if (Config.LoginInfo.member_examine_status == 0) {
                modify_button.setVisibility(View.VISIBLE);
            }
            notice_text.setVisibility(View.VISIBLE);
        }


    }
}
