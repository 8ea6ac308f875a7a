/*
 * Entry screen for the member cash feature: it loads the user's profile, then either redirects to
 * an introduction screen or activates the top menu. onCreateView injects the views, sets the
 * title, attaches MemberCashTopMenu to the included layout and calls initPage. initPage pulls user
 * info on a background thread behind a progress dialog. handler then decides the next screen from
 * Config.LoginInfo.member_examine_status. The click handlers open the borrowing form, the bill
 * lists or the bank-account activity, and a result code of 20 from that activity reloads the
 * profile.
 */
package com.brivonix.bee.bee.membercash;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivonix.bee.bee.R;
import com.brivonix.bee.bee.action.UserInfo;
import com.brivonix.bee.bee.bank.BankActivity;
import com.brivonix.bee.bee.component.MemberCashTopMenu;
import com.brivonix.bee.bee.main.Config;
import com.brivonix.bee.bee.tools.Progressing;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link MemberCashIndexFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class MemberCashIndexFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    public static final int Fragment_code = 2000;
    private String mParam1;
    private String mParam2;
    Progressing dialog;
    MemberCashTopMenu memberCashTopMenu;
    View inc_member_cash;
    @ViewInject(R.id.member_cash_title) TextView member_cash_title;
    public MemberCashIndexFragment() {
        // Required empty public constructor
    }


    public static MemberCashIndexFragment newInstance(String param1, String param2) {
        MemberCashIndexFragment fragment = new MemberCashIndexFragment();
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

    @OnClick(R.id.set_account)
    public void set_accounttClick(View view){
         setBankInfo();
    }

    @OnClick(R.id.todo_borrow)
    public void todo_borrowClick(View view){
        // Borrowing needs both a bank name and an account on file. If either is empty, the user is
        // sent to BankActivity instead of the form.
        if(!Config.LoginInfo.member_bank.equals("")&&!Config.LoginInfo.member_account.equals("")){
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            MemberCashFragment memberCashFragment = MemberCashFragment.newInstance("","");
            transaction.replace(R.id.main_container, memberCashFragment);
            // Added to the back stack so Back returns here from the form.
            transaction.addToBackStack(null);
            transaction.commit();
        }else{
            setBankInfo();
        }
    }

    /**
     * Both bill buttons open CashBillFragment and differ only in the first argument: 1 here and 2
     * in borrow_bill2Click.
     */
    @OnClick(R.id.borrow_bill)
    public void borrow_billClick(View view){
        FragmentManager fragmentManager = getActivity().getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        CashBillFragment cashBillFragment = CashBillFragment.newInstance(1, "");
        transaction.replace(R.id.main_container, cashBillFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @OnClick(R.id.borrow_bill2)
    public void borrow_bill2Click(View view){
        FragmentManager fragmentManager = getActivity().getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        CashBillFragment cashBillFragment = CashBillFragment.newInstance(2, "");
        transaction.replace(R.id.main_container, cashBillFragment);
        transaction.addToBackStack(null);
        transaction.commit();

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view= inflater.inflate(R.layout.fragment_member_cash_index, container, false);
        ViewUtils.inject(this, view);
        member_cash_title.setText("生活费");
        inc_member_cash=view.findViewById(R.id.inc_member_cash);
        try{
            memberCashTopMenu = MemberCashTopMenu.newInstance();
        }catch (Exception ex){
            ex.printStackTrace();
        }
        // The top menu draws into the included layout, so it needs this view before renderData
        // calls setViewActive.
        memberCashTopMenu.view=inc_member_cash;
        initPage();
        // Sets the hosting window's background to the fankabk colour resource each time this view
        // is created.
        Drawable drawable = getResources().getDrawable(R.color.fankabk);
        getActivity().getWindow().setBackgroundDrawable(drawable);
        return view;
    }

    void setBankInfo(){
        Intent intent=new Intent(getActivity(),BankActivity.class);
        // Request code 1. The reply is handled in onActivityResult, which only looks at the result
        // code.
        startActivityForResult(intent,1);
    }

    public void renderData(){
        memberCashTopMenu.setViewActive(this);
    }

    Handler handler =new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle b = msg.getData();
            int rs = b.getInt("value");
            // Dismissed before the activity check, so the dialog closes even if the fragment has
            // been detached.
            dialog.dismiss();
            if (getActivity() == null) {
                return;
            }
            if(rs>0){
               // Any examine status other than 1 sends the user to CashIntorFragment, which
               // replaces this screen with no back stack entry. Status 1 keeps the user here and
               // activates the top menu.
               if(Config.LoginInfo.member_examine_status!=1){
                   FragmentManager fragmentManager = getFragmentManager();
                   FragmentTransaction transaction = fragmentManager.beginTransaction();
                   CashIntorFragment cashIntorFragment=CashIntorFragment.newInstance("shenghuofei","");
                   transaction.replace(R.id.main_container, cashIntorFragment);
                   transaction.commit();
               }else {
                   renderData();
               }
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
      * The blocking pullUserInfo call runs here, off the main thread, and its integer result
      * travels to handler under the key value.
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

    public void initPage(){
        dialog = new Progressing(getActivity(), "正在获取您的信息...");
        dialog.show();
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling the dialog closes the hosting activity, not just this fragment.
                getActivity().finish();//关闭当前Activity
            }
        });
        new Thread(runnable).start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result code of 20 reruns initPage, so the user info is pulled again and the next
        // screen is decided afresh. Any other result changes nothing here.
        if(resultCode==20){
            initPage();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
