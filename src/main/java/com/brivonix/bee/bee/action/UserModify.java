package com.brivonix.bee.bee.action;

import com.brivonix.bee.bee.api.HttpUtil;

import java.util.HashMap;
import java.util.Map;

public class UserModify {


	public static int doMoify(UserInfo m) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("member_id", String.valueOf(m.member_id));
		params.put("Member[member_truename]", m.member_truename);
		params.put("Member[member_mobile]", m.member_mobile);
		params.put("Member[member_email]", m.member_email);
		params.put("Member[member_address]", m.member_address);
		params.put("Member[member_lic_code]", m.member_lic_code);
		params.put("Member[member_school]", m.member_school);
		params.put("Member[member_student_card]", m.member_student_card);
		params.put("Member[member_enter_school]", m.member_enter_school);
		params.put("Member[member_house_code]", m.member_house_code);
		params.put("testcode","testcode");

		String path = "http://api.example:8888/index.php/memberapi/updatemember";
		int loginrs = 0;

		try {
			String resp = HttpUtil.getResponseStr(path, params);

			loginrs = UserInfo.loginUserInfo(resp);

		} catch (Exception er) {
		}

		return loginrs;
	}

}
