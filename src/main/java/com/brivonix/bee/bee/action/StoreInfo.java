/*
 * Fetches store and payment details from the member API over HTTP and maps the JSON replies into
 * ShopStore and PayInfo objects. pullinfo sends the store id, passes the reply text to
 * parseStoreInfo and returns its result. pullPayinfo sends a code id and a member id and maps the
 * reply itself. In these paths, a reply whose "rs" is not positive, a reply that is not a JSON
 * object, or a request that throws gives null rather than an exception. The instance fields hold
 * the same store fields that are copied into ShopStore.
 */
package com.brivonix.bee.bee.action;

import android.util.Log;

import com.brivonix.bee.bee.api.HttpUtil;
import com.brivonix.bee.bee.component.ShopStore;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

public class StoreInfo {

	 public int store_id;
	 public String store_username;
	 public String store_name;
	 public String store_manager;
	 public String store_address;
	 public String store_contact;
	 public String store_email;
	 public String store_phone;
	 public int opening_status;
	 public String opening_text;
	 public static StoreInfo parseJsonToStoreInfo(String result) {
		
		JSONTokener jsonParser= new JSONTokener(result);
	
		return new StoreInfo();
	}

	/**
	 * Builds a ShopStore only when the integer "rs" is above zero, and returns null when rs is 0
	 * or below. If "rs" is missing, the top-level value is not an object (ClassCastException), or
	 * the JSON is malformed, the error is caught and logged and the result is also null. Absent
	 * fields take the optInt/optString defaults of 0 and "".
	 */
	public static ShopStore parseStoreInfo(String result) {

		JSONTokener jsonParser = new JSONTokener(result);

		ShopStore store = null;

		try {

			JSONObject jsonObject = (JSONObject) jsonParser.nextValue();
			int rs = jsonObject.getInt("rs");
			if (rs > 0) {

				store = new ShopStore();
				store.store_id = jsonObject.optInt("store_id");
				store.store_username = jsonObject.optString("store_username");
				store.store_name = jsonObject.optString("store_name");
				store.store_manager = jsonObject.optString("store_manager");
				store.store_address = jsonObject.optString("store_address");
				store.store_contact = jsonObject.optString("store_contact");
				store.store_email = jsonObject.optString("store_email");

				store.store_phone = jsonObject.optString("store_phone");
				store.opening_status = jsonObject.optInt("opening_status",0);
				store.opening_text = jsonObject.optString("opening_text","");

			}

		} catch (Exception e) {
			Log.w("Exception", e);

			return null;
		}

		return store;
	}

	/**
	 * Sends the id as the "storeid" string parameter. It returns null when the request throws,
	 * otherwise whatever parseStoreInfo yields, so callers see null for both network and data
	 * failures.
	 */
	public static ShopStore pullinfo(int id) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("storeid", String.valueOf(id).toString());
		String path = "http://api.example:8888/index.php/memberapi/storeinfo";

		ShopStore shopStore = null;

		try {
			String resp = HttpUtil.getResponseStr(path, params);

			Log.i("mylog", resp);
			shopStore = parseStoreInfo(resp);

		} catch (Exception er) {
			Log.i("mylog", "ExceptionException");
			return null;
		}

		return shopStore;
	}

	/**
	 * Fills and returns a PayInfo only when the reply's rs is positive. A non-positive rs, or a
	 * JSON error caught by the inner handler, falls through to the final null. Missing numeric
	 * fields read with optDouble become NaN, not 0.
	 */
	public static PayInfo pullPayinfo(int id, int member_id) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("code_id", String.valueOf(id).toString());
		params.put("member_id", String.valueOf(member_id).toString());
		String path = "http://api.example:8888/index.php/offline/member/payinfo";

		Log.i("pay", path + "?member_id=" + member_id + "&code_id=" + id);

		try {
			String resp = HttpUtil.getResponseStr(path, params);

			PayInfo payinfo = new PayInfo();
			
			JSONTokener jsonParser = new JSONTokener(resp);
			// The inner try handles JSON problems by logging them, and the outer handler catches
			// request failures. Both paths end in null.
			try{
				JSONObject jsonObject = (JSONObject) jsonParser.nextValue();
				int rs = jsonObject.getInt("rs");
				if (rs > 0) {
					
					payinfo.trade_code_id = jsonObject.optInt("trade_code_id");
					payinfo.store_id = jsonObject.optInt("store_id");
					payinfo.store_name = jsonObject.optString("store_name");
					payinfo.store_address = jsonObject.optString("store_address");
					payinfo.store_email = jsonObject.optString("store_email");
					payinfo.store_phone = jsonObject.optString("store_phone");
					payinfo.pay_cash = jsonObject.optDouble("pay_cash");
		
					payinfo.dopay_cash = jsonObject.optDouble("dopay_cash");					
					payinfo.can_pay = jsonObject.optInt("can_pay");
					payinfo.can_use_cash = jsonObject.optDouble("can_use_cash");
					payinfo.pay_info = jsonObject.optString("pay_info");
					payinfo.can_discount_cash = jsonObject.optDouble("can_discount_cash");
					payinfo.rate_cash = jsonObject.optDouble("rate_cash");
					payinfo.red_cash = jsonObject.optDouble("red_cash");
					
					return payinfo;
				}
			}catch (Exception e) {
				Log.w("Exception", e);
			}

		} catch (Exception er) {
			Log.i("mylog", "ExceptionException");
			return null;
		}

		return null;
	}

}
