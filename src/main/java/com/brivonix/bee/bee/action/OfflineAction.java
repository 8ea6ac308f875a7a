package com.brivonix.bee.bee.action;

import android.util.Log;

import com.brivonix.bee.bee.api.HttpUtil;

import java.util.HashMap;
import java.util.Map;

public class OfflineAction {

	/**
	 * 线下商家列表。 sends nothing; answer: {"storelist":[{store fields as in storelist}, ...]},
	 * parsed into StoreAction.shopStoreMap. Returns the number of stores, 0 on an error.
	 */
	public static int pullAll() {
		Map<String, String> parameters = new HashMap<String, String>();
		String path = "http://api.example:8888/index.php/shop/member/offlinelist";
		int counts = 0;
		try {
			String resp = HttpUtil.getResponseStr(path, parameters);
			counts = StoreAction.ParseStoreList(resp);
		} catch (Exception e) {
			Log.i("mylog", "ExceptionException");
		}
		return counts;
	}
}
