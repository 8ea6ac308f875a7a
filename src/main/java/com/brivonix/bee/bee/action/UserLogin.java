/*
 * Logs a member in by username or by mobile number. Each path uses loginUserInfo to fill
 * Config.LoginInfo and then records the login in the local "beeclientuser" database. On success it
 * writes the login_member row and the last_username entry. The result is returned as an integer
 * code, with the matching message left in errormsg. Callers set username and password first.
 */
package com.brivonix.bee.bee.action;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.brivonix.bee.bee.api.DatabaseHelper;
import com.brivonix.bee.bee.api.HttpUtil;
import com.brivonix.bee.bee.main.Config;

import java.util.HashMap;
import java.util.Map;

public class UserLogin {

	public String username;
	public String password;
	public String errormsg = "";

	/**
	 * Returns -2000 without a request when username or password is null or empty. Otherwise it
	 * returns loginUserInfo's code: the server's rs, or -3 for a reply that cannot be read. A
	 * request that throws gives -1000. setErrormsg runs on every path, so errormsg always matches
	 * the returned code. If the database write fails, the error is only printed and the login
	 * still returns its positive code.
	 */
	public int doLogin(Context context) {
		
		int rsint = -2000;
		if (username == null || username.equals("")) {
		} else {
			if (password == null || password.equals("")) {
			} else {

				Map<String, String> params = new HashMap<String, String>();
				params.put("username", username);
				params.put("password", password);
				String path = "http://api.example:8888/index.php/clientapi/info/login";

				Log.i("loginhttp",path);
				
				try {
					String loginrs = HttpUtil.getResponseStr(path, params);
					Log.i("loginrs",loginrs);
					rsint = UserInfo.loginUserInfo(loginrs);
					if (rsint > 0) {
						
						 try { 
							 
							    // addtime is kept in whole seconds; for example, 12,345 ms becomes
							    // 12.
							    Long tsLong = System.currentTimeMillis()/1000;
					
								DatabaseHelper dbHelper = DatabaseHelper.getInstance(context, "beeclientuser");
								SQLiteDatabase db = dbHelper.getWritableDatabase();
							    ContentValues memberValues = new ContentValues();
						        memberValues.put("member_id", Config.LoginInfo.member_id);
						        memberValues.put("member_username", Config.LoginInfo.member_username);
						        memberValues.put("login_mark", Config.LoginInfo.login_mark);						        
						        memberValues.put("lastlogin", Config.LoginInfo.lastlogin);
						        // replace performs an insert-or-replace. A repeated login
						        // therefore overwrites any row that clashes on the table's unique
						        // keys instead of failing.
						        db.replace("login_member", null, memberValues);		
				
								
								 ContentValues values = new ContentValues();
							        values.put("last_username", Config.LoginInfo.member_username);
							        values.put("addtime",tsLong);
							        db.replace("last_username", null, values);	       
	
							} catch (Exception e) { 
								
							    e.printStackTrace(); 
							}
					
						

					}

				} catch (Exception e) {
					Log.i("mylog","ExceptionException");
					rsint = -1000;
				}

			}
		}
		setErrormsg(rsint);
		return rsint;

	}

	/**
	 * Follows the same flow as doLogin, but sends username as the "mobile" parameter to the
	 * mobile-login endpoint. The return codes and local writes are the same.
	 */
	public int mobileLogin(Context context) {

		int rsint = -2000;
		if (username == null || username.equals("")) {
		} else {
			if (password == null || password.equals("")) {
			} else {

				Map<String, String> params = new HashMap<String, String>();
				params.put("mobile", username);
				params.put("password", password);
				String path = "http://api.example:8888/index.php/clientapi/info/mobilelogin";

				Log.i("loginhttp",path);
				
				try {
					String loginrs = HttpUtil.getResponseStr(path, params);
					Log.i("loginrs",loginrs);
					rsint = UserInfo.loginUserInfo(loginrs);
					if (rsint > 0) {
						
						 try { 
							 
							    Long tsLong = System.currentTimeMillis()/1000;
					
								DatabaseHelper dbHelper = DatabaseHelper.getInstance(context, "beeclientuser");
								SQLiteDatabase db = dbHelper.getWritableDatabase();
							    ContentValues memberValues = new ContentValues();
						        memberValues.put("member_id", Config.LoginInfo.member_id);
						        memberValues.put("member_username", Config.LoginInfo.member_username);
						        memberValues.put("login_mark", Config.LoginInfo.login_mark);						        
						        memberValues.put("lastlogin", Config.LoginInfo.lastlogin);
						        db.replace("login_member", null, memberValues);		
				
								
								 ContentValues values = new ContentValues();
							        values.put("last_username", Config.LoginInfo.member_username);
							        values.put("addtime",tsLong);
							        db.replace("last_username", null, values);	       
	
							} catch (Exception e) { 
								
							    e.printStackTrace(); 
							}
					
						

					}

				} catch (Exception e) {
					Log.i("mylog","ExceptionException");
					rsint = -1000;
				}

			}
		}
		setErrormsg(rsint);
		return rsint;

	}	
	
	/**
	 * Here -3 maps to a login-failure text rather than the username text used for registration.
	 * Positive codes clear the message.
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
			case -9:
				errormsg = "手机号已存在";
				break;
			case -3:
				errormsg = "登陆失败。请检查您的账号和密码";
				break;
			case -4:
				errormsg = "未知错误";
				break;
			case -10:
				errormsg = "注册失败";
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
