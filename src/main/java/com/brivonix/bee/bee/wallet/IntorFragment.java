/*
 * Entry screen for the wallet. onCreateView builds a progress dialog and starts a worker that
 * refreshes the signed-in user's info through UserInfo.pullUserInfo. The result code goes to the
 * handler on the main thread, which closes the dialog and then either updates the screen from
 * Config.LoginInfo or shows an error alert. The apply image button and the modify button both lead
 * to the same info form, opened in the main container with back-stack support.
 */
package com.brivonix.bee.bee.wallet;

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

public class IntorFragment extends Fragment {
    public static final int Fragment_code = 200;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    @ViewInject(R.id.notice_text)
    TextView notice_text;
    @ViewInject(R.id.toapplymsg)
    ImageButton toapplymsg;
    @ViewInject(R.id.modify_button)
    Button modify_button;

    private String mParam1;
    private String mParam2;

    /**
     * Created in onCreateView and closed by the handler; cancelling it finishes the whole
     * activity.
     */
    Progressing dialog;


    public IntorFragment() {
        // Required empty public constructor
    }

    public static IntorFragment newInstance(String param1, String param2) {
        IntorFragment fragment = new IntorFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The dialog is closed first, even when the fragment has since detached.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            int rs = bundle.getInt("value");
            dialog.hide();
            dialog.dismiss();
            if (getActivity() == null) {
                return;
            }
            // A positive code counts as success; zero or a negative code brings up the error alert
            // instead.
            if (rs > 0) {
                randerData();
                if(Config.LoginInfo.member_examine_status == 1){
                }
            } else {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.alert_error_title)
                        .setMessage("获取用户信息失败")
                        .setPositiveButton(R.string.alert_submit_string, null)
                        .show();
            }
        }
    };
    /**
     * Calls pullUserInfo off the main thread and hands its int result to the handler under the key
     * value.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            int rs = UserInfo.pullUserInfo(Config.getUserId(), getActivity());
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("value", rs);
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @OnClick(R.id.modify_button)
    public void modify_buttonClick(View v){
        toModify();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wallet_intor, container, false);
        ViewUtils.inject(this, view);


        dialog = new Progressing(getActivity(), "正在刷新用户信息...");
        // Overrides the constructor's non-cancelable setting, so back can cancel the dialog and
        // the listener below then ends the activity.
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                getActivity().finish();
            }
        });
        new Thread(runnable).start();
        return view;
    }


    /**
     * Users with member_is_purseuser 0 get the apply button. Others see the notice: status 1
     * replaces its text, status 0 also reveals the modify button, and any other status shows the
     * notice with its layout text.
     */
    public void randerData() {
        if (Config.LoginInfo.member_is_purseuser == 0) {
            toapplymsg.setVisibility(View.VISIBLE);
            toapplymsg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toModify();
                }
            });
        } else {
            if(Config.LoginInfo.member_examine_status == 1){
                notice_text.setText("您的申请已经通过");
            }
            if(Config.LoginInfo.member_examine_status == 0){
                modify_button.setVisibility(View.VISIBLE);
            }
            notice_text.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces the main container with a fresh info form and pushes the change onto the back
     * stack, so back returns to this screen.
     */
    void toModify() {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        InfoIndexFragment infoIndexFragment = InfoIndexFragment.newInstance("", "");
        transaction.replace(R.id.main_container, infoIndexFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }
}
