package com.tordanex.plugins.registration;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.tordanex.mobileclient3.R;

/**
 * Form for user name and password. It always finishes with RESULT_OK, and the ACTION extra
 * ("register" or "close") tells the two outcomes apart.
 */
public class Registration extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration);

		// Convert the entered user name characters to upper case.
		EditText userText = findViewById(R.id.editText1);
		// AllCaps upper-cases the characters as they are typed.
		InputFilter capsFilter = new InputFilter.AllCaps();
		InputFilter[] filters = { capsFilter };
		userText.setFilters(filters);

		// Check to see if the message variable is set. Display the message if
		// it exist.
		Intent i = getIntent();
		String errorText = i
				.getStringExtra(RegistrationLauncher.ERROR_TEXT);

		// The launcher always sets this extra; an empty message leaves the error box untouched.
		if (!errorText.isEmpty()) {
			EditText errorTextBox = findViewById(R.id.editText3);
			errorTextBox.setText(errorText);
		}
	}

	/**
	 * Sets the result to the user name and password entered by the user.
	 */
	public void registerDevice(View pView) {
		EditText userText = findViewById(R.id.editText1);
		EditText passwordText = findViewById(R.id.editText2);

		String user = userText.getText().toString();
		String password = passwordText.getText().toString();

		// Both fields need at least one non-whitespace character, but the untrimmed values are
		// returned.
		if (isValid(user, password)) {
			Intent returnIntent = new Intent();
			returnIntent.putExtra("ACTION", "register");
			returnIntent.putExtra("USERNAME", user);
			returnIntent.putExtra("PASSWORD", password);
			setResult(RESULT_OK, returnIntent);
			finish();
		} else {
			Toast toast = Toast.makeText(getApplicationContext(),
					"Enter a User Name and Password.", Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	/**
	 * Sets the result for the intent to cancel registration.
	 */
	public void closeButtonClick(View pView) {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("ACTION", "close");
		// Empty strings rather than absent extras, so the receiver always finds all three keys.
		returnIntent.putExtra("USERNAME", "");
		returnIntent.putExtra("PASSWORD", "");
		setResult(RESULT_OK, returnIntent);
		finish();
	}

	// User cannot exit without completing registration form
	@Override
	public void onBackPressed() {
		return;
	}

	/**
	 * Input made only of spaces counts as empty.
	 */
	private boolean isValid(String userName, String password) {
		return !userName.trim().isEmpty() && !password.trim().isEmpty();
	}
}
