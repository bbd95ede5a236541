/*
 * Cordova plugin that turns a Base64 payload into a file under an "abdocs" folder in the app's
 * external files directory, then opens it in another app. convertBase64AndWriteToFile checks that
 * storage is mounted, empties that folder, decodes and writes the bytes, and hands the path to
 * displayFileUsingIntent. That method picks a MIME type from the extension, wraps the file in a
 * FileProvider content URI and starts an ACTION_VIEW intent. JavaScript can also call
 * displayFileUsingIntent directly with any path.
 */
package com.tordanex.plugins.docconverter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class DocumentConverter extends CordovaPlugin {

	@Override
	public boolean execute(String function, JSONArray args,
			CallbackContext callbackContext) throws JSONException {

		if (function.equals("convertBase64AndWriteToFile")) {
			convertBase64AndWriteToFile(args.getString(0), args.getString(1),
					callbackContext);
			return true;
		} else if (function.equals("displayFileUsingIntent")) {
			displayFileUsingIntent(args.getString(0), callbackContext);
			return true;
		}

		return false;
	}

	private void convertBase64AndWriteToFile(String base64String,
			String fileName, CallbackContext callbackContext) {
		Context context = cordova.getActivity().getApplicationContext();

		if (!isExternalStorageAvailableAndWritable()) {
			callbackContext.error("External Storage is not available");

			return;
		}

		// Delete any doc files before writing out the new file.
		deleteTmpDocFiles();

		byte[] bytes = Base64.decode(base64String, Base64.DEFAULT);

		// Default value of package root path is
		// /Android/data/com.your.package/files/
		String path = context.getExternalFilesDir(null).getAbsolutePath();

		File myDir = new File(path + File.separator + "abdocs");
		// mkdirs returns false when the folder already exists, and its result is ignored; a folder
		// that could not be made surfaces as FileNotFoundException when the stream opens.
		myDir.mkdirs();

		try {
			File target = new File(myDir, fileName);
			String basePath = myDir.getCanonicalPath() + File.separator;
			// Same containment rule as elsewhere: "report.pdf" is accepted, while a name whose
			// "../" leaves abdocs raises IOException, whose message goes to the error callback.
			if (!target.getCanonicalPath().startsWith(basePath)) {
				throw new IOException("Invalid file name: " + fileName);
			}
			FileOutputStream fos = new FileOutputStream(target);
			fos.write(bytes);
			fos.flush();
			fos.close();

			// displayFileUsingIntent sends the success or error callback, so after a successful
			// write this method sends none itself.
			displayFileUsingIntent(myDir.getAbsolutePath() + File.separator + fileName,
					callbackContext);
			

		} catch (FileNotFoundException e) {
			callbackContext.error(e.getLocalizedMessage());
			e.printStackTrace();
		} catch (IOException e) {
			callbackContext.error(e.getLocalizedMessage());
			e.printStackTrace();
		}
	}

	private void displayFileUsingIntent(String filePath,
			CallbackContext callbackContext) {
		File doc = new File(filePath);
		String mimeType = getMimeType(filePath);
		Context context = cordova.getActivity().getApplicationContext();

		if (mimeType == null) {
			callbackContext.error("The file type cannot be determined.");
		} else {

			if (doc.exists()) {
				// getUriForFile throws IllegalArgumentException when the file lies outside the
				// paths configured for this provider authority.
				Uri docURI = FileProvider.getUriForFile(context,
						"com.tordanex.mobileclient3.provider", doc);

				Intent intent = new Intent(Intent.ACTION_VIEW);
				// These flags let the receiving app read and write the content URI without holding
				// a storage permission of its own.
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				intent.setDataAndType(docURI, mimeType);

				// resolveActivity returns null when no installed activity handles this data and
				// type, which keeps startActivity from throwing ActivityNotFoundException.
				if (intent.resolveActivity(cordova.getActivity().getPackageManager()) != null) {
					cordova.getActivity().startActivity(intent);
					callbackContext.success();
				} else {
					callbackContext
							.error("There is not an available application available to display the document.");
				}

			} else {
				callbackContext.error("Cannot find file.");
			}
		}
	}

	private boolean isIntentAvailable(Intent intent) {
		PackageManager pm = cordova.getActivity().getApplicationContext()
				.getPackageManager();
		List<ResolveInfo> list = pm.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);

		return list.size() > 0;

	}

	private String getMimeType(String url) {
		String type = null;

		// The extension is the text after the last dot, so "/x/a.PDF" gives "pdf". The lowercasing
		// below matters because MimeTypeMap lookups are case-sensitive.
		int lastDotIndex = url.lastIndexOf('.');
		String extension = "";

		if (lastDotIndex > 0) {
			extension = url.substring(lastDotIndex + 1);
		}

		String extensionLower = extension.toLowerCase();

		if (extensionLower != null) {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			type = mime.getMimeTypeFromExtension(extensionLower);
		}

		return type;
	}

	/**
	 * Only MEDIA_MOUNTED counts as writable; MEDIA_MOUNTED_READ_ONLY and every other state return
	 * false.
	 */
	private Boolean isExternalStorageAvailableAndWritable() {
		Boolean extStorageAvailable = false;
		String extStorageState = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			// We can read and write the media.
			extStorageAvailable = true;
		}

		return extStorageAvailable;
	}

	/**
	 * Deletes a directory's contents depth-first, then the directory itself, and returns false at
	 * the first failed delete. A plain file is simply deleted.
	 */
	public static boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}

		// The directory is now empty so delete it
		return dir.delete();
	}

	/**
	 * Removes the direct children of "abdocs" in the app's external files directory, where
	 * convertBase64AndWriteToFile writes. Failed deletes, such as a non-empty subfolder, are ignored.
	 */
	private void deleteTmpDocFiles() {
		File cacheDir = new File(cordova.getActivity().getApplicationContext().getExternalFilesDir(null)
				+ File.separator + "abdocs");
		// listFiles returns null when abdocs does not exist yet, as on the first call, which comes
		// before mkdirs.
		File[] children = cacheDir.listFiles();
		if (children != null) {
			for (File f : children) {
				f.delete();
			}
		}
	}
}
