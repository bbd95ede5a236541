package com.tordanex.plugins.dbcredential;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class DbCredential extends CordovaPlugin {
	
	@Override
	public boolean execute(String function, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		
		if (function.equals("setSqlitePassphrase")) {
			setSqlitePassphrase(args.getString(0), callbackContext);
			return true;
		}
		
		return false;
	}

	/**
	 * Saves the passphrase in the private "com.tordanex.keychain" preferences under
	 * "sqlitepassphrase". apply() writes to disk asynchronously, so success is reported before the
	 * write completes.
	 */
	private void setSqlitePassphrase(String passphrase, CallbackContext callbackContext) {
		Activity activity = cordova.getActivity();
		SharedPreferences pref = activity.getSharedPreferences("com.tordanex.keychain", Context.MODE_PRIVATE);
		pref.edit().putString("sqlitepassphrase", passphrase).apply();
		callbackContext.success();
	}	
}
