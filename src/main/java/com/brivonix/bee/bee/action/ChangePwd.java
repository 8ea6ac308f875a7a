package com.brivonix.bee.bee.action;

import android.util.Log;

import com.brivonix.bee.bee.api.HttpUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ChangePwd {

	/**
	 * 修改密码。 sends member_id, old_pwd, new_pwd; answer: {"rs":n}, n>0 success, -3 bad user
	 * status, -10 wrong old password, -1 bad request. 0 on a network or parse error.
	 */
	public static int doChage(int member_id, String old_pwd, String new_pwd) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("member_id", String.valueOf(member_id));
		params.put("old_pwd", old_pwd);
		params.put("new_pwd", new_pwd);
		String path = "http://api.example:8888/index.php/clientapi/info/pwd";
		int rs = 0;
		try {
			String resp = HttpUtil.getResponseStr(path, params);
			Log.i("mylog", resp);
			rs = new JSONObject(resp).optInt("rs", 0);
		} catch (Exception e) {
			Log.i("mylog", "ExceptionException");
			rs = 0;
		}
		return rs;
	}
}
