/*
 * Fetches a member's payment records from the server and turns the JSON array reply into Paylog
 * objects. pullList sends member_id and pull_type through HttpUtil.getResponseStr, logs the reply
 * and hands it to ParsePayLogsList. A failure in either step yields null, not an empty list, so
 * callers can tell a failed fetch from a member with no records.
 */
package com.brivonix.bee.bee.action;

import android.util.Log;

import com.brivonix.bee.bee.api.HttpUtil;
import com.brivonix.bee.bee.api.Paylog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PayLogAction {

	/**
	 * The empty list made here is always replaced, either by the parser's result or by null when
	 * the request or parsing throws.
	 */
	public static ArrayList<Paylog> pullList(int Member_id, String pull_type) {

		ArrayList<Paylog> beelist = new ArrayList<Paylog>();
		Map<String, String> parameters = new HashMap<String, String>();
		String path = "http://bee-api.example:8888/index.php/memberapi/paylog";
		parameters.put("member_id", String.valueOf(Member_id));
		parameters.put("pull_type", pull_type);
		Log.i("mylog", path);
		try {
			String resp = HttpUtil.getResponseStr(path, parameters);

			Log.i("mylog", resp);

			beelist = ParsePayLogsList(resp);
		} catch (Exception e) {
			Log.i("mylog2", e.toString());
			beelist = null;
		}

		return beelist;

	}

	/**
	 * Expects a top-level JSON array of objects. Missing fields fall back to the opt* defaults: 0
	 * for ints, "" for strings. Numeric strings are coerced, so {"pay_id":"7"} gives pay_id 7.
	 */
	public static ArrayList<Paylog> ParsePayLogsList(String json) {

		ArrayList<Paylog> paylogs = null;
		try {

			JSONArray jsonObjs = new JSONArray(json);
			int counts = jsonObjs.length();
			// The list is created only after the array parses, so "[]" gives an empty list while
			// text that is not an array gives null.
			paylogs = new ArrayList<Paylog>();
			if (counts > 0) {
				for (int i = 0; i < counts; i++) {

					// A non-object element throws here, which discards every record already parsed
					// and returns null.
					JSONObject item = jsonObjs.getJSONObject(i);
					Paylog newpaylog = new Paylog();
					newpaylog.pay_id = item.optInt("pay_id");
					newpaylog.pay_member_id = item.optInt("pay_member_id");
					newpaylog.pay_store_id = item.optInt("pay_store_id");
					newpaylog.pay_status = item.optInt("pay_status");
					// optDouble without a fallback gives NaN when pay_cash is missing, and NaN
					// stays NaN after the float cast.
					newpaylog.pay_cash = (float) item.optDouble("pay_cash");
					newpaylog.pay_time = item.optString("pay_time");
					newpaylog.store_name = item.optString("store_name");
					newpaylog.pay_type_name = item.optString("pay_type_name");

					paylogs.add(newpaylog);

				}
			}
		} catch (Exception e) {
			Log.w("Exception", e);
			paylogs = null;
		}
		return paylogs;
	}
}
