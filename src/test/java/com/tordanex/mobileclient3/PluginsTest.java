/*
 * Boots MainActivity under Robolectric, takes each plugin from the activity's Cordova
 * PluginManager and drives it through execute with JSON-encoded arguments, checking the status and
 * text each plugin sends back. The Answer callback records the last result, and run builds the
 * argument array and checks that execute accepted the action. startApp runs before every test,
 * rebuilding the activity and plugin manager and emptying FileProvider's static cache. The
 * registration tests must call run, then startedForm, then click, because click hands the form's
 * result back through the intent that startedForm stored in started.
 */
package com.tordanex.mobileclient3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.tordanex.plugins.registration.Registration;

/**
 * Each job as Cordova runs it: MainActivity starts, the plugin comes from its PluginManager by its
 * config.xml name, and execute gets the raw JSON arguments.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
	private MainActivity activity;
	private PluginManager plugins;
	/**
	 * The last intent MainActivity started for a result; startedForm sets it and click reads it,
	 * so it is null until startedForm runs.
	 */
	private IntentForResult started;

	/** Collects what a plugin answers. */
	static class Answer extends CallbackContext {
		/**
		 * False until a result arrives, then true only when that result's status was OK.
		 */
		boolean ok;
		/**
		 * Stays null until a result arrives, which lets the registration test see that no answer
		 * has been sent yet.
		 */
		String text;

		Answer() {
			// Callback id "test" with no web view; sendPluginResult below is overridden without
			// calling super, so no result goes to JavaScript.
			super("test", null);
		}

		@Override
		public void sendPluginResult(PluginResult result) {
			// getStatus returns an int, so it is compared with the ordinal of the OK constant.
			ok = result.getStatus() == PluginResult.Status.OK.ordinal();
			// String replies are read raw, so they compare as plain text rather than in JSON
			// quotes; other types use their encoded message, such as a JSON object.
			text = result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING
					? result.getStrMessage() : result.getMessage();
		}
	}

	@Before
	public void startApp() throws Exception {
		// setup runs the create, start and resume steps, so onCreate has loaded config.xml and its
		// plugins before any test.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// appView is a field of CordovaActivity, read by reflection because it is the only route
		// to the PluginManager here.
		Field appView = CordovaActivity.class.getDeclaredField("appView");
		appView.setAccessible(true);
		plugins = ((CordovaWebView) appView.get(activity)).getPluginManager();
		// FileProvider keeps its roots for the process, but each test has new folders.
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
	}

	/**
	 * Arguments become one JSON array string, e.g. run("Configuration", "writeFile", "notes.txt",
	 * "hello") passes ["notes.txt","hello"]; the assertion checks that execute knew the action,
	 * while the answer may still be empty for replies that come later.
	 */
	private Answer run(String service, String action, Object... args) throws Exception {
		Answer answer = new Answer();
		assertTrue(plugins.getPlugin(service).execute(action,
				new JSONArray(Arrays.asList(args)).toString(), answer));
		return answer;
	}

	private static void assertAnswer(boolean ok, String text, Answer answer) {
		assertEquals(text, answer.text);
		assertEquals(ok, answer.ok);
	}

	@Test
	public void appStartLoadsEveryPlugin() {
		// Each config.xml service name must equal the simple name of the class it loads.
		for (String name : new String[] { "AppVersion", "Configuration", "CookieManager",
				"DbCredential", "DocumentConverter", "RegistrationLauncher" }) {
			assertEquals(name, plugins.getPlugin(name).getClass().getSimpleName());
		}
	}

	@Test
	public void appVersionIsTheManifestVersionName() throws Exception {
		assertAnswer(true, "1.0.0", run("AppVersion", "getAppVersion"));
	}

	@Test
	public void configFileIsWrittenAndRead() throws Exception {
		// The order matters: the file must be absent before the first write and present after it.
		assertAnswer(true, "false", run("Configuration", "configFileExists"));
		assertAnswer(false, "File Does not exist", run("Configuration", "readConfigFile"));
		assertAnswer(true, "OK", run("Configuration", "writeConfigFile", "server=a.example"));
		assertAnswer(true, "true", run("Configuration", "configFileExists"));
		assertAnswer(true, "server=a.example", run("Configuration", "readConfigFile"));
		// An empty write still leaves a file, which reads back as an empty string rather than an
		// error.
		run("Configuration", "writeConfigFile", "");
		assertAnswer(true, "", run("Configuration", "readConfigFile"));
	}

	@Test
	public void namedFilesStayInTheFilesDir() throws Exception {
		assertAnswer(true, "OK", run("Configuration", "writeFile", "notes.txt", "hello"));
		assertAnswer(true, "hello", run("Configuration", "readFile", "notes.txt"));
		run("Configuration", "writeFile", "empty.txt", "");
		assertAnswer(true, "", run("Configuration", "readFile", "empty.txt"));
		// A name that climbs out of the files folder fails, and the next line checks that nothing
		// was written in its parent.
		assertAnswer(false, "IOException", run("Configuration", "writeFile", "../x", "out"));
		assertFalse(new File(activity.getFilesDir().getParentFile(), "x").exists());
	}

	@Test
	public void deleteSessionCookieKeepsTheOthers() throws Exception {
		android.webkit.CookieManager cm = android.webkit.CookieManager.getInstance();
		String site = "https://portal.tordanex.test/";
		cm.setCookie(site, "a=1");
		cm.setCookie(site, "JSESSIONID=abc");
		cm.setCookie(site, "b=2");
		String before = cm.getCookie(site);
		// The answer carries the full cookie string as it was before the deletion.
		assertAnswer(true, before, run("CookieManager", "deleteSessionCookie", site));
		assertEquals("a=1; b=2", cm.getCookie(site));
		// A site with no cookies still answers OK.
		assertTrue(run("CookieManager", "deleteSessionCookie", "https://other.tordanex.test/").ok);
	}

	@Test
	public void sqlitePassphraseIsStored() throws Exception {
		assertAnswer(true, "OK", run("DbCredential", "setSqlitePassphrase", "s3cret"));
		assertEquals("s3cret", activity.getSharedPreferences("com.tordanex.keychain",
				Context.MODE_PRIVATE).getString("sqlitepassphrase", null));
	}

	/**
	 * Registers a fake activity that accepts ACTION_VIEW for every MIME type, so a lookup for a
	 * viewer finds one.
	 */
	private void installViewer() throws Exception {
		ComponentName viewer = new ComponentName("viewer.app", "viewer.app.View");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("*/*");
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
	}

	@Test
	public void base64DocumentIsSavedAndOpened() throws Exception {
		// Conversion needs mounted external storage; the end of this test checks the unmounted
		// case.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		installViewer();
		byte[] pdf = "%PDF-1.4 report".getBytes();
		File abdocs = new File(activity.getExternalFilesDir(null), "abdocs");
		assertAnswer(true, "OK", run("DocumentConverter", "convertBase64AndWriteToFile",
				Base64.encodeToString(pdf, Base64.DEFAULT), "report.pdf"));
		assertTrue(Arrays.equals(pdf, Files.readAllBytes(new File(abdocs, "report.pdf").toPath())));

		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The MIME type comes from the .pdf extension, not from the bytes.
		assertEquals("application/pdf", view.getType());
		assertEquals("content", view.getData().getScheme());
		assertEquals("com.tordanex.mobileclient3.provider", view.getData().getAuthority());
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// Reading through the content resolver proves the provider maps the URI back to the saved
		// file, which relies on the cache cleared in startApp.
		try (InputStream in = activity.getContentResolver().openInputStream(view.getData())) {
			byte[] read = new byte[pdf.length];
			assertEquals(pdf.length, in.read(read));
			assertTrue(Arrays.equals(pdf, read));
		}

		// The next conversion clears the earlier document.
		run("DocumentConverter", "convertBase64AndWriteToFile", "aGk=", "notes.txt");
		assertEquals(Arrays.asList("notes.txt"), Arrays.asList(abdocs.list()));

		// Same call as before with only the storage state changed, so the error comes from that
		// state alone.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertAnswer(false, "External Storage is not available", run("DocumentConverter",
				"convertBase64AndWriteToFile", "aGk=", "later.txt"));
	}

	@Test
	public void storedFileIsOpenedOnlyWhenItCanBe() throws Exception {
		File abdocs = new File(activity.getExternalFilesDir(null), "abdocs");
		abdocs.mkdirs();
		File doc = new File(abdocs, "letter.txt");
		try (FileOutputStream out = new FileOutputStream(doc)) {
			out.write("Dear".getBytes());
		}
		// No viewer is installed yet, so the file exists but cannot be shown.
		assertAnswer(false, "There is not an available application available to display the document.",
				run("DocumentConverter", "displayFileUsingIntent", doc.getPath()));
		installViewer();
		assertAnswer(true, "OK", run("DocumentConverter", "displayFileUsingIntent", doc.getPath()));
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals("text/plain", view.getType());
		// data.zzq is never written, so the type error is reported ahead of any missing-file
		// error.
		assertAnswer(false, "The file type cannot be determined.",
				run("DocumentConverter", "displayFileUsingIntent", abdocs + "/data.zzq"));
		assertAnswer(false, "Cannot find file.",
				run("DocumentConverter", "displayFileUsingIntent", abdocs + "/gone.pdf"));
	}

	/** The form that RegistrationLauncher started, run as Android runs it. */
	private Registration startedForm() {
		started = shadowOf(activity).getNextStartedActivityForResult();
		// Built from the captured intent so the form gets the extras the plugin put in it.
		return Robolectric.buildActivity(Registration.class, started.intent).setup().get();
	}

	private static EditText field(Registration form, int id) {
		return form.findViewById(id);
	}

	/** Clicks a button of the layout, then hands the form's result back to MainActivity. */
	private void click(Registration form, String word) {
		ArrayList<View> found = new ArrayList<View>();
		// Finds views whose text contains the word and clicks the first one.
		form.getWindow().getDecorView().findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		// Only a click that finished the form has a result; a rejected entry keeps it open and the
		// callback unanswered.
		if (form.isFinishing()) {
			shadowOf(activity).receiveResult(started.intent, shadowOf(form).getResultCode(),
					shadowOf(form).getResultIntent());
		}
	}

	@Test
	public void registrationFormAnswersTheCallback() throws Exception {
		// The answer is still empty here, since the plugin replies only after the form finishes.
		Answer answer = run("RegistrationLauncher", "show", "Wrong password");
		Registration form = startedForm();
		assertEquals("Wrong password", field(form, R.id.editText3).getText().toString());
		field(form, R.id.editText1).setText("jdoe");
		// A password of spaces counts as empty and is refused with a toast.
		field(form, R.id.editText2).setText("   ");
		click(form, "Register");
		assertEquals("Enter a User Name and Password.", ShadowToast.getTextOfLatestToast());
		// Back does not close the form, so no answer is sent.
		form.onBackPressed();
		assertFalse(form.isFinishing());
		assertEquals(null, answer.text);
		field(form, R.id.editText2).setText("pw 1");
		click(form, "Register");
		// The user name comes back upper-cased while the password keeps its inner space.
		assertAnswer(true, "{\"username\":\"JDOE\",\"password\":\"pw 1\",\"action\":\"register\"}", answer);

		answer = run("RegistrationLauncher", "show", "");
		form = startedForm();
		assertEquals("", field(form, R.id.editText3).getText().toString());
		click(form, "Close");
		// Close returns empty fields with status OK and the action "close".
		assertAnswer(true, "{\"username\":\"\",\"password\":\"\",\"action\":\"close\"}", answer);
	}
}
