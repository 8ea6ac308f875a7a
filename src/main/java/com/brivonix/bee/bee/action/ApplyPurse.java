/*
 * Posts the member id to the purse-opening endpoint through HttpUtil and returns the rs field of
 * the JSON answer. The call blocks on the network, so callers run it off the main thread.
 */
package com.brivonix.bee.bee.action;

import android.util.Log;

import com.brivonix.bee.bee.api.HttpUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ApplyPurse {

	/**
	 * 申请开通钱包。 sends member_id; answer: {"rs":n}, n>0 success. 0 on a network or parse error.
	 */
	public static int ApplyPurse(int member_id) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("member_id", String.valueOf(member_id));
		String path = "http://api.example:8888/index.php/clientapi/complete/applypurse";
		int rs = 0;
		try {
			String resp = HttpUtil.getResponseStr(path, params);
			Log.i("mylog", resp);
			// An answer that has no rs field also gives 0, which is the same value as a failed
			// request.
			rs = new JSONObject(resp).optInt("rs", 0);
		} catch (Exception e) {
			Log.i("mylog", "ExceptionException");
			rs = 0;
		}
		return rs;
	}
}
