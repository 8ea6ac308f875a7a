/*
 * Edits and submits the member's basic profile. onCreateView fills nine text fields and a degree
 * spinner from Config.LoginInfo. submit checks that no field is blank, copies the values into the
 * parameters map on the main thread and starts runnable on a new thread. runnable posts the form,
 * parses the reply as an integer and, on success, asks for fresh user info. It then sends the
 * result to handler, which closes the progress dialog and either pops the back stack or shows an
 * error dialog.
 */
package com.brivonix.bee.bee.wallet.info;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.brivonix.bee.bee.R;
import com.brivonix.bee.bee.action.UserInfo;
import com.brivonix.bee.bee.api.HttpUtil;
import com.brivonix.bee.bee.main.Config;
import com.brivonix.bee.bee.tools.Progressing;

import java.util.HashMap;
import java.util.Map;

/**
 * 完善基本资料（钱包申请的第一项）：表单从 Config.LoginInfo 填入，提交到 clientapi/complete/baseinfo。
 * 服务器应答：纯整数文本，大于0表示保存成功（服务器同时把 base_complete 置为1），否则为失败码。
 * 成功后重新拉取用户信息并返回上一页。
 * Use the {@link InfodetailFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class InfodetailFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Fixed degree choices. Their order sets the spinner positions, and the chosen text is sent
     * exactly as listed.
     */
    private static final String[] degrees = {"专科", "本科", "硕士", "博士"};

    private String mParam1;
    private String mParam2;

    Spinner info_degree;
    EditText info_truename, info_house_code, info_mobile, info_email, info_address, info_lic_code, info_school, info_school_code, info_school_enter;
    Button info_submit_button;
    Progressing dialog;
    /**
     * Built by submit on the main thread before the worker thread starts, so runnable reads a map
     * that is already filled.
     */
    Map<String, String> parameters;

    public InfodetailFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment InfodetailFragment.
     */
    public static InfodetailFragment newInstance(String param1, String param2) {
        InfodetailFragment fragment = new InfodetailFragment();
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_infodetail, container, false);
        info_truename = (EditText) view.findViewById(R.id.info_truename);
        info_mobile = (EditText) view.findViewById(R.id.info_mobile);
        info_email = (EditText) view.findViewById(R.id.info_email);
        info_address = (EditText) view.findViewById(R.id.info_address);
        info_lic_code = (EditText) view.findViewById(R.id.info_lic_code);
        info_school = (EditText) view.findViewById(R.id.info_school);
        info_school_code = (EditText) view.findViewById(R.id.info_school_code);
        info_school_enter = (EditText) view.findViewById(R.id.info_school_enter);
        info_house_code = (EditText) view.findViewById(R.id.info_house_code);
        info_degree = (Spinner) view.findViewById(R.id.info_degree);
        info_submit_button = (Button) view.findViewById(R.id.info_submit_button);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, degrees);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        info_degree.setAdapter(adapter);

        // Each field starts with the logged-in member's stored value, so Config.LoginInfo must be
        // loaded before this view is built.
        UserInfo info = Config.LoginInfo;
        info_truename.setText(info.member_truename);
        info_mobile.setText(info.member_mobile);
        info_email.setText(info.member_email);
        info_address.setText(info.member_address);
        info_lic_code.setText(info.member_lic_code);
        info_school.setText(info.member_school);
        info_school_code.setText(info.member_student_card);
        info_school_enter.setText(info.member_enter_school);
        info_house_code.setText(info.member_house_code);
        // The stored degree is matched by its text; if it equals none of the four entries, the
        // spinner stays at its first entry.
        for (int i = 0; i < degrees.length; i++) {
            if (degrees[i].equals(info.member_degree)) {
                info_degree.setSelection(i);
            }
        }

        info_submit_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        return view;
    }

    /**
     * 所有项都必须填写；表单的值在主线程读出，再由线程提交
     */
    public void submit() {
        // All nine text fields are required. The degree needs no check, because a spinner with a
        // non-empty adapter always has a selection.
        EditText[] fields = {info_truename, info_mobile, info_email, info_address, info_lic_code, info_school, info_school_code, info_school_enter, info_house_code};
        for (EditText field : fields) {
            // Input made only of spaces counts as empty. The first empty field in this order gets
            // focus: with name and mobile filled but email blank, email is focused.
            if (field.getText().toString().trim().equals("")) {
                Toast.makeText(getActivity(), "请完整填写资料", Toast.LENGTH_LONG).show();
                field.requestFocus();
                return;
            }
        }
        parameters = new HashMap<String, String>();
        // Each profile column is wrapped as Member[...], while member_id is sent outside that
        // group.
        parameters.put("member_id", String.valueOf(Config.getUserId()));
        parameters.put("Member[member_truename]", info_truename.getText().toString().trim());
        parameters.put("Member[member_mobile]", info_mobile.getText().toString().trim());
        parameters.put("Member[member_email]", info_email.getText().toString().trim());
        parameters.put("Member[member_address]", info_address.getText().toString().trim());
        parameters.put("Member[member_lic_code]", info_lic_code.getText().toString().trim());
        parameters.put("Member[member_school]", info_school.getText().toString().trim());
        parameters.put("Member[member_student_card]", info_school_code.getText().toString().trim());
        parameters.put("Member[member_enter_school]", info_school_enter.getText().toString().trim());
        parameters.put("Member[member_house_code]", info_house_code.getText().toString().trim());
        // The degree is sent as its displayed text, not its position.
        parameters.put("Member[member_degree]", info_degree.getSelectedItem().toString());
        dialog = new Progressing(getActivity(), "正在提交资料...");
        dialog.show();
        // The network call happens only on the worker thread, and the progress dialog stays up
        // until handler dismisses it.
        new Thread(runnable).start();
    }

    /**
     * 提交结果处理
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int rs = msg.getData().getInt("value");
            dialog.dismiss();
            if (rs > 0) {
                try {
                    // Success leaves the page by popping one entry off the fragment back stack; an
                    // exception while popping is only logged.
                    getFragmentManager().popBackStack();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.alert_error_title)
                        .setMessage("提交资料失败，请重新提交")
                        .setPositiveButton(R.string.alert_submit_string, null)
                        .show();
            }
        }
    };

    /**
     * 提交资料线程：成功后重新拉取用户信息
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            int rs = 0;
            try {
                String path = "http://api.example:8888/index.php/clientapi/complete/baseinfo";
                String result_string = HttpUtil.getResponseStr(path, parameters);
                Log.i("baseinfo:", result_string);
                // The reply must be a bare integer. Text that does not parse, or a failed request,
                // leaves rs at 0, and handler then shows the error dialog.
                rs = Integer.parseInt(result_string.trim());
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (rs > 0) {
                // The user info refresh is requested on the worker thread, before the result
                // message is sent, and only after a positive reply.
                UserInfo.pullUserInfo(Config.getUserId(), getActivity());
            }
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putInt("value", rs);
            msg.setData(data);
            // handler was created with the fragment on the main thread, so the result is handled
            // there, where views and dialogs may be touched.
            handler.sendMessage(msg);
        }
    };
}
