/*
 * Fetches the school list from the server, either as School objects in memory (pullList and
 * ParseSchoolList) or into the local "school" table of the "beeclientuser" database (refresh).
 * getSchool reads one row back from that table, so it finds nothing until refresh has stored the
 * school. Errors are mostly swallowed: pullList and getSchool return null, and refresh returns 0.
 */
package com.brivonix.bee.bee.action;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.brivonix.bee.bee.api.DatabaseHelper;
import com.brivonix.bee.bee.api.HttpUtil;
import com.brivonix.bee.bee.component.School;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SchoolAction {

	/**
	 * Any exception leaves the list null, with nothing logged, so null is the only sign of
	 * failure.
	 */
	public static ArrayList<School> pullList() {

		ArrayList<School> beelist = null;
		Map<String, String> parameters = new HashMap<String, String>();
		String path = "http://bee-api.example:8888/index.php/clientapi/school/getlist";
		try {
			String resp = HttpUtil.getResponseStr(path, parameters);
			beelist = ParseSchoolList(resp);
		} catch (Exception e) {
		}
		return beelist;
	}

	/**
	 * Entries with a non-positive school_id or an empty school_name are skipped without error. For
	 * example, [{"school_id":3,"school_name":"A"},{"school_id":0,"school_name":"B"}] yields a
	 * single school with id 3.
	 */
	public static ArrayList<School> ParseSchoolList(String json) {
		ArrayList<School> list = null;
		try {
			JSONArray jsonObjs = new JSONArray(json);
			int counts = jsonObjs.length();
			list = new ArrayList<School>();
			if (counts > 0) {
				for (int i = 0; i < counts; i++) {
					JSONObject item = jsonObjs.getJSONObject(i);
					int school_id = item.optInt("school_id", 0);
					String school_name = item.optString("school_name", "");
					if (school_id > 0 && !school_name.equals("")) {
						School newschool = new School();
						newschool.school_id = school_id;
						newschool.school_name = school_name;
						list.add(newschool);
					}
				}
			}
		} catch (Exception e) {
			Log.w("Exception", e);
			list = null;
		}
		return list;
	}

	/**
	 * A non-positive id returns null without opening the database. When several rows match, only
	 * the first is used. If a column is absent, getColumnIndex returns -1 and the read throws; the
	 * exception is caught and the method returns null.
	 */
	public static School getSchool(Context context, int school_id) {
		School school;
		Cursor cursor;
		SQLiteDatabase db;
		try {
			if (school_id > 0) {
				DatabaseHelper dbHelper = DatabaseHelper.getInstance(context,
						"beeclientuser");
				db = dbHelper.getReadableDatabase();
				cursor = db
						.query("school", null, "school_id=?",
								new String[] { "" + school_id }, null, null,
								null, null);
				if (cursor.moveToNext()) {
					school = new School();
					school.school_id = cursor.getInt(cursor
							.getColumnIndex("school_id"));
					school.school_name = cursor.getString(cursor
							.getColumnIndex("school_name"));
					return school;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static int refresh(Context context) {
		JSONArray jsonObjs;
		try {
			Map<String, String> parameters = new HashMap<String, String>();
			String path = "http://bee-api.example:8888/index.php/clientapi/school/getlist";
			String resp = HttpUtil.getResponseStr(path, parameters);

			// An empty reply returns before the database is touched, so the schools already stored
			// are kept.
			if (resp == null || resp.trim().equals(""))
				return 0;
			int counts;
			try {
 
				jsonObjs = new JSONArray(resp);
				counts = jsonObjs.length();
				ArrayList<School> schools = new ArrayList<School>();
				// An empty array also returns before the delete, which leaves the existing rows in
				// place.
				if (counts <= 0) {
					return 0;
				}
				DatabaseHelper dbHelper = DatabaseHelper.getInstance(context,
						"beeclientuser");
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				try {
					// the school table is fully replaced by the server list
					db.beginTransaction();
					// The delete runs inside the transaction. If the loop throws, endTransaction
					// runs without setTransactionSuccessful and the delete is rolled back, so the
					// old rows survive.
					db.delete("school", null, null);
					for (int i = 0; i < counts; i++) {
						JSONObject item = jsonObjs.getJSONObject(i);
						int school_id = item.optInt("school_id", 0);
						String school_name = item.optString("school_name",
								"");
						String store_ids = item.optString("store_ids", "");
						// This is the same filter ParseSchoolList uses. Skipped entries still
						// count toward the returned value: 3 entries with one invalid store 2 rows
						// and return 3.
						if (school_id > 0 && !school_name.equals("")) {
							ContentValues cv = new ContentValues();
							cv.put("school_id",
									item.optString("school_id", ""));
							cv.put("school_name",
									item.optString("school_name", ""));
							cv.put("store_ids",
									item.optString("store_ids", ""));
							// replace is SQLite's INSERT OR REPLACE, so a row that conflicts with
							// a table constraint replaces the old row instead of failing the
							// batch.
							db.replace("school", null, cv);
						}
					}
					db.setTransactionSuccessful();
				} catch (Exception e) {
					e.printStackTrace();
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
}
