/*
 * Cordova plugin that reads and writes text files in the app's private internal files directory.
 * execute dispatches five actions. Three of them work on the one config file named by
 * CONFIGURATION_FILE. writeFile and readFile take a caller-given name, which resolveInDirectory
 * first checks against that directory. Each handled action sends exactly one success or error to
 * its callback, and an unknown action name returns false so Cordova reports it as invalid.
 */
package com.tordanex.plugins.configuration;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class Configuration extends CordovaPlugin {
	/**
	 * File name, relative to getFilesDir(), that readConfigFile, writeConfigFile and
	 * configFileExists all share.
	 */
	static final String CONFIGURATION_FILE = "MobileClient";

	@Override
	public boolean execute(String function, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		if (function.equals("readConfigFile")) {

			readConfigFile(callbackContext);
			return true;

		} else if (function.equals("writeConfigFile")) {

			// args.getString throws JSONException when the argument is missing; it propagates out
			// of execute before any callback is sent.
			writeConfigFile(args.getString(0), callbackContext);
			return true;

		} else if (function.equals("configFileExists")) {

			configFileExists(callbackContext);
			return true;

		} else if (function.equals("writeFile")) {
			writeFile(args.getString(0), args.getString(1), callbackContext);
			return true;
		} else if (function.equals("readFile")) {
			readFile(args.getString(0), callbackContext);

			return true;
		}

		return false;
	}

	private void readConfigFile(CallbackContext callbackContext) {
		Context context = cordova.getActivity().getApplicationContext();
		File fl = new File(context.getFilesDir(), CONFIGURATION_FILE);

		if (fl.exists()) {
			FileInputStream fin = null;
			try {
				fin = new FileInputStream(fl);
				// For a local file, available() gives the bytes left to read, so the buffer is
				// sized to the file length. An empty file gives an empty buffer, which read() fills
				// with 0 bytes, never -1, so the loop stops at 0 and "" is returned.
				byte[] buffer = new byte[fin.available()];

				String returnString = "";
				while (fin.read(buffer) > 0) {
					// Each pass rebuilds the string from the whole buffer using the platform
					// default charset. With the buffer sized to the file, the first read fills it
					// and the next one returns -1.
					returnString = new String(buffer);
				}

				fin.close();

				callbackContext.success(returnString);

			} catch (FileNotFoundException e) {
				callbackContext.error("FileNotFoundException");
				e.printStackTrace();
			} catch (IOException e) {
				callbackContext.error("IOException");
				e.printStackTrace();
			}

		} else {
			Log.d("TORDANEX", "File does not exist");
			callbackContext.error("File Does not exist");
		}

	}

	/**
	 * Creates or truncates the config file and replaces its contents with toWrite in the default
	 * charset. Any exception, including one from a null toWrite, is reported as "IOException".
	 */
	private void writeConfigFile(String toWrite, CallbackContext callbackContext) {
		Context context = cordova.getActivity().getApplicationContext();
		File fl = new File(context.getFilesDir(), CONFIGURATION_FILE);

		try {
			FileOutputStream fos = new FileOutputStream(fl);
			Log.d("TORDANEX", "Output Stream: " + fos.getFD().toString());
			fos.write(toWrite.getBytes());
			fos.close();
			callbackContext.success();
		} catch (Exception e) {
			callbackContext.error("IOException");
			e.printStackTrace();
		}
	}

	private void writeFile(String filename, String contents,
			CallbackContext callbackContext) {
		Context context = cordova.getActivity().getApplicationContext();

		try {
			// The name is checked before the stream opens, so a rejected name creates no file.
			File fl = resolveInDirectory(context.getFilesDir(), filename);
			FileOutputStream fos = new FileOutputStream(fl);
			Log.d("TORDANEX", "Output Stream: " + fos.getFD().toString());
			fos.write(contents.getBytes());
			fos.close();
			callbackContext.success();
		} catch (Exception e) {
			callbackContext.error("IOException");
			e.printStackTrace();
		}
	}

	private void readFile(String filename, CallbackContext callbackContext) {
		Context context = cordova.getActivity().getApplicationContext();
		try {
			File fl = resolveInDirectory(context.getFilesDir(), filename);
			FileInputStream fin = new FileInputStream(fl);
			byte[] buffer = new byte[fin.available()];

			String returnString = "";
			while (fin.read(buffer) > 0) {
				returnString = new String(buffer);
			}

			fin.close();

			callbackContext.success(returnString);

		} catch (FileNotFoundException e) {
			callbackContext.error("FileNotFoundException");
			e.printStackTrace();
		} catch (IOException e) {
			callbackContext.error("IOException");
			e.printStackTrace();
		}

	}

	/**
	 * Builds baseDir/filename and accepts it only when its canonical path starts with baseDir's
	 * canonical path plus a separator. For example, "notes.txt" passes, while "../shared_prefs/x"
	 * resolves outside and throws. The trailing separator also rejects a sibling folder such as
	 * "files2", and it rejects the directory itself given as "" or ".".
	 */
	private static File resolveInDirectory(File baseDir, String filename)
			throws IOException {
		File file = new File(baseDir, filename);
		String basePath = baseDir.getCanonicalPath() + File.separator;
		if (!file.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("Invalid file name: " + filename);
		}
		return file;
	}

	/**
	 * Reports OK with a boolean in both cases, so here a missing file is not an error, unlike in
	 * readConfigFile.
	 */
	private void configFileExists(CallbackContext callbackContext) {
		Context context = cordova.getActivity().getApplicationContext();
		File fl = new File(context.getFilesDir(), CONFIGURATION_FILE);
		if (fl.exists()) {
			callbackContext
					.sendPluginResult(new PluginResult(PluginResult.Status.OK, true));
		} else {
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, false));
		}
	}
}
