/*
 * Loads shop stores from the server along three paths. pullAll and ParseStoreList rebuild the
 * static shopStoreMap list in memory. refresh writes one school's stores into the local "store"
 * table and then records the fetch through Config.setLastgetstore. pullinfo and parseStoreInfo
 * fetch a single store's details. getStore reads a row from the "store" table, so it relies on
 * column names matching those refresh writes. Failures are logged or ignored and come back as 0 or
 * null.
 */
package com.brivonix.bee.bee.action;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.brivonix.bee.bee.api.DatabaseHelper;
import com.brivonix.bee.bee.api.HttpUtil;
import com.brivonix.bee.bee.component.ShopStore;
import com.brivonix.bee.bee.main.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class StoreAction {

	/**
	 * This list is shared app-wide and is cleared and refilled in place by each ParseStoreList
	 * call that reaches the storelist array.
	 */
	public static ArrayList<ShopStore> shopStoreMap = new ArrayList<ShopStore>();
	public static ArrayList<ShopStore> indexStoreMap = new ArrayList<ShopStore>();

	/**
	 * Returns the number of stores parsed into shopStoreMap. A network or parse failure is
	 * swallowed and returns 0.
	 */
	public static int pullAll() {

		Map<String, String> parameters = new HashMap<String, String>();
		String path = "http://bee-api.example:8888/index.php/shop/member/storelist";
		int counts = 0;
		try {
			String resp = HttpUtil.getResponseStr(path, parameters);
			counts = ParseStoreList(resp);

		} catch (Exception e) {

		}
		return counts;
	}

	/**
	 * The lookup is by store_id alone; the query does not filter by school. It returns null when
	 * no row matches or when any read throws, for example because a column is missing.
	 */
	public static ShopStore getStore(Context context, int store_id) {
		ShopStore store;
		Cursor cursor;
		SQLiteDatabase db;
		try {
			DatabaseHelper dbHelper = DatabaseHelper.getInstance(context,
					"beeclientuser");
			db = dbHelper.getReadableDatabase();
			cursor = db.query("store", null, "store_id=?",
					new String[] { "" + store_id }, null, null, null, null);
			if (cursor.moveToNext()) {
				store = new ShopStore();
				store.store_id = cursor.getInt(cursor
						.getColumnIndex("store_id"));
				store.store_name = cursor.getString(cursor
						.getColumnIndex("store_name"));
				store.store_address = cursor.getString(cursor
						.getColumnIndex("store_address"));
				store.store_contact = cursor.getString(cursor
						.getColumnIndex("store_contact"));
				store.store_email = cursor.getString(cursor
						.getColumnIndex("store_email"));
				store.store_phone = cursor.getString(cursor
						.getColumnIndex("store_phone"));
				store.store_desc = cursor.getString(cursor
						.getColumnIndex("store_desc"));
				store.store_service = cursor.getString(cursor
						.getColumnIndex("store_service"));
				store.store_icon = cursor.getString(cursor
						.getColumnIndex("store_icon"));
				store.opening_status = cursor.getInt(cursor
						.getColumnIndex("opening_status"));
				store.opening_text = cursor.getString(cursor
						.getColumnIndex("opening_text"));
				store.active_title = cursor.getString(cursor
						.getColumnIndex("active_title"));
				store.active_id = cursor.getInt(cursor
						.getColumnIndex("active_id"));
				store.active_method = cursor.getInt(cursor
						.getColumnIndex("active_method"));
				store.active_rate = cursor.getInt(cursor
						.getColumnIndex("active_rate"));
				store.active_min_cash = cursor.getInt(cursor
						.getColumnIndex("active_min_cash"));
				store.is_online_shop = cursor.getInt(cursor
						.getColumnIndex("is_online_shop"));

				// The in-memory index field is read from column index_store, which matches the
				// column refresh writes it to.
				store.index = cursor.getInt(cursor.getColumnIndex("index_store"));
				store.at_1 = cursor.getString(cursor.getColumnIndex("at_1"));
				store.at_2 = cursor.getString(cursor.getColumnIndex("at_2"));
				store.at_3 = cursor.getString(cursor.getColumnIndex("at_3"));
				store.at_4 = cursor.getString(cursor.getColumnIndex("at_4"));
				store.at_5 = cursor.getString(cursor.getColumnIndex("at_5"));
				return store;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return null;
	}

	/**
	 * The reply is an object holding a "storelist" array, unlike the school endpoint's bare array.
	 * Existing rows are never deleted, so stores from other schools or stores the server no longer
	 * lists stay in the table. Listed stores are upserted by replace. An empty reply or an empty
	 * list returns 0 without writing anything or updating the timestamp.
	 */
	public static int refresh(Context context, int school_id) {
		JSONArray jsonObjs;
		try {
			DatabaseHelper dbHelper = DatabaseHelper.getInstance(context,
					"beeclientuser");
			// The writable database is opened before the network call, so a failure to open it
			// returns 0 without making a request.
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			Map<String, String> parameters = new HashMap<String, String>();
			String path = "http://bee-api.example:8888/index.php/shop/member/schoolstorelist";
			parameters.put("school_id", String.valueOf(school_id));
			Log.i("a", path);
			String resp = HttpUtil.getResponseStr(path, parameters);
			if (resp == null || resp.trim().equals("")) {
				return 0;
			}
			int counts;
			try {
				JSONObject jsObj = new JSONObject(resp);
				jsonObjs = jsObj.getJSONArray("storelist");
				counts = jsonObjs.length();
				if (counts <= 0) {
					return 0;
				}
				Log.i("beginTransaction", "beginTransaction");
				db.beginTransaction();
				try {
					for (int i = 0; i < counts; i++) {
						JSONObject item = jsonObjs.getJSONObject(i);
						int store_id = item.optInt("store_id", 0);
						// Entries without a positive store_id are skipped but still counted. A
						// list of 3 with one id 0 stores 2 rows and returns 3.
						if (store_id > 0) {
							ContentValues cv = new ContentValues();
							cv.put("store_id", store_id);
							cv.put("store_name", item.optString("store_name",
									""));
							cv.put("store_address",
									item.optString("store_address", ""));
							cv.put("store_contact",
									item.optString("store_contact", ""));
							cv.put("store_email",
									item.optString("store_email", ""));
							cv.put("store_phone",
									item.optString("store_phone", ""));
							cv.put("store_desc",
									item.optString("store_desc", ""));
							cv.put("store_service",
									item.optString("store_service", ""));
							cv.put("store_icon",
									item.optString("store_icon", ""));
							cv.put("opening_text",
									item.optString("opening_text", ""));
							cv.put("active_title",
									item.optString("active_title", ""));
							// Numeric columns are stored as ints, with 0 for missing or
							// non-numeric values, and the text columns fall back to "".
							cv.put("opening_status",
									item.optInt("opening_status", 0));
							cv.put("active_id", item.optInt("active_id", 0));
							cv.put("active_method",
									item.optInt("active_method", 0));
							cv.put("active_rate", item.optInt("active_rate", 0));
							cv.put("active_min_cash",
									item.optInt("active_min_cash", 0));
							cv.put("is_online_shop",
									item.optInt("is_online_shop", 0));
							cv.put("active_min_cash",
									item.optInt("active_min_cash", 0));
							cv.put("active_min_cash",
									item.optInt("active_min_cash", 0));
							// the server's "index" field is stored in column index_store
							cv.put("index_store",
									item.optInt("index", 0));
							cv.put("at_1",
									item.optString("at_1", ""));
							cv.put("at_2",
									item.optString("at_2", ""));
							cv.put("at_3",
									item.optString("at_3", ""));
							cv.put("at_4",
									item.optString("at_4", ""));
							cv.put("at_5",
									item.optString("at_5", ""));
							
							db.replace("store", null, cv);
						}
					}
					// The fetch time is recorded only after every row was written without an
					// exception, and before the transaction is marked successful.
					Config.setLastgetstore(context);
					db.setTransactionSuccessful();
				} catch (Exception e) { 
					e.printStackTrace();
					// Returning here still runs the finally block. endTransaction then rolls back
					// every row written in this call because setTransactionSuccessful was never
					// reached.
					return 0;
				} finally {
					db.endTransaction();
				}
				return counts;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Returns a store only when the reply's int "rs" is positive. {"rs":0} gives null, and a reply
	 * without "rs" makes getInt throw, which also gives null. {"rs":1,"store_id":5} gives store 5
	 * with every other field at its default. store_intro, store_offline_active and the two
	 * discount rates are filled here but have no column in refresh or getStore.
	 */
	public static ShopStore parseStoreInfo(String json) {
		ShopStore newshop = null;

		@SuppressWarnings("unused")
		JSONTokener jt = new JSONTokener(json);
		try {
			Log.w("json:show", json);
			JSONObject jsonObject = new JSONObject(json);

			int rs = jsonObject.getInt("rs");
			if (rs > 0) {
				newshop = new ShopStore();
				newshop.store_id = jsonObject.optInt("store_id");
				newshop.store_username = jsonObject.optString("store_username");
				newshop.store_name = jsonObject.optString("store_name");
				newshop.store_manager = jsonObject.optString("store_manager");
				newshop.store_address = jsonObject.optString("store_address");
				newshop.store_contact = jsonObject.optString("store_contact");
				newshop.store_email = jsonObject.optString("store_email");
				newshop.store_phone = jsonObject.optString("store_phone");
				newshop.store_desc = jsonObject.optString("store_desc");
				newshop.store_service = jsonObject.optString("store_service");
				newshop.store_icon = jsonObject.optString("store_icon");
				newshop.opening_status = jsonObject.optInt("opening_status", 0);
				newshop.opening_text = jsonObject
						.optString("opening_text", "");
				newshop.active_title = jsonObject.optString("active_title", "");
				newshop.active_id = jsonObject.optInt("active_id", 0);
				newshop.active_method = jsonObject.optInt("active_method", 0);
				newshop.active_rate = jsonObject.optInt("active_rate", 0);
				newshop.active_min_cash = jsonObject
						.optInt("active_min_cash", 0);
				newshop.store_intro = jsonObject.optString("store_intro", "");
				newshop.store_offline_active = jsonObject.optString(
						"store_offline_active", "");

				// The server field "index" maps straight to the index field here; only the
				// database copy uses the name index_store.
				newshop.index = jsonObject.optInt("index", 0);
				newshop.at_1 = jsonObject.optString("at_1", "");
				newshop.at_2 = jsonObject.optString("at_2", "");
				newshop.at_3 = jsonObject.optString("at_3", "");
				newshop.at_4 = jsonObject.optString("at_4", "");
				newshop.at_5 = jsonObject.optString("at_5", "");
				
				// Both discount rates default to 0.0 when missing, so a store without discounts
				// reads as rate 0.
				newshop.discount_usu_rate = jsonObject.optDouble("discount_usu_rate", 0.0);
				newshop.discount_rate = jsonObject.optDouble("discount_rate", 0.0);

			}
		} catch (Exception e) {
			Log.w("Exception", e);
			newshop = null;
		}

		return newshop;
	}

	/**
	 * 
	 * @param id
	 *            商家ID
	 */
	public static ShopStore pullinfo(int id) {

		// The id is sent under the parameter name "storeid". A null result covers both a failed
		// request and a reply whose rs is not positive.
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("storeid", String.valueOf(id).toString());
		String path = "http://bee-api.example:8888/index.php/shop/member/store";
		Log.i("path", path);
		ShopStore shopStore;
		try {
			String resp = HttpUtil.getResponseStr(path, parameters);
			Log.i("mylog", resp);
			shopStore = parseStoreInfo(resp);
		} catch (Exception e) {
			Log.i("mylog", "ExceptionException");
			shopStore = null;
		}

		return shopStore;
	}

	/**
	 * Returns the store count only when storelist is non-empty, and 0 otherwise. If one element
	 * fails to parse, the method returns 0, but shopStoreMap keeps the stores added before the
	 * failure. For example, a list of 3 whose third element is not an object leaves 2 stores in
	 * the map and returns 0.
	 */
	public static int ParseStoreList(String json) {

		int counts = 0;
		try {
			JSONObject jsObj = new JSONObject(json);
			JSONArray jsonObjs = jsObj.getJSONArray("storelist");
			counts = jsonObjs.length();
			// Clearing happens only after the storelist array is found. A reply without it leaves
			// the previous contents untouched, while an empty array leaves the list empty.
			shopStoreMap.clear();
			if (counts > 0) {
				for (int i = 0; i < counts; i++) {
					JSONObject item = jsonObjs.getJSONObject(i);
					ShopStore newshop = new ShopStore();
					newshop.store_id = item.optInt("store_id");
					newshop.store_username = item.optString("store_username");
					newshop.store_name = item.optString("store_name");
					newshop.store_manager = item.optString("store_manager");
					newshop.store_address = item.optString("store_address");
					newshop.store_contact = item.optString("store_contact");
					newshop.store_email = item.optString("store_email");
					newshop.store_phone = item.optString("store_phone");
					newshop.store_desc = item.optString("store_desc");
					newshop.store_service = item.optString("store_service");
					newshop.store_icon = item.optString("store_icon");
					newshop.opening_status = item.optInt("opening_status", 0);
					newshop.opening_text = item.optString("opening_text", "");
					newshop.active_title = item.optString("active_title", "");
					newshop.active_id = item.optInt("active_id", 0);
					newshop.active_method = item.optInt("active_method", 0);
					newshop.active_rate = item.optInt("active_rate", 0);
					newshop.active_min_cash = item.optInt("active_min_cash", 0);
					newshop.store_intro = item.optString("store_intro", "");
					newshop.store_offline_active = item.optString(
							"store_offline_active", "");
					
					newshop.at_1 = item.optString("at_1", "");
					newshop.at_2 = item.optString("at_2", "");
					newshop.at_3 = item.optString("at_3", "");
					newshop.at_4 = item.optString("at_4", "");
					newshop.at_5 = item.optString("at_5", "");
					newshop.index = item.optInt("index", 0);
					
					newshop.discount_usu_rate = item.optDouble("discount_usu_rate", 0.0);
					newshop.discount_rate = item.optDouble("discount_rate", 0.0);
					
					// Every parsed store's active_title is logged, and it is "" when the server
					// omits it.
					Log.i("mylog", newshop.active_title);
					shopStoreMap.add(newshop);
				}
				return counts;
			}

		} catch (Exception e) {
			Log.w("Exception", e);
		}
		return 0;
	}
}
