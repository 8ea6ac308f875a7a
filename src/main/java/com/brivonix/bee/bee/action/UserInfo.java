/*
 * Fetches a member's profile from the client API and copies the JSON reply into the shared
 * Config.LoginInfo record. The login flow and the profile-update flow also go through
 * loginUserInfo. The integer "rs" field is the outcome: a positive value triggers the copy, and
 * Config.userid is updated only when the returned member_id is positive. The static error field
 * keeps the server's "error" text from the last reply that parsed. The instance fields describe
 * one member under the same keys the reply uses.
 */
package com.brivonix.bee.bee.action;

import android.content.Context;
import android.util.Log;

import com.brivonix.bee.bee.api.HttpUtil;
import com.brivonix.bee.bee.main.Config;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

public class UserInfo {
	public int member_id;
	public String member_username;
	public String member_email;
	public String member_mobile;
	public String member_address;
	public String member_school;
	public String member_enter_school;
	public String member_lic_code;
	public String member_student_card;
	public String member_house_code;
	public String member_lic_img;
	public String member_lic_img_3;
	public String member_lic_img_2;
	public String member_s_card_img;
	public String member_protocol_img;
	public String member_truename;
	public String member_male;
	public String member_degree;
	public String member_code;
	public String member_type;
	public String member_regtime;
	public int member_examine_status;
	public String member_account;
	public String member_bank;
	public String member_submit_info;
	public String member_examine_user;
	public String member_examine_date;
	public int member_is_purseuser;

	public int lastlogin;
	public String login_mark;
	
	public int reg_status;
	public int reg_perfect;
	public int base_complete;
	public int lic_img_complete;
	public int stu_img_complete;
	
	public int member_shcool_id;
	public int code_active;

	public double cash_member_cash;
	public double limit_cash;
	public double red_cash;
	public double offline_red;
	
	public double cash_limit;
	public int cash_limit_islock;

	/**
	 * Set on each reply that parses to the reply's "error" string, or to a fixed network-error
	 * text when that key is absent. It is left untouched when parsing throws.
	 */
	public static String error="";
	public static UserInfo parseJsonToMember(String result) {

		JSONTokener jsonParser = new JSONTokener(result);

		return new UserInfo();
	}

	/**
	 * Sends the member id and the code returned by Config.getCode. It returns -1 when the request
	 * throws, and otherwise loginUserInfo's result, so -3 means the reply could not be read. On
	 * success it also overwrites Config.LoginInfo.
	 */
	public static int pullUserInfo(int id, Context pcontext) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", String.valueOf(id));

		String reg_code=Config.getCode(pcontext);
		params.put("reg_code",reg_code);
		String path = "http://api.example:8888/index.php/clientapi/info/memberinfo";

		Log.i("mylog",path);
		
		int loginrs = -1;

		try {
			String resp = HttpUtil.getResponseStr(path, params);

			loginrs = loginUserInfo(resp);

		} catch (Exception er) {

		}

