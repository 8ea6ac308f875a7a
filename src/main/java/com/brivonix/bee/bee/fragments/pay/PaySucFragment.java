/*
 * Shows the page that confirms a payment went through. It writes the amount held in the static
 * PayActivity.trade_cash into a text view, and the finish button closes the hosting activity.
 */
package com.brivonix.bee.bee.fragments.pay;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.brivonix.bee.bee.R;
import com.brivonix.bee.bee.main.PayActivity;

/**
 * 支付成功页面，显示本次支付金额（PayActivity.trade_cash，由支付成功的处理写入）
 */
public class PaySucFragment extends Fragment {
    private TextView pay_suc_cash;
    private Button pay_suc_finish;

    public PaySucFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pay_suc, container, false);
        pay_suc_cash = (TextView) view.findViewById(R.id.pay_suc_cash);
        // The amount is read once, when the view is built, so trade_cash must be set before this
        // fragment is shown; a later change does not update the text.
        pay_suc_cash.setText("支付金额：" + PayActivity.trade_cash + "元");
        pay_suc_finish = (Button) view.findViewById(R.id.pay_suc_finish);
        pay_suc_finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing the activity, rather than popping the fragment, ends the whole payment
                // screen.
                getActivity().finish();
            }
        });
        return view;
    }
}
