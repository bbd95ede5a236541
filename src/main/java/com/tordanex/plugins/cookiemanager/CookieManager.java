/*
 * Cordova plugin that clears the WebView's session cookie for one site while keeping the site's
 * other cookies. deleteSessionCookie reads the site's cookie string and drops JSESSIONID entries.
 * It then removes all session cookies, sets the kept name=value pairs again and flushes the cookie
 * store.
 */
package com.tordanex.plugins.cookiemanager;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class CookieManager extends CordovaPlugin{

	@Override
	public boolean execute(String function, JSONArray args,
			CallbackContext callbackContext) throws JSONException {

		if (function.equals("deleteSessionCookie")) {
			
			deleteSessionCookie(args.getString(0), callbackContext);
			return true;
		}
		
		return false;
	}

	/**
	 * Splits "a=1; JSESSIONID=x; b=2" on ';' and trims each piece, giving [a=1, b=2]; an entry is
	 * dropped when JSESSIONID appears anywhere in it, name or value.
	 */
	private List<String> getFilteredCookies(String cookie) {
		List<String> validCookies = new ArrayList<String>();

		String[] cookies = cookie.split(";");
		for (String cook : cookies) {
			cook = cook.trim();
			if (!cook.contains("JSESSIONID")) {
				validCookies.add(cook);
			}
		}

		return validCookies;
	}
	
	
	private void deleteSessionCookie(String siteURL, CallbackContext cbContext) {
		android.webkit.CookieManager cm = android.webkit.CookieManager.getInstance();
        String cookie = cm.getCookie(siteURL);
        // A site with no cookies gives null: there is nothing to keep.
        List<String> cookiesToSet = cookie == null ? new ArrayList<String>() : getFilteredCookies(cookie);
        // This removes session cookies for every site, not just siteURL. The kept pairs are then
        // set again with no expiry, so they become session cookies themselves.
        cm.removeSessionCookie();
        for (String fineCookie : cookiesToSet) {
        	cm.setCookie(siteURL, fineCookie);
        }
        
        android.webkit.CookieManager.getInstance().flush();
        
        // Returns the cookie string as it was before filtering, null when there was none.
        cbContext.success(cookie);
	}

}
