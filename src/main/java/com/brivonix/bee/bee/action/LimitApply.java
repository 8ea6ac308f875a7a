/*
 * Posts the member id and the requested amount to the limit endpoint and returns rs. The call
 * blocks on the network, so it must run off the main thread.
 */
package com.brivonix.bee.bee.action;

import android.util.Log;

import com.brivonix.bee.bee.api.HttpUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LimitApply {

	/**
	 * 申请额度。 sends member_id, cash; answer: {"rs":n}, n>0 success. -1 on a network or parse
	 * error.
	 */
	public static int doApply(int member_id, long cash) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("member_id", String.valueOf(member_id));
		params.put("cash", String.valueOf(cash));
		String path = "http://api.example:8888/index.php/memberapi/applylimit";
		// Failure is -1 here, not 0 as in the other actions. A missing rs in the answer also gives
		// -1 through the optInt default.
		int rs = -1;
		try {
			String resp = HttpUtil.getResponseStr(path, params);
			Log.i("mylog", resp);
			rs = new JSONObject(resp).optInt("rs", -1);
		} catch (Exception e) {
			Log.i("mylog", "ExceptionException");
			rs = -1;
		}
		return rs;
	}
}
