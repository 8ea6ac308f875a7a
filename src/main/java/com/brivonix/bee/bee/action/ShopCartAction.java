/*
 * Submits the shopping cart to the server as a new order and returns the server's integer reply.
 * SubmitCart walks the cart's map by position. It looks up each key in GoodsAction.goodsMap to get
 * a goods_id and pairs it with the quantity at that position, building two parallel
 * comma-terminated strings. The delivery details, payment fields, activity id and red-cash flag
 * come from the static MainActivity.shopingCart, not from the argument. The method returns 0 when
 * nothing can be submitted or the reply is not an integer.
 */
package com.brivonix.bee.bee.action;

import android.util.Log;

import com.brivonix.bee.bee.api.HttpUtil;
import com.brivonix.bee.bee.component.ShopingCart;
import com.brivonix.bee.bee.main.MainActivity;

import java.util.HashMap;
import java.util.Map;

public class ShopCartAction {

	public static int SubmitCart(ShopingCart shopingcart, int member_id,
			String reg_code) {
		int rs = 0;
		int len = shopingcart.map.size();
		int true_len = 0;
		String goods_string = "";
		String goods_num_string = "";
		// Worked example: entries (4→2), (9→0), (11→1), where keys 4 and 11 map to goods ids 104
		// and 111. This gives goods_string "104,111," and goods_num_string "2,1,", with true_len
		// 2.
		for (int i = 0; i < len; i++) {
			int k = shopingcart.map.keyAt(i);
			int num = MainActivity.shopingCart.map.valueAt(i);
			if (num > 0) {
				true_len++;
				// An item missing from goodsMap still counts in true_len but is not sent. That is
				// why the check below also tests goods_string.
				if (GoodsAction.goodsMap.get(k) != null) {
					goods_string += GoodsAction.goodsMap.get(k).goods_id + ",";
					goods_num_string += num + ",";
				}
			}
		}
		// This check returns 0 without a request when every quantity is 0, or when no
		// positive-quantity item resolved to a goods entry.
		if (true_len == 0 || goods_string.trim().equals("")) {
			return rs;
		}
		Map<String, String> parameters = new HashMap<String, String>();
		String path = "http://bee-api.example:8888/index.php/shop/member/create";
		Log.i("path", path);
		parameters.put("store_id", String.valueOf(shopingcart.getStore_id()));
		parameters.put("member_id", String.valueOf(member_id));
		parameters.put("goods_string", goods_string);
		parameters.put("booking_address",
				MainActivity.shopingCart.booking_address);
		parameters.put("booking_link_name",
				MainActivity.shopingCart.booking_link_name);
		parameters.put("booking_phone", MainActivity.shopingCart.booking_phone);
		parameters.put("pay_password", MainActivity.shopingCart.pay_password);
		parameters.put("booking_pay_method",
				MainActivity.shopingCart.booking_pay_method + "");
		parameters.put("active_id", MainActivity.shopingCart.active_id + "");
		parameters.put("goods_num_string", goods_num_string);
		parameters.put("reg_code", reg_code);
		// The boolean is sent as "1" or "0".
		if (MainActivity.shopingCart.is_red_cash_pay) {
			parameters.put("red_cash_pay", "1");
		} else {
			parameters.put("red_cash_pay", "0");
		}
		try {
			String resp = HttpUtil.getResponseStr(path, parameters);
			Log.i("loginrs", resp);
			// A reply that is not a plain integer, null included, throws NumberFormatException.
			// The exception is caught and the result becomes 0.
			rs = Integer.parseInt(resp);

		} catch (Exception e) {
			e.printStackTrace();
			rs = 0;
		}
		return rs;
	}
}
