/*
 * Wraps the booking endpoints, which are a member's order list, one order with its goods, and a
 * status change. Each method posts form parameters through HttpUtil and blocks until the server
 * answers, so it must run off the main thread. pullBookList and pullBookInfo both turn JSON
 * objects into Book instances through parseBook. pullBookList appends to the shared static
 * bookMap, and pullBookInfo returns a fresh Book that is never stored. Every failure is caught and
 * logged, and the method then returns its failure value instead of throwing.
 */
package com.brivonix.bee.bee.action;

import android.util.Log;

import com.brivonix.bee.bee.api.HttpUtil;
import com.brivonix.bee.bee.component.Book;
import com.brivonix.bee.bee.component.BookGoods;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookAction {

	/**
	 * This list is shared by everything in the process and is only ever appended to here, so a
	 * caller that wants a fresh list clears it before calling pullBookList.
	 */
	public static ArrayList<Book> bookMap = new ArrayList<Book>();

	/**
	 * 我的订单列表，加到 bookMap 后面。 sends member_id; answer: [{booking fields, as in
	 * bookinfo without goods}, ...]. Returns the number of bookings read, 0 on an error.
	 */
	public static int pullBookList(int member_id) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("member_id", String.valueOf(member_id));
		String path = "http://api.example:8888/index.php/shop/member/booklist";
		int counts = 0;
		try {
			String resp = HttpUtil.getResponseStr(path, parameters);
			Log.i("mylog", resp);
			// The answer must be a top-level JSON array. An object or an empty body throws here,
			// and the method then returns 0.
			JSONArray jsonObjs = new JSONArray(resp);
			// The count is the array length. For example, an answer of two objects adds two Books
			// to bookMap and returns 2.
			counts = jsonObjs.length();
			for (int i = 0; i < counts; i++) {
				bookMap.add(parseBook(jsonObjs.getJSONObject(i)));
			}
		} catch (Exception e) {
			Log.w("Exception", e);
			counts = 0;
		}
		return counts;
	}

	/**
	 * 订单详情。 sends member_id, book_id; answer: {"rs":1, booking_id, booking_member_id,
	 * booking_link_name, booking_phone, booking_address, booking_price, booking_pay_method,
	 * booking_pay_status, payinfo, booking_status, booking_create_time, booking_update_time,
	 * booking_store_id, store_name, store_image, store_address, status_name, pay_method_name,
	 * pay_status_name, "goods":[{booking_goods_id, booking_goods_booking, booking_goods_store,
	 * booking_goods_goods, booking_goods_name, booking_goods_price, booking_goods_num}, ...]};
	 * rs<=0 when there is no such booking. null then, or on an error.
	 */
	public static Book pullBookInfo(int member_id, int book_id) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("member_id", String.valueOf(member_id));
		parameters.put("book_id", String.valueOf(book_id));
		String path = "http://api.example:8888/index.php/shop/member/bookinfo";
		try {
			String resp = HttpUtil.getResponseStr(path, parameters);
			Log.i("mylog", resp);
			JSONObject jsonObject = new JSONObject(resp);
			// A missing rs field reads as 0, so an answer without it is treated as no such
			// booking.
			if (jsonObject.optInt("rs") <= 0) {
				return null;
			}
			// The top-level object carries the booking fields next to rs, so it is parsed the same
			// way as an entry of the list answer.
			Book book = parseBook(jsonObject);
			// When the goods array is absent, the Book is returned with bookGoodsList exactly as
			// parseBook's new Book left it.
			JSONArray goods = jsonObject.optJSONArray("goods");
			if (goods != null) {
				for (int i = 0; i < goods.length(); i++) {
					JSONObject item = goods.getJSONObject(i);
					BookGoods bookGoods = new BookGoods();
					bookGoods.booking_goods_id = item.optInt("booking_goods_id");
					bookGoods.booking_goods_booking = item.optInt("booking_goods_booking");
					bookGoods.booking_goods_store = item.optInt("booking_goods_store");
					bookGoods.booking_goods_goods = item.optInt("booking_goods_goods");
					bookGoods.booking_goods_name = item.optString("booking_goods_name", "");
					// A missing or non-numeric price becomes 0 instead of failing the whole order.
					bookGoods.booking_goods_price = item.optDouble("booking_goods_price", 0);
					bookGoods.booking_goods_num = item.optInt("booking_goods_num");
					book.bookGoodsList.add(bookGoods);
				}
			}
			return book;
		} catch (Exception e) {
			Log.w("Exception", e);
		}
		return null;
	}

	/**
	 * 修改订单状态。 sends book_id, member_id, status; answer: {"rs":n}, n>0 success. 0 on a
	 * network or parse error.
	 */
	public static int changeStatus(int book_id, int member_id, int status) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("book_id", String.valueOf(book_id));
		parameters.put("member_id", String.valueOf(member_id));
		parameters.put("status", String.valueOf(status));
		String path = "http://api.example:8888/index.php/shop/member/bookstatus";
		int rs = 0;
		try {
			String resp = HttpUtil.getResponseStr(path, parameters);
			Log.i("mylog", resp);
			// A missing rs field also gives 0, so a caller cannot tell an unreadable answer from a
			// refused change.
			rs = new JSONObject(resp).optInt("rs", 0);
		} catch (Exception e) {
			Log.w("Exception", e);
			rs = 0;
		}
		return rs;
	}

	/**
	 * Shared by the list and detail calls. Any field missing from the JSON becomes 0 for numbers
	 * and "" for strings, so the returned Book never holds null strings from here.
	 */
	static Book parseBook(JSONObject item) {
		Book book = new Book();
		book.booking_id = item.optInt("booking_id");
		book.booking_member_id = item.optInt("booking_member_id");
		book.booking_link_name = item.optString("booking_link_name", "");
		book.booking_phone = item.optString("booking_phone", "");
		book.booking_address = item.optString("booking_address", "");
		book.booking_price = item.optDouble("booking_price", 0);
		book.booking_pay_method = item.optInt("booking_pay_method");
		book.booking_pay_status = item.optInt("booking_pay_status");
		book.payinfo = item.optString("payinfo", "");
		book.booking_status = item.optInt("booking_status");
		book.booking_create_time = item.optString("booking_create_time", "");
		book.booking_update_time = item.optString("booking_update_time", "");
		book.booking_store_id = item.optInt("booking_store_id");
		book.store_name = item.optString("store_name", "");
		book.store_image = item.optString("store_image", "");
		book.store_address = item.optString("store_address", "");
		book.status_name = item.optString("status_name", "");
		book.pay_method_name = item.optString("pay_method_name", "");
		book.pay_status_name = item.optString("pay_status_name", "");
		return book;
	}
}
