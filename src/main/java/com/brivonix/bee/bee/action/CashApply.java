package com.brivonix.bee.bee.action;

import android.util.Log;

import com.brivonix.bee.bee.api.HttpUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CashApply {

	public static String lastError = "";

	/**
	 * 申请提现。 sends member_id, cash, password; answer: {"rs":n,"error":"..."}, n>0 success,
	 * otherwise error is the text to show (kept in lastError). 0 when the server can't be reached,
	 * -100 when its answer can't be read.
	 */
	public static int doApply(int member_id, float cash, String password) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("member_id", String.valueOf(member_id));
		params.put("cash", String.valueOf(cash));
		params.put("password", password);
		String path = "http://api.example:8888/index.php/memberapi/applycash";
		lastError = "";
		String resp;
		try {
			resp = HttpUtil.getResponseStr(path, params);
			Log.i("mylog", resp);
		} catch (Exception e) {
			Log.i("mylog", "ExceptionException");
			return 0;
		}
		try {
			JSONObject jsonObject = new JSONObject(resp);
			lastError = jsonObject.optString("error", "");
			return jsonObject.optInt("rs", 0);
		} catch (Exception e) {
			Log.w("Exception", e);
			return -100;
		}
	}
}
