/*
 * Shows whether the mydetail, mylicpic and s_card_img parts of a wallet application are complete,
 * and lets the user submit once all three are. refresh starts a user-info pull on a background
 * thread, and handler then calls randerData on the main thread. randerData reads flags from
 * Config.LoginInfo to choose which buttons and check marks are visible, and points each button at
 * its editing fragment. A purse user whose member_examine_status is non-zero sees everything as
 * submitted, with no submit button. Submitting runs ApplyPurserunnable off the main thread, and
 * ApplyPurserhandler pops the back stack on success or shows an alert on failure.
 */
package com.brivonix.bee.bee.wallet.info;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivonix.bee.bee.R;
import com.brivonix.bee.bee.action.ApplyPurse;
import com.brivonix.bee.bee.action.UserInfo;
import com.brivonix.bee.bee.main.Config;
import com.brivonix.bee.bee.tools.Progressing;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link InfoIndexFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class InfoIndexFragment extends Fragment {
    // TODO: Rename parameter arguments, choose names that match
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private Button submit_apply_button,mydetail,mydetail_modify,s_card_img,s_card_img_modify,mylicpic,mylicpic_modify;
    /**
     * These are the check marks. In the unsubmitted state each section's mark shows only when its
     * flag is 1, and complete_title_suc shows only when all three flags are 1.
     */
    ImageView mydetail_suc,s_card_img_suc,mylicpic_suc,complete_title_suc;
    TextView complete_title;
    /**
     * The dialog is replaced on every refresh, and handler acts on whichever one the field holds
     * when the reply arrives.
     */
    Progressing dialog;
    // TODO: Rename and change types of parameters
    private String mParam1;
    private String mParam2;
    public InfoIndexFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment InfoIndexFragment.
     */
    // TODO: Rename and change types and number of parameters
    public static InfoIndexFragment newInstance(String param1, String param2) {
        // The arguments are stored with setArguments, so the framework can give them back to
        // onCreate when it re-creates the fragment through the empty constructor.
        InfoIndexFragment fragment = new InfoIndexFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is null when the fragment was built directly with the constructor.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View  view= inflater.inflate(R.layout.fragment_info_index, container, false);

        submit_apply_button=(Button)view.findViewById(R.id.submit_apply_button);
        // The button starts disabled. Only randerData enables it, and only when base_complete,
        // lic_img_complete and stu_img_complete are all 1.
        submit_apply_button.setEnabled(false);

        complete_title_suc=(ImageView)view.findViewById(R.id.complete_title_suc);
        complete_title=(TextView)view.findViewById(R.id.complete_title);

        mylicpic=(Button)view.findViewById(R.id.mylicpic);      //补充营业执照
        s_card_img=(Button)view.findViewById(R.id.s_card_img);    //补充学生证
        mydetail_modify=(Button)view.findViewById(R.id.mydetail_modify);   //修改资料
        mydetail_suc=(ImageView)view.findViewById(R.id.mydetail_suc);      //完善资料提示
        mydetail=(Button)view.findViewById(R.id.mydetail);
        s_card_img_modify=(Button)view.findViewById(R.id.s_card_img_modify);
        mylicpic_modify=(Button)view.findViewById(R.id.mylicpic_modify);
        mylicpic_suc=(ImageView)view.findViewById(R.id.mylicpic_suc);
        s_card_img_suc=(ImageView)view.findViewById(R.id.s_card_img_suc);
        // This runs from onCreateView, so user info is pulled again whenever the view is
        // re-created, for example on returning by back from the edit fragments this screen opens.
        refresh();



        return view;
    }
    public void refresh(){
        dialog = new Progressing(getActivity(), "正在拉取用户信息...");
        new Thread(runnable).start();
    }
    /**
     * 更新数据
     */
    public void randerData(){
        Log.i("base_complete", String.valueOf(Config.LoginInfo.base_complete));

        // This is the submitted state: member_is_purseuser of 1 with any non-zero
        // member_examine_status hides every edit button and the submit button and shows all the
        // check marks. With member_examine_status 0 the else branch runs, even for a purse user.
        if (Config.LoginInfo.member_is_purseuser == 1 && Config.LoginInfo.member_examine_status != 0) {
            complete_title.setText("已经提交审核");
            mydetail_modify.setVisibility(View.GONE);
            mydetail_suc.setVisibility(View.VISIBLE);
            mydetail.setVisibility(View.GONE);
            mylicpic_modify.setVisibility(View.GONE);
            mylicpic_suc.setVisibility(View.VISIBLE);
            mylicpic.setVisibility(View.GONE);

            s_card_img_modify.setVisibility(View.GONE);
            s_card_img_suc.setVisibility(View.VISIBLE);
            s_card_img.setVisibility(View.GONE);
            submit_apply_button.setEnabled(false);
            submit_apply_button.setVisibility(View.GONE);
            complete_title_suc.setVisibility(View.VISIBLE);

        } else {
            // The button is disabled first and is re-enabled only by the all-complete check below.
            // For example, flags 1, 1 and 0 leave it disabled and complete_title_suc hidden.
            submit_apply_button.setEnabled(false);
            complete_title_suc.setVisibility(View.GONE);


            if (Config.LoginInfo.base_complete == 1 && Config.LoginInfo.lic_img_complete == 1 &&  Config.LoginInfo.stu_img_complete == 1) {
                // All three flags at 1 is the only case in which this branch sets complete_title
                // and allows submission.
                complete_title.setText("资料已经完善");
                submit_apply_button.setEnabled(true);
                complete_title_suc.setVisibility(View.VISIBLE);
                // A new listener replaces the earlier one on every refresh; a tap disables the
                // button until the reply is handled, so repeated taps send one application.
                submit_apply_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //提交钱包申请
                        submit_apply_button.setEnabled(false);
                        new Thread(ApplyPurserunnable).start();
                    }
                });
            }

            // Each of the three sections follows its own flag. At 1 the modify button and the
            // check mark show and the plain button hides; otherwise it is the reverse. Both
            // buttons in a section open the same fragment.
            if (Config.LoginInfo.base_complete  == 1 ) {
                mydetail_modify.setVisibility(View.VISIBLE);
                mydetail_suc.setVisibility(View.VISIBLE);
                mydetail.setVisibility(View.GONE);

                // Puts InfodetailFragment in main_container on the back stack, so back returns
                // here, where onCreateView pulls user info again and redraws the sections.
                mydetail_modify.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentManager fragmentManager = getFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        InfodetailFragment infodetailFragment  = InfodetailFragment.newInstance("", "");
                        transaction.replace(R.id.main_container, infodetailFragment );
                        transaction.addToBackStack(null);
                        transaction.commit();
                    }
                });
            } else {
                mydetail_modify.setVisibility(View.GONE);
                mydetail_suc.setVisibility(View.GONE);
                mydetail.setVisibility(View.VISIBLE);
                mydetail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentManager fragmentManager = getFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        InfodetailFragment infodetailFragment  = InfodetailFragment.newInstance("", "");
                        transaction.replace(R.id.main_container, infodetailFragment );
                        transaction.addToBackStack(null);
                        transaction.commit();
                    }
                });
            }


            // Same pattern as the base_complete section, but driven by lic_img_complete and
            // opening LicPicFragment.
            if (Config.LoginInfo.lic_img_complete == 1) {
                mylicpic_modify.setVisibility(View.VISIBLE);
                mylicpic_suc.setVisibility(View.VISIBLE);
                mylicpic.setVisibility(View.GONE);

                mylicpic_modify.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentManager fragmentManager = getFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        LicPicFragment licPicFragment  = LicPicFragment.newInstance("", "");
                        transaction.replace(R.id.main_container, licPicFragment );
                        transaction.addToBackStack(null);
                        transaction.commit();
                    }
                });
            } else {
                mylicpic_modify.setVisibility(View.GONE);
                mylicpic_suc.setVisibility(View.GONE);
                mylicpic.setVisibility(View.VISIBLE);
                mylicpic.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentManager fragmentManager = getFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        LicPicFragment licPicFragment  = LicPicFragment.newInstance("", "");
                        transaction.replace(R.id.main_container, licPicFragment );
                        transaction.addToBackStack(null);
                        transaction.commit();
                    }
                });
            }


            // Same pattern again, driven by stu_img_complete and opening ScardimgFragment.
            if (Config.LoginInfo.stu_img_complete == 1) {
                s_card_img_modify.setVisibility(View.VISIBLE);
                s_card_img_suc.setVisibility(View.VISIBLE);
                s_card_img.setVisibility(View.GONE);
                s_card_img_modify.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentManager fragmentManager = getFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        ScardimgFragment scardimgFragment  = ScardimgFragment.newInstance("", "");
                        transaction.replace(R.id.main_container, scardimgFragment );
                        transaction.addToBackStack(null);
                        transaction.commit();
                    }
                });
            } else {
                s_card_img_modify.setVisibility(View.GONE);
                s_card_img_suc.setVisibility(View.GONE);
                s_card_img.setVisibility(View.VISIBLE);
                s_card_img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentManager fragmentManager = getFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        ScardimgFragment scardimgFragment  = ScardimgFragment.newInstance("", "");
                        transaction.replace(R.id.main_container, scardimgFragment );
                        transaction.addToBackStack(null);
                        transaction.commit();
                    }
                });
            }
        }
    }


    /**
     * 拉取用户信息处理
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 拿到传回来的数据
            Bundle b = msg.getData();
            int rs = b.getInt("value");
            // These dialog calls come before the activity check, so they run even after the
            // fragment has been detached.
            dialog.hide();
            dialog.dismiss();
            dialog.cancel();
            // The fragment may have been detached during the pull; returning keeps randerData and
            // the AlertDialog from running without an activity.
            if (getActivity() == null) {
                return;
            }
            // A positive result redraws the screen from Config.LoginInfo. Otherwise an alert
            // shows, and the views keep the state from the last randerData or from the layout.
            if (rs > 0) {
                randerData();
            } else {
                new AlertDialog.Builder(getActivity()).setTitle(R.string.alert_error_title).setMessage("获取用户信息失败").setPositiveButton(R.string.alert_submit_string, null).show();
            }
        }
        ;
    };
    /**
     * 拉取用户信息线程
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // 中耗时操作
            int rs = UserInfo.pullUserInfo(Config.getUserId(),getActivity());
            // 将处理的结果传回到Handler中
            Message msg = new Message();
            Bundle b = new Bundle();
            b.putInt("value", rs);
            msg.setData(b);
            // The result travels under the key value, the same key that handler reads.
            handler.sendMessage(msg);
        }
    };


    /**
     * 提交申请
     */
    Handler ApplyPurserhandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 拿到传回来的数据
            Bundle b = msg.getData();
            int rs = b.getInt("value");
            // The button is re-enabled before the activity check and for both outcomes, so after a
            // failure alert the user can submit again.
            submit_apply_button.setEnabled(true);
            if (getActivity() == null) {
                return;
            }
            // On success the back stack is popped, which leaves this screen for the one below it.
            if (rs > 0) {

                // Any exception from popBackStack is only printed and the screen stays as it is.
                try {
                    getFragmentManager().popBackStack();
                }catch (Exception e){
               e.printStackTrace();
                }

            } else {
                // The alert asks the user to submit again; the button was already re-enabled
                // above.
                new AlertDialog.Builder(getActivity()).setTitle(R.string.alert_error_title).setMessage("提交申请失败，请重提交").setPositiveButton(R.string.alert_submit_string, null).show();
            }

        }

        ;
    };
    /**
     * 提交申请
     */
    Runnable ApplyPurserunnable = new Runnable() {
        @Override
        public void run() {
            // 中耗时操作
            int rs = ApplyPurse.ApplyPurse(Config.getUserId());
            // 将处理的结果传回到Handler中
            Message msg = new Message();
            Bundle b = new Bundle();
            b.putInt("value", rs);
            msg.setData(b);
            ApplyPurserhandler.sendMessage(msg);
        }
    };


}
