package com.brivonix.bee.bee.fragments.repayment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivonix.bee.bee.R;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link com.brivonix.bee.bee.fragments.repayment.RepaymentIntroduce#newInstance} factory method to
 * create an instance of this fragment.
 */
public class RepaymentIntroduce extends Fragment {
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment RepaymentIntroduce.
     */
    public static RepaymentIntroduce newInstance(String param1, String param2) {
        RepaymentIntroduce fragment = new RepaymentIntroduce();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
    public RepaymentIntroduce() {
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
        String introtext = "    1.用户可点击客户端首页“还款”进行还款操作。\n"
                +"    2.账单日为每月1日，账期为上个月1日—上个月最后一天。\n"
                +"    3.还款日为每月15日（24:00之前）。\n"
                +"    4.用户应在约定的每月15日前将每月应付款足额支付。\n"
                +"    5.用户使用蜜蜂钱包申请饭卡，可享受最长45天免息服务。在此承诺，45天免息期间不再收取其他任何费用。”\n"
                +"    6.用户如在约定时间内未足额支付应还款额，将视为逾期付款。逾期将按照2%的月利率计算违约金。\n"
                +"    7.用户如在约定时间内未足额支付应还款额，剩余款项可申请每月最低还款额支付，最低还款额支付将按照2%的月利率计算服务费。\n";
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_repayment_intro, container, false);
        TextView intro_text = (TextView) view.findViewById(R.id.intro_text);
        intro_text.setText(introtext);
        return view;
    }

}
