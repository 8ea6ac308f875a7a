package com.brivonix.bee.bee.action;

import android.util.Log;

import com.brivonix.bee.bee.api.HttpUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DoPay {

	/**
	 * 线下扫码支付。 sends store_id, member_id, cash, trade_code_id, password, red_cash_pay ("1"
	 * or "0"), reg_code; answer: {"rs":n}, n>0 success but 4 not completed; -10 not logged in, -3
	 * bad store, -25 wrong password, -35 balance too low, -10000 member locked, -10001 store locked.
	 * 0 on a network or parse error.
	 */
	public static int pay(int store_id, int member_id, double cash, int trade_code_id, String pwd,
			boolean use_red_cash, String reg_code) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("store_id", String.valueOf(store_id));
		params.put("member_id", String.valueOf(member_id));
		params.put("cash", String.valueOf(cash));
		params.put("trade_code_id", String.valueOf(trade_code_id));
		params.put("password", pwd);
		params.put("red_cash_pay", use_red_cash ? "1" : "0");
		params.put("reg_code", reg_code);
		String path = "http://api.example:8888/index.php/offline/member/pay";
		int rs = 0;
		try {
			String resp = HttpUtil.getResponseStr(path, params);
			Log.i("mylog", resp);
			rs = new JSONObject(resp).optInt("rs", 0);
		} catch (Exception e) {
			Log.i("mylog", "ExceptionException");
			rs = 0;
		}
		return rs;
	}
}
