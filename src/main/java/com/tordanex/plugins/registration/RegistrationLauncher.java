/*
 * Cordova plugin that opens the Registration activity for a result and returns what the user
 * entered to JavaScript. execute starts the activity with the first argument as the error text and
 * keeps the callback in a field. onActivityResult later answers that callback with a JSON object
 * holding username, password and action.
 */
package com.tordanex.plugins.registration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationLauncher extends CordovaPlugin {
	public static final String ERROR_TEXT = "com.tordanex.plugins.registration.MESSAGE";

	static final int REGISTRATION_REQUEST = 2; // The request code

	/**
	 * Holds the pending callback between execute and onActivityResult. A second call before the
	 * first result arrives replaces it, so only the latest caller is answered.
	 */
	private CallbackContext callbackContext;

	@Override
	public boolean execute(String function, JSONArray args,
			CallbackContext callbackContext) throws JSONException {

		// Every action name is accepted, because function is never checked.
		showRegistrationView(args.getString(0), callbackContext);

		return true;
	}

	private void showRegistrationView(String errMsg,
			CallbackContext callbackContext) {
		this.callbackContext = callbackContext;
		Context context = cordova.getActivity().getApplicationContext();
		Intent intent = new Intent(context, Registration.class);
		intent.putExtra(ERROR_TEXT, errMsg);

		cordova.startActivityForResult(this, intent, REGISTRATION_REQUEST);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == REGISTRATION_REQUEST) {
			// Any other result code, such as RESULT_CANCELED, sends no callback at all.
			if (resultCode == Activity.RESULT_OK) {
				JSONObject jo = new JSONObject();

				try {
					String userName = intent.getStringExtra("USERNAME");
					String password = intent.getStringExtra("PASSWORD");
					String action = intent.getStringExtra("ACTION");
					jo.put("username", userName);
					jo.put("password", password);
					jo.put("action", action);
					callbackContext.success(jo);
				} catch (JSONException e) {
					Log.d("LOG","This should never happen");
					callbackContext.error("Error from Registration Form");
				}
			}
		}
	}
}
