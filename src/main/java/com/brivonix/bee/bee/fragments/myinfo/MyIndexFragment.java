/*
 * Account home screen. It shows the member's display name, a money total and red-packet balances,
 * all read from Config.LoginInfo. Its buttons swap the edit-profile, credit-limit or
 * change-password fragment into R.id.main_container and add the change to the back stack, and
 * another button logs out through Exit.doexit. The limit button is hidden although its handler is
 * wired. onCreateView finds the buttons and top_text_red_cash first; then onViewCreated calls
 * initPage, which fills in the text and depends on that field already being set.
 */
package com.brivonix.bee.bee.fragments.myinfo;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.brivonix.bee.bee.R;
import com.brivonix.bee.bee.api.Exit;
import com.brivonix.bee.bee.main.Config;

import java.text.DecimalFormat;

public class MyIndexFragment extends Fragment {
    /**
     * Groups thousands, keeps at least one integer digit and always two decimals, with the prefix.
     * For example, 1234.5 becomes "¥ 1,234.50" and 0 becomes "¥ 0.00". DecimalFormat rounds
     * half-even by default.
     */
    DecimalFormat formatter = new DecimalFormat("¥ ###,##0.00");
    // TODO: Rename parameter arguments, choose names that match
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    // TODO: Rename and change types of parameters
    private String mParam1;
    private String mParam2;
    Button modify_my_info,show_my_cash,exit_login,modify_my_pwd;
    private TextView top_text_red_cash;
    private TextView click_to_apply_user;
    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment MyIndexFragment.
     */
    // TODO: Rename and change types and number of parameters
    public static MyIndexFragment newInstance(String param1, String param2) {
        MyIndexFragment fragment = new MyIndexFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public MyIndexFragment() {
        // Required empty public constructor
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getView() already returns the inflated view at this point, which initPage needs for its
        // findViewById calls.
        this.initPage();

    }

    /**
     * Reads the view through getView(), so it must only be called while the fragment's view
     * exists.
     */
    public void initPage(){
        View view = getView();
        TextView feedback_phone = (TextView) view.findViewById(R.id.feedback_phone);

        feedback_phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_CALL places the call directly instead of opening the dialer, and Android
                // requires the CALL_PHONE permission for it.
                Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse("tel://01000000000"));
                startActivity(intent);
            }
        });

        TextView user_truename = (TextView) view.findViewById(R.id.user_truename);
        // Unlike the other TextViews here, this one is a field found in onCreateView. Both amounts
        // use the same currency format.
        top_text_red_cash.setText("您的红包余额:"+formatter.format(Config.LoginInfo.red_cash)+" 线下可用红包："+formatter.format(Config.LoginInfo.offline_red));
        // Shows the username when the real name is the empty string.
        user_truename.setText(Config.LoginInfo.member_truename.equals("")?Config.LoginInfo.member_username:Config.LoginInfo.member_truename);

        TextView my_money  = (TextView) view.findViewById(R.id.my_money);
        // Shows the sum of the two amounts as one figure. For example, 1000 and 250 display as "¥
        // 1,250.00".
        my_money.setText(formatter.format(Config.LoginInfo.limit_cash + Config.LoginInfo.cash_member_cash));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    public void apply_purseuser(){

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_my_index, container, false);
        modify_my_info = (Button) view.findViewById(R.id.modify_my_info);
        show_my_cash = (Button) view.findViewById(R.id.show_my_cash);
        modify_my_pwd = (Button) view.findViewById(R.id.modify_my_pwd);
        top_text_red_cash = (TextView) view.findViewById(R.id.top_text_red_cash);

        // GONE hides the button and takes it out of the layout, so the listener set below cannot
        // be triggered by a tap while it stays hidden.
        show_my_cash.setVisibility(View.GONE);


        exit_login = (Button) view.findViewById(R.id.exit_login);
        exit_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击了退出登陆
                Exit.doexit(getActivity());
            }
        });

        modify_my_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // replace swaps out this fragment, and addToBackStack(null) lets the back button
                // bring it back. Each click builds a new instance with empty arguments.
                FragmentManager fragmentManager = getActivity().getFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                ModifyMyinfoFragment modifyMyinfoFragment = ModifyMyinfoFragment.newInstance("","");
                transaction.replace(R.id.main_container,modifyMyinfoFragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        show_my_cash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FragmentManager fragmentManager = getActivity().getFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                MyLimitFragment myLimitFragment = MyLimitFragment.newInstance("","");
                transaction.replace(R.id.main_container,myLimitFragment);
                transaction.addToBackStack(null);
                transaction.commit();

            }
        });

        modify_my_pwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = getActivity().getFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                ModifyPassWordFragment modifyPassWordFragment = ModifyPassWordFragment.newInstance("","");
                transaction.replace(R.id.main_container,modifyPassWordFragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });
        return view;
    }

}
