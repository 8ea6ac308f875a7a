/*
 * Shows the logged-in member's profile twice: as a read-only label/value list and as an editable
 * form, both filled from the shared Config.LoginInfo. Tapping submit shows a progress dialog and
 * starts a background thread that copies the form into a UserInfo and calls UserModify.doMoify.
 * The integer result travels back in a Message to the Handler, which closes the dialog and shows a
 * success or failure alert. On success the list is rebuilt from whatever Config.LoginInfo holds at
 * that moment. onCreateView must run before any submit, because it creates the dialog and finds
 * the EditText fields that the Runnable reads.
 */
package com.brivonix.bee.bee.fragments.myinfo;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import com.brivonix.bee.bee.R;
import com.brivonix.bee.bee.action.UserInfo;
import com.brivonix.bee.bee.action.UserModify;
import com.brivonix.bee.bee.main.Config;
import com.brivonix.bee.bee.tools.Progressing;

import java.util.ArrayList;
import java.util.HashMap;

public class ModifyMyinfoFragment extends Fragment {
    // TODO: Rename parameter arguments, choose names that match
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    // TODO: Rename and change types of parameters
    private String mParam1;
    private String mParam2;

    /**
     * Must be assigned before initMyInfo runs, because initMyInfo sets its adapter through this
     * field rather than through its View argument.
     */
    ListView member_infolistView;
    Spinner info_degree;
    EditText info_truename,info_house_code,info_mobile,info_email,info_address,info_lic_code,info_school,info_school_code,info_school_enter;
    Button info_submit_button;
    /**
     * Built in onCreateView, shown on each submit click, and cancelled by the handler when the
     * result arrives.
     */
    Progressing dialog;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment ModifyMyinfoFragment.
     */
    // TODO: Rename and change types and number of parameters
    public static ModifyMyinfoFragment newInstance(String param1, String param2) {
        // Arguments go into a Bundle set with setArguments, so the framework can restore them when
        // it re-creates the fragment; onCreate reads them back under the same keys.
        ModifyMyinfoFragment fragment = new ModifyMyinfoFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework re-creates fragments through a public no-argument constructor, so any startup
     * data has to come through the arguments Bundle.
     */
    public ModifyMyinfoFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is null when the fragment was built with the constructor directly instead
        // of newInstance, and then both params stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_my_info, container, false);
        // Looked up before initMyInfo on the next line, which depends on this field being set.
        member_infolistView = (ListView) view.findViewById(R.id.member_infolistView);
        this.initMyInfo(view);
        dialog = new Progressing(getActivity(),"正在提交信息...");
        // The form starts from the member's current values, so a submit changes only what was edited.
        info_truename = (EditText) view.findViewById(R.id.info_truename);
        info_truename.setText(Config.LoginInfo.member_truename);
        info_house_code = (EditText) view.findViewById(R.id.info_house_code);
        info_house_code.setText(Config.LoginInfo.member_house_code);
        info_mobile = (EditText) view.findViewById(R.id.info_mobile);
        info_mobile.setText(Config.LoginInfo.member_mobile);
        info_email = (EditText) view.findViewById(R.id.info_email);
        info_email.setText(Config.LoginInfo.member_email);
        info_address = (EditText) view.findViewById(R.id.info_address);
        info_address.setText(Config.LoginInfo.member_address);
        info_lic_code = (EditText) view.findViewById(R.id.info_lic_code);
        info_lic_code.setText(Config.LoginInfo.member_lic_code);
        info_school = (EditText) view.findViewById(R.id.info_school);
        info_school.setText(Config.LoginInfo.member_school);
        info_school_code = (EditText) view.findViewById(R.id.info_school_code);
        info_school_code.setText(Config.LoginInfo.member_student_card);
        info_school_enter = (EditText) view.findViewById(R.id.info_school_enter);
        info_school_enter.setText(Config.LoginInfo.member_enter_school);

        info_submit_button = (Button) view.findViewById(R.id.info_submit_button);
        // Each click starts a new thread running the shared runnable, so the network call in
        // UserModify.doMoify stays off the UI thread while the dialog is showing.
        info_submit_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.show();
                new Thread(runnable).start();
            }
        });


        return view;
    }

    /**
     * Builds nine rows, one HashMap each, with a "key" label and a "val" value. The SimpleAdapter
     * binds "key" to info_col_name and "val" to info_col_val in item_member_info_list, so the rows
     * appear in the order they are added. Calling it again replaces the adapter with a fresh one
     * built from the current Config.LoginInfo.
     */
    public void initMyInfo(View v){
        ArrayList<HashMap<String,Object>> infolist = new ArrayList<HashMap<String,Object>>();
        HashMap<String,Object> idRow = new HashMap<String,Object>();
        idRow.put("key","我的ID:");
        // Values are stored as Object; SimpleAdapter turns each one into text with toString(), so
        // a numeric id shows as its digits and a null value shows as empty text.
        idRow.put("val",Config.LoginInfo.member_id);
        infolist.add(idRow);

        HashMap<String,Object> usernameRow = new HashMap<String,Object>();
        usernameRow.put("key","用户名:");
        usernameRow.put("val",Config.LoginInfo.member_username);
        infolist.add(usernameRow);

        HashMap<String,Object> truenameRow = new HashMap<String,Object>();
        truenameRow.put("key","姓名:");
        truenameRow.put("val",Config.LoginInfo.member_truename);
        infolist.add(truenameRow);

        HashMap<String,Object> emailRow = new HashMap<String,Object>();
        emailRow.put("key","Email:");
        emailRow.put("val",Config.LoginInfo.member_email);
        infolist.add(emailRow);

        HashMap<String,Object> mobileRow = new HashMap<String,Object>();
        mobileRow.put("key","手机号码:");
        mobileRow.put("val",Config.LoginInfo.member_mobile);
        infolist.add(mobileRow);

        HashMap<String,Object> schoolRow = new HashMap<String,Object>();
        schoolRow.put("key","学校:");
        schoolRow.put("val",Config.LoginInfo.member_school);
        infolist.add(schoolRow);

        HashMap<String,Object> addressRow = new HashMap<String,Object>();
        addressRow.put("key","地址:");
        addressRow.put("val",Config.LoginInfo.member_address);
        infolist.add(addressRow);

        HashMap<String,Object> maleRow = new HashMap<String,Object>();
        maleRow.put("key","性别:");
        maleRow.put("val",Config.LoginInfo.member_male);
        infolist.add(maleRow);

        HashMap<String,Object> regtimeRow = new HashMap<String,Object>();
        regtimeRow.put("key","注册时间:");
        regtimeRow.put("val",Config.LoginInfo.member_regtime);
        infolist.add(regtimeRow);


        // The from and to arrays are matched by position, so "key" goes to info_col_name and "val"
        // goes to info_col_val.
        SimpleAdapter simpleAdapter = new SimpleAdapter(getActivity(),infolist,R.layout.item_member_info_list,new String[]{"key","val"},new int[]{R.id.info_col_name,R.id.info_col_val});

        member_infolistView.setAdapter(simpleAdapter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }


    /**
     * Messages are delivered on the thread whose Looper the handler was created with. Here that is
     * the thread that built the fragment, so touching views in handleMessage is allowed.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            // Bundle.getInt returns 0 when "value" is missing, and 0 falls into the failure
            // branch.
            int rs = msg.getData().getInt("value");

            dialog.cancel();
            // Only a positive result counts as success. For example, rs = 1 refreshes the list and
            // shows the success text, while rs = 0 or rs = -1 shows the failure text.
            if( rs > 0 ){
                // Rebuilds the list so it matches Config.LoginInfo after the update.
                initMyInfo(getView());
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.alert_error_title)
                        .setMessage("修改用户信息成功")
                        .setPositiveButton(R.string.alert_submit_string,null)
                        .show();
            }else {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.alert_error_title)
                        .setMessage("修改用户信息失败")
                        .setPositiveButton(R.string.alert_submit_string,null)
                        .show();
            }
        }
    };

    /**
     * Runs on the worker thread started by the submit button, and reads the EditText contents from
     * there.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {

            UserInfo userInfo = new UserInfo();
            // The id comes from the login state, not the form, so the update always targets the
            // logged-in member.
            userInfo.member_id = Config.LoginInfo.member_id;
            userInfo.member_truename = info_truename.getText().toString();
            userInfo.member_mobile = info_mobile.getText().toString();
            userInfo.member_email = info_email.getText().toString();
            userInfo.member_address = info_address.getText().toString();
            userInfo.member_lic_code = info_lic_code.getText().toString();
            userInfo.member_school = info_school.getText().toString();
            userInfo.member_student_card = info_school_code.getText().toString();
            userInfo.member_enter_school = info_school_enter.getText().toString();
            userInfo.member_house_code = info_house_code.getText().toString();

            // The returned integer is passed through unchanged; its meaning is decided by the
            // handler's rs > 0 test.
            int rs= UserModify.doMoify(userInfo);

            // The key "value" has to match the key read in handleMessage; the message is queued to
            // the handler rather than shown from this background thread.
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putInt("value",rs);
            msg.setData(data);
            handler.sendMessage(msg);
        }
    };

}
