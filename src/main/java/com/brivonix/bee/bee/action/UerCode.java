/*
 * Requests a verification code for a mobile number and turns the server's plain-integer reply into
 * a status code and a message stored in the static errormsg field. Callers read errormsg after
 * docode. Because both fields are static, each call overwrites the message left by the one before.
 */
package com.brivonix.bee.bee.action;

import android.util.Log;

import com.brivonix.bee.bee.api.HttpUtil;

import java.util.HashMap;
import java.util.Map;

public class UerCode {
	public static String errormsg = "";
	
	public static String mobile;

	/**
	 * Returns 0 without a request when mobile is null or empty, and errormsg is left unchanged in
	 * that case. Otherwise the reply body must be a bare integer. An empty reply or a request that
	 * throws gives -1000, and non-numeric text gives -3000. For example, a reply of "-80" returns
	 * -80.
	 */
	public static int docode(String mobile) {
		int rsint = 0;
		if (mobile == null || mobile.equals("")) {
		} else {
			Map<String, String> params = new HashMap<String, String>();
			params.put("mobile", mobile);
			String path = "http://api.example:8888/index.php/memberapi/mobileCode";
			rsint = -1000;
			try {

				String regrs = HttpUtil.getResponseStr(path, params);
				Log.i("mylogdddddddddddddddddd", regrs);
				if (regrs == null || regrs.equals("")) {
					rsint = -1000;
				} else {

					try {
						rsint = Integer.valueOf(regrs);
						
						Log.i("mylog", regrs);
					} catch (Exception e) {
						rsint = -3000;
					}

				}
			} catch (Exception e) {
			}

			setErrormsg(rsint);

		}
		return rsint;

	}

	/**
	 * Codes above zero clear the message. Zero and each listed negative code map to a fixed text,
	 * and any other value gets the default text.
	 */
	static void setErrormsg(int rsint) {
		if (rsint > 0) {
			errormsg = "";
		} else {

			switch (rsint) {
			case 0:
				errormsg = "未知错误";
				break;
			case -1:
				errormsg = "未知错误";
				break;
			case -2:
				errormsg = "不完整信息";
				break;
			case -3:
				errormsg = "用户名已存在";
				break;
			case -4:
				errormsg = "未知错误";
				break;
			case -10:
				errormsg = "注册失败";
				break;

			case -80:
				errormsg = "验证码错误";
				break;
				
			case -1000:
				errormsg = "网络连接错误";
				break;
			case -3000:
				errormsg = "系统错误";
				break;
			case -2000:
				errormsg = "您的输入有误";
				break;

			default:
				errormsg = "未知错误";
				break;
			}

		}
	}
}
