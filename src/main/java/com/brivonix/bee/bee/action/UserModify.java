/*
 * Posts the edited profile fields of a UserInfo to the member update endpoint and reads the reply
 * through loginUserInfo. A successful update therefore also refreshes Config.LoginInfo and
 * possibly Config.userid.
 */
package com.brivonix.bee.bee.action;

import com.brivonix.bee.bee.api.HttpUtil;

import java.util.HashMap;
import java.util.Map;

public class UserModify {


	/**
	 * Sends member_id together with fields under Member[...] keys, with each string value put as
	 * it stands. Returns 0 if the request throws, and otherwise loginUserInfo's code, which is -3
	 * for a reply that cannot be read.
	 */
	public static int doMoify(UserInfo member) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("member_id", String.valueOf(member.member_id));
		params.put("Member[member_truename]", member.member_truename);
		params.put("Member[member_mobile]", member.member_mobile);
		params.put("Member[member_email]", member.member_email);
		params.put("Member[member_address]", member.member_address);
		params.put("Member[member_lic_code]", member.member_lic_code);
		params.put("Member[member_school]", member.member_school);
		params.put("Member[member_student_card]", member.member_student_card);
		params.put("Member[member_enter_school]", member.member_enter_school);
		params.put("Member[member_house_code]", member.member_house_code);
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
