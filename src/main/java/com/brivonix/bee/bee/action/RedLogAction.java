/*
 * Fetches a member's red-cash log from the server and turns the JSON array reply into RedLog
 * objects. pullList sends member_id and pull_type through HttpUtil.getResponseStr, logs the reply
 * and passes it to ParseRedLogsList. The method returns null on any exception, and an empty list
 * when the array has no entries.
 */
package com.brivonix.bee.bee.action;

import android.util.Log;

import com.brivonix.bee.bee.api.HttpUtil;
import com.brivonix.bee.bee.api.RedLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RedLogAction {

	/**
	 * The result is whatever ParseRedLogsList returns, which is already null for bad JSON. It is
	 * also null when the request itself throws.
	 */
	public static ArrayList<RedLog> pullList(int Member_id, String pull_type) {

		ArrayList<RedLog> beelist = new ArrayList<RedLog>();
		Map<String, String> parameters = new HashMap<String, String>();
		String path = "http://bee-api.example:8888/index.php/memberapi/redcashlog";
		parameters.put("member_id", String.valueOf(Member_id));
		parameters.put("pull_type", pull_type);
		Log.i("mylog", path);
		try {
			String resp = HttpUtil.getResponseStr(path, parameters);

			Log.i("mylog", resp);

			beelist = ParseRedLogsList(resp);

		} catch (Exception e) {
			Log.i("mylog2", e.toString());
			beelist = null;
		}

		return beelist;

	}

	public static ArrayList<RedLog> ParseRedLogsList(String json) {

		ArrayList<RedLog> redlogs = null;
		try {

			// The reply must be a bare JSON array. An object or an empty string throws, and the
			// method returns null.
			JSONArray jsonObjs = new JSONArray(json);
			int counts = jsonObjs.length();
			redlogs = new ArrayList<RedLog>();
			if (counts > 0) {

				for (int i = 0; i < counts; i++) {
					// One element that is not a JSON object aborts the whole parse, so the caller
					// gets null and no partial list.
					JSONObject item = jsonObjs.getJSONObject(i);
					RedLog newredlog = new RedLog();
					newredlog.id = item.optInt("id");
					newredlog.member_id = item.optInt("member_id");
					// The explicit 0 fallback means a missing or non-numeric cash value becomes
					// 0.0 rather than NaN.
					newredlog.cash = item.optDouble("cash", 0);
					newredlog.add_time = item.optString("add_time");

					redlogs.add(newredlog);

				}

			}

		} catch (Exception e) {
			Log.w("Exception", e);
			redlogs = null;
		}
		return redlogs;
	}
}
