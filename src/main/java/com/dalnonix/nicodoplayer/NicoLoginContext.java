/*
 * Holds a login cookie store and a premium flag, and renders cookies as the semicolon-separated
 * name=value string that a Cookie header uses.
 */
package com.dalnonix.nicodoplayer;

import android.text.TextUtils;

import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

public class NicoLoginContext {
	private CookieStore mCookieStore = null;
	private boolean mPremium = false;

	public void setCookie(CookieStore cookieStore)
	{
		mCookieStore = cookieStore;
	}
	public CookieStore getCookie()
	{
		return mCookieStore;
	}
	
	/**
	 * Joins every cookie as name=value with "; " between them, e.g. a=1; b=2. With no store or no
	 * cookies the result is empty.
	 */
	public String getCookieStrings() {
		String result = "";
		if(mCookieStore != null) {
			List<Cookie> cookies = mCookieStore.getCookies();
			for (Cookie cookie : cookies) {
				if(TextUtils.isEmpty(result)) {
					result = cookie.getName() + "=" + cookie.getValue();
				}
				else {
					result = result + "; " + cookie.getName() + "=" + cookie.getValue();
				}
			}
		}
		return result;
	}
	
	/**
	 * Starts from this context's cookies and appends each cookie of the given store whose
	 * name=value text is not already contained in the result. For example, own a=1 plus a given
	 * store holding a=1 and c=3 gives a=1; c=3.
	 */
	public String getCookieStrings(CookieStore cookie) {
		String result = getCookieStrings();

		if(cookie != null) {
			List<Cookie> cookies = cookie.getCookies();
			for (Cookie c : cookies) {
				if(TextUtils.isEmpty(result)) {
					result = c.getName() + "=" + c.getValue();
				}
				else {
					if(!result.contains(c.getName() + "=" + c.getValue())) {
						result = result + "; " + c.getName() + "=" + c.getValue();
					}
				}
			}
		}
		return result;
	}

	public void setPremium(boolean premium)
	{
		mPremium = premium;
	}
	public boolean isPremium()
	{
		return mPremium;
	}
}
