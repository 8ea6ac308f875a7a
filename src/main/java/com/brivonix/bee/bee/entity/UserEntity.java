/*
 * Keeps a user's login name, password and cookie map, and pushes the cookies into the WebView
 * cookie store so that pages loaded in a WebView carry them. invalidateUser clears only the
 * credentials, not the cookies.
 */
package com.brivonix.bee.bee.entity;

import android.content.Context;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.Map;

public class UserEntity {

	private String mUsername;
	private String mPassword;
	private Context mContext;

	public UserEntity(Context context, String mUsername, String mPassword) {
		mContext = context;
		this.mUsername = mUsername;
		this.mPassword = mPassword;
	}

	public String getUsername() {
		return mUsername;
	}

	public void setUsername(String mUsername) {
		this.mUsername = mUsername;
	}

	public String getPassword() {
		return mPassword;
	}

	public void setPassword(String mPassword) {
		this.mPassword = mPassword;
	}

	public void invalidateUser() {
		mUsername = null;
		mPassword = null;
	}

	private Map<String, String> cookies = null;

	public Map<String, String> getCookies() {
		return cookies;
	}

	/**
	 * Joins the entries as key=value separated by semicolons. For example, {a=1, b=2} gives
	 * a=1;b=2, in the order of the map's key iteration. The trailing semicolon is dropped, and an
	 * empty map yields an empty string.
	 */
	public String getCookieString() {
		StringBuilder result = new StringBuilder();

		for (String key : cookies.keySet()) {
			result.append(key).append("=").append(cookies.get(key)).append(";");
		}
		if (result.length() > 0) {
			result.deleteCharAt(result.length() - 1);
		}

		return result.toString();
	}

	public void setCookies(Map<String, String> cookies) {
		this.cookies = cookies;
		String cookieStr = getCookieString();

		// createInstance must precede CookieSyncManager.getInstance, which otherwise throws. sync
		// then flushes the cookie to persistent storage.
		CookieSyncManager.createInstance(mContext);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.setCookie("bbs.bee.example", cookieStr);
		Log.d("jd", "cookies set");
		CookieSyncManager.getInstance().sync();
	}

	public Context getContext() {
		return mContext;
	}

	public void setContext(Context mContext) {
		this.mContext = mContext;
	}
}
