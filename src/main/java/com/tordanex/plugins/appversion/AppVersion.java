/*
 * Cordova plugin that answers the JavaScript action "getAppVersion" with the versionName string of
 * the app's own installed package, read through the PackageManager.
 */
package com.tordanex.plugins.appversion;

import android.content.Context;
import android.content.pm.PackageManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class AppVersion extends CordovaPlugin {

	@Override
	public boolean execute(String function, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		
		if (function.equals("getAppVersion")) {
			getAppVersion(callbackContext);
			return true;
		}
		
		return false;
	}
	
	private void getAppVersion(CallbackContext callbackContext) {
		Context context = cordova.getActivity().getApplicationContext();
		
		try {
			// Flag 0 asks for no extra package details, since only versionName is sent back; a
			// NameNotFoundException goes to the error callback instead.
			callbackContext.success(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
		
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			callbackContext.error("Version Name not found");
		}
	}

}