		return loginrs;
	}

	/**
	 * Returns the reply's "rs" value, or -3 if the text is not a JSON object or parsing throws.
	 * Only a positive rs overwrites Config.LoginInfo, so a failed call leaves the earlier login
	 * data in place. For example, {"rs":1,"member_id":7} sets member_id and Config.userid to 7 and
	 * leaves the absent string fields as "".
	 */
	public static int loginUserInfo(String result) {

		Log.w("Exception1", result);

		JSONTokener jsonParser = new JSONTokener(result);

		int member_rs = -3;

		try {

			JSONObject jsonObject = (JSONObject) jsonParser.nextValue();

			// optInt gives 0 for a missing or non-numeric rs, so such a reply copies nothing and
			// returns 0.
			member_rs = jsonObject.optInt("rs");
			UserInfo.error=jsonObject.optString("error", "网络连接错误");

			if (member_rs > 0) {
				Config.LoginInfo.member_id = jsonObject.optInt("member_id");
				Config.LoginInfo.member_username = jsonObject.optString("member_username");
				Config.LoginInfo.member_email = jsonObject.optString("member_email");
				Config.LoginInfo.member_mobile = jsonObject.optString("member_mobile");
				Config.LoginInfo.member_address = jsonObject.optString("member_address");
				Config.LoginInfo.member_school = jsonObject.optString("member_school");
				Config.LoginInfo.member_enter_school = jsonObject.optString("member_enter_school");
				Config.LoginInfo.member_lic_code = jsonObject.optString("member_lic_code");
				Config.LoginInfo.member_student_card = jsonObject.optString("member_student_card");
				Config.LoginInfo.member_house_code = jsonObject.optString("member_house_code");
				Config.LoginInfo.member_lic_img = jsonObject.optString("member_lic_img");
				Config.LoginInfo.member_lic_img_3 = jsonObject.optString("member_lic_img_3","");
				Config.LoginInfo.member_lic_img_2 = jsonObject.optString("member_lic_img_2");
				Config.LoginInfo.member_s_card_img = jsonObject.optString("member_s_card_img");
				Config.LoginInfo.member_protocol_img = jsonObject.optString("member_protocol_img");
				Config.LoginInfo.member_truename = jsonObject.optString("member_truename");
				Config.LoginInfo.member_male = jsonObject.optString("member_male");
				Config.LoginInfo.member_degree = jsonObject.optString("member_degree");
				Config.LoginInfo.member_code = jsonObject.optString("member_code");
				Config.LoginInfo.member_type = jsonObject.optString("member_type");
				Config.LoginInfo.member_regtime = jsonObject.optString("member_regtime");
				Config.LoginInfo.member_examine_status = jsonObject
						.optInt("member_examine_status");
				Config.LoginInfo.cash_member_cash = jsonObject.optDouble("cash_member_cash");
				Config.LoginInfo.limit_cash = jsonObject.optDouble("limit_cash");
				Config.LoginInfo.member_account = jsonObject.optString("member_account");
				Config.LoginInfo.member_bank = jsonObject.optString("member_bank");
				Config.LoginInfo.member_is_purseuser = jsonObject
						.optInt("member_is_purseuser");					
				Config.LoginInfo.red_cash = jsonObject.optDouble("red_cash");
				
				Config.LoginInfo.member_shcool_id = jsonObject.optInt("member_shcool_id",0);
				Config.LoginInfo.lastlogin = jsonObject.optInt("lastlogin");
				Config.LoginInfo.login_mark = jsonObject.optString("login_mark");
				
				Config.LoginInfo.reg_status = jsonObject.optInt("reg_status");
				Config.LoginInfo.reg_perfect = jsonObject.optInt("reg_perfect");
				Config.LoginInfo.base_complete = jsonObject.optInt("base_complete");				
				Config.LoginInfo.lic_img_complete = jsonObject.optInt("lic_img_complete");				
				Config.LoginInfo.stu_img_complete = jsonObject.optInt("stu_img_complete");				
				Config.LoginInfo.code_active = jsonObject.optInt("code_active");				
				Config.LoginInfo.offline_red = jsonObject.optDouble("offline_red");				
				// cash_limit and cash_limit_islock default to 0 when absent, while the other
				// doubles read with optDouble become NaN.
				Config.LoginInfo.cash_limit = jsonObject.optDouble("cash_limit",0);				
				Config.LoginInfo.cash_limit_islock = jsonObject.optInt("cash_limit_islock",0);				
				// The guard stops Config.userid from being overwritten with 0 when the reply has
				// no member_id.
				if (Config.LoginInfo.member_id > 0)
					Config.userid = Config.LoginInfo.member_id;

			}

		} catch (Exception e) {
			Log.w("Exception2", e);

			return -3;
		}

		return member_rs;
	}

}
