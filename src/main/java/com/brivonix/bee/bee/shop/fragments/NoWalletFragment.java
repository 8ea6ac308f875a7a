/*
 * Lets a user without a wallet apply for a wallet credit line and shows whether an application is
 * pending. onCreateView wires the apply image, and RenderData shows the pending panel based on
 * Config.LoginInfo. A tap opens a confirmation dialog. Confirming shows a progress dialog and
 * starts a thread that calls ApplyPurse.ApplyPurse with the user id. The result is posted to a
 * handler, which closes the progress dialog and shows a success alert (plus the pending panel) or
 * a failure alert.
 */
package com.brivonix.bee.bee.shop.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brivonix.bee.bee.R;
import com.brivonix.bee.bee.action.ApplyPurse;
import com.brivonix.bee.bee.main.Config;

/**
 * Use the {@link NoWalletFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class NoWalletFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Created in do_apply_purseuser and closed by the handler. The handler can rely on it existing
     * because only do_apply_purseuser starts the worker thread.
     */
    private ProgressDialog apply_purseuserProgressDialog;

    private ImageView image_to_apply_cash;
    /**
     * Panel that tells the user an application is pending; shown by RenderData or after a
     * successful submit.
     */
    private View wallet_cash_wait;

    public static NoWalletFragment newInstance(String param1, String param2) {
        NoWalletFragment fragment = new NoWalletFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public NoWalletFragment() {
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
        View view = inflater.inflate(R.layout.fragment_no_wallet, container,
                false);
        image_to_apply_cash = (ImageView) view
                .findViewById(R.id.image_to_apply_cash);
        wallet_cash_wait = view.findViewById(R.id.wallet_cash_wait);

        image_to_apply_cash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                apply_purseuser();
            }
        });
        RenderData();

        return view;
    }

    public void RenderData() {

        // Shown only when examine status is 0 and the purse-user flag is 1. A flag of 0, or any
        // other status, hides it.
        if ((Config.LoginInfo.member_examine_status == 0)
                && Config.LoginInfo.member_is_purseuser == 1) {
            wallet_cash_wait.setVisibility(View.VISIBLE);
        } else {
            wallet_cash_wait.setVisibility(View.GONE);
        }

    }

    /**
     * Asks for confirmation first; only the positive button leads to the network call, and
     * cancelling just closes the dialog.
     */
    public void apply_purseuser() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("您要申请钱包额度吗？");
        builder.setTitle("提示");
        builder.setPositiveButton("确认",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        do_apply_purseuser();
                    }
                });
        builder.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    public void do_apply_purseuser() {
        // A new dialog is created on each submit and replaces the field, so the handler closes the
        // most recent one.
        apply_purseuserProgressDialog = new ProgressDialog(getActivity());
        CharSequence progressing_title = "请等待..";
        CharSequence progressing_logining = "正在提交您的申请...";
        apply_purseuserProgressDialog.setTitle(progressing_title);
        apply_purseuserProgressDialog.setMessage(progressing_logining);
        apply_purseuserProgressDialog.show();

        // Runs the blocking request off the main thread; the handler delivers the result back.
        new Thread(do_apply_purseuser_runnable).start();
    }

    Handler do_apply_purseuser_handler = new Handler() {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Closes the progress dialog before the activity check, so it is cleared even if the
            // fragment has been detached meanwhile.
            apply_purseuserProgressDialog.hide();
            apply_purseuserProgressDialog.dismiss();
            apply_purseuserProgressDialog.cancel();
            // After detach there is no context to build the result alert, so the result is
            // dropped.
            if (getActivity() == null) {
                return;
            }

            int rs = msg.getData().getInt("value");
            // Any value above zero counts as success; zero or a negative value shows the failure
            // alert.
            if (rs > 0) {

                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.alert_suc_title)
                        .setMessage("您的蜜蜂钱包额度申请已提交")
                        .setPositiveButton(R.string.alert_submit_string, null)
                        .show();

                // Shows the pending panel right away without re-reading Config.LoginInfo.
                wallet_cash_wait.setVisibility(View.VISIBLE);
            } else {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.alert_error_title)
                        .setMessage("申请失败")
                        .setPositiveButton(R.string.alert_submit_string, null)
                        .show();

            }
        }
    };

    Runnable do_apply_purseuser_runnable = new Runnable() {
        @Override
        public void run() {
            // Blocking request keyed by the current user id; its result travels to the handler
            // under "value".
            int rs = ApplyPurse.ApplyPurse(Config.getUserId());
            Message msg = new Message();

            Bundle data = new Bundle();
            data.putInt("value", rs);
            msg.setData(data);
            do_apply_purseuser_handler.sendMessage(msg);
        }
    };
}
