/*
 * Takes a payment amount typed by the user and runs the trade step on a worker thread behind a
 * progress dialog. On a click the dialog is shown and runnable is started; it parses the amount
 * into tradecash and posts a result code to handler. handler closes the dialog. On a positive code
 * it stores the amount in PayActivity.trade_cash and sends trade_suc; otherwise it sends
 * trade_fail and shows an alert chosen by the code. onAttach makes sure the host implements
 * OnFragmentInteractionListener.
 */
package com.brivonix.bee.bee.fragments.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.brivonix.bee.bee.R;
import com.brivonix.bee.bee.action.PayInfo;
import com.brivonix.bee.bee.main.PayActivity;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link InputFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link InputFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class InputFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    private Button  submit_cash_button;
    private EditText trade_cash_var;
    private PayInfo payInfo;
    /**
     * Last parsed amount. It keeps its previous value, at first 0, when the input cannot be
     * parsed.
     */
    private float tradecash = 0f;

    ProgressDialog dialog;

    public static InputFragment newInstance(String param1, String param2) {
        InputFragment fragment = new InputFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public InputFragment() {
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
        // Reads the payment details that PayActivity holds statically at the time the view is
        // built.
        payInfo = PayActivity.payInfo;

        dialog = new ProgressDialog(getActivity());
        CharSequence title   = getText(R.string.progressing_title);
        CharSequence message = getText(R.string.progressing_trade);
        dialog.setTitle(title);
        dialog.setMessage(message);
        // The user cannot dismiss the dialog; only handler's cancel call closes it once a result
        // arrives.
        dialog.setCancelable(false);


        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_pay_input, container, false);
        trade_cash_var = (EditText)view.findViewById(R.id.trade_cash_var);
        submit_cash_button = (Button)view.findViewById(R.id.submit_cash_button);
          submit_cash_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    dialog.show();
                    // Each click starts a new thread running the same runnable. Exceptions from
                    // showing the dialog or starting the thread are caught and ignored.
                    new Thread(runnable).start();
                }catch (Exception e)
                {
                }
            }
        });

        return view;
    }


    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int rs = msg.getData().getInt("value");
            dialog.cancel();
            // Only a code above 0 counts as success; 0 and every negative code take the failure
            // path.
            if(rs>0)
            {
                PayActivity.trade_cash = tradecash;
                onButtonPressed("trade_suc");
            }
            else
            {
                // The listener learns of the failure before the alert appears. Codes without a
                // case, such as 0, get the generic failure message.
                onButtonPressed("trade_fail");
                switch (rs){
                    case -10:
                        showAlert("支付失败:请先登录");
                        break;
                    case  4:
                        showAlert("交易未成功");
                        break;
                    case  -3:
                        showAlert("支付失败：请确认商家信息");
                        break;
                    case  -35:
                        showAlert("支付失败：您的余额不足");
                        break;
                    case -10000:
                        showAlert("您的账户已锁定，请联系官方");
                        break;
                    case -10001:
                        showAlert("商家账户已锁定，请联系官方");
                        break;
                    default:
                        showAlert("支付失败");
                        break;
                }
            }
        }
    };
    Runnable runnable =new Runnable() {
        @Override
        public void run() {

            try {
                // For the text 12.5, tradecash becomes 12.5f. Empty or non-numeric text throws
                // NumberFormatException, which is logged and leaves tradecash unchanged.
                tradecash = Float.parseFloat( trade_cash_var.getText().toString());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            int rs = 0; // 始终按失败处理
            // The code travels under the key value, which handler reads back. sendMessage queues
            // it on the looper handler was created on, so the dialog and alerts are touched there
            // and not on this worker.
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putInt("value", rs);
            msg.setData(data);
            handler.sendMessage(msg);
        }
    };

    
    /**
     * Forwards the outcome string to the attached activity; after onDetach clears mListener the
     * call does nothing.
     */
    public void onButtonPressed(String uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time when the host activity does not implement the listener,
            // rethrowing with a message that names the activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
    /**
     * Shows a modal error dialog whose single confirm button just closes it. It needs an attached
     * activity, since getActivity supplies the context.
     */
    public void showAlert(String msg) {
        new AlertDialog.Builder(getActivity()).
                setTitle(R.string.alert_error_title)
                .setMessage(msg)
                .setPositiveButton(R.string.alert_submit_string, null)
                .show();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(String uri);
    }

    private OnFragmentInteractionListener mListener;

}
