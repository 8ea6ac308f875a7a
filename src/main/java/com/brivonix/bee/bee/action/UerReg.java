/*
 * Submits a registration built from its public fields and keeps the result as an integer code plus
 * a message in errormsg. Callers set username, password, mobile, sms_code and reg_code, then call
 * doreg and read errormsg.
 */
package com.brivonix.bee.bee.action;

import android.util.Log;

import com.brivonix.bee.bee.api.HttpUtil;

import java.util.HashMap;
import java.util.Map;

public class UerReg {
	public String username;
	public String password;
	public String mobile;
	public String errormsg = "";
	public String sms_code="";
	public String reg_code="";

	/**
	 * Returns -2 without contacting the server if username, password or sms_code is null or empty;
	 * in that case setErrormsg is not called and errormsg keeps its old value. The mobile and
	 * reg_code values are put into the parameters unchecked. An empty reply or a request that
	 * throws gives -1000, non-numeric text gives -3000, and otherwise the parsed integer is
	 * returned.
	 */
	public int doreg() {
		int rsint = -2;
		if (username == null || username.equals("")) {
		} else {
			if (password == null || password.equals("")) {
			} else {

				if (sms_code == null || sms_code.equals("")) {
				} else {

					Map<String, String> params = new HashMap<String, String>();
					params.put("username", username);
					params.put("password", password);
					params.put("mobile", mobile);
					params.put("code", sms_code);
					params.put("reg_code", reg_code);

					String path = "http://api.example:8888/index.php/clientapi/info/reg";

					Log.i("mylog0", path);
					rsint = -1000;
					try {

						String regrs = HttpUtil.getResponseStr(path, params);
						Log.i("mylog0", regrs);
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
			}
		}
		return rsint;

	}

	/**
	 * Adds a text for -9 beyond the codes handled in UerCode. Values above zero clear the message.
	 */
	void setErrormsg(int rsint) {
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
				
			case -9:
				errormsg = "手机号已存在";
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
