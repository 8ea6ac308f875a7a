/*
 * Loads one store's goods and goods types into two static SparseArrays that the rest of the app
 * reads from. pullInfo empties both arrays, posts the store id through HttpUtil, and then fills
 * the types first and the goods second from the JSON answer. The call blocks, so it must run off
 * the main thread. Because the arrays are static and cleared at the start of each call, they only
 * ever hold the most recent store's data.
 */
package com.brivonix.bee.bee.action;

import android.util.Log;
import android.util.SparseArray;

import com.brivonix.bee.bee.api.HttpUtil;
import com.brivonix.bee.bee.component.Goods;
import com.brivonix.bee.bee.component.GoodsType;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoodsAction {

	// 商品与分类，以列表位置 0..size-1 为键
	public static SparseArray<Goods> goodsMap = new SparseArray<Goods>();
	/**
	 * Keys are positions in the answer, not goods_type_id, so finding a type by its id means
	 * scanning the values.
	 */
	public static SparseArray<GoodsType> goodsTypeMap = new SparseArray<GoodsType>();

	/**
	 * 店铺商品列表。 sends store_id; answer: {"goods":[{goods_id, goods_status, goods_price,
	 * goods_store, goods_buy, goods_view, goods_image, goods_name, goods_content,
	 * goods_createtime, goods_type}, ...], "goodstype":[{goods_type_id, goods_type_name,
	 * goods_type_store}, ...]}. Returns the number of goods, 0 on an error.
	 */
	public static int pullInfo(int store_id) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("store_id", String.valueOf(store_id));
		String path = "http://api.example:8888/index.php/shop/member/goodslist";
		// Clearing before the request means a failed call leaves the arrays empty, or filled only
		// up to the point where parsing stopped.
		goodsMap.clear();
		goodsTypeMap.clear();
		try {
			String resp = HttpUtil.getResponseStr(path, parameters);
			Log.i("mylog", resp);
			JSONObject jsObj = new JSONObject(resp);
			JSONArray types = jsObj.optJSONArray("goodstype");
			if (types != null) {
				for (int i = 0; i < types.length(); i++) {
					JSONObject item = types.getJSONObject(i);
					GoodsType goodsType = new GoodsType();
					goodsType.goods_type_id = item.optInt("goods_type_id");
					goodsType.goods_type_name = item.optString("goods_type_name", "");
					goodsType.goods_type_store = item.optInt("goods_type_store");
					// Position i is the key, so the array maps 0..n-1 to the types in server
					// order.
					goodsTypeMap.put(i, goodsType);
				}
			}
			JSONArray goodslist = jsObj.optJSONArray("goods");
			if (goodslist != null) {
				for (int i = 0; i < goodslist.length(); i++) {
					JSONObject item = goodslist.getJSONObject(i);
					Goods goods = new Goods();
					goods.goods_id = item.optInt("goods_id");
					goods.goods_status = item.optInt("goods_status");
					goods.goods_price = item.optDouble("goods_price", 0);
					goods.goods_store = item.optInt("goods_store");
					goods.goods_buy = item.optInt("goods_buy");
					goods.goods_view = item.optInt("goods_view");
					goods.goods_image = item.optString("goods_image", "");
					goods.goods_name = item.optString("goods_name", "");
					goods.goods_content = item.optString("goods_content", "");
					goods.goods_createtime = item.optString("goods_createtime", "");
					goods.goods_type = item.optInt("goods_type");
					goodsMap.put(i, goods);
				}
			}
		} catch (Exception e) {
			Log.w("Exception", e);
		}
		// Only the goods count is returned. For example, an answer with 5 goods and 2 types gives
		// 5, and the type count has to be read from goodsTypeMap.size().
		return goodsMap.size();
	}
}
