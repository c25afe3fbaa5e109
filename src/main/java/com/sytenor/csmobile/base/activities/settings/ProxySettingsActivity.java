/*
 * Shows and edits the app-wide proxy settings. onResume copies the shared GlobalSettings into the
 * form, and the periodic check greys out fields that don't apply. onPause writes the form back and
 * saves it to the database. Proxy use and authentication have no stored flags of their own: they
 * are read back from whether the host and the username are empty. For that reason onPause stores
 * an empty host, or empty credentials, when the matching box is unchecked.
 */
package com.sytenor.csmobile.base.activities.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.sytenor.csmobile.base.core.GlobalSettings;

import app.billing.BillingActivity;
import app.resources.CsMobileApp;
import app.resources.LayoutIds;
import app.resources.ViewResIds;

import app.db.DaoUtils;

public class ProxySettingsActivity extends BillingActivity {

	private CheckBox authCheckBox;
	private EditText hostEditText;
	private EditText passwordEditText;
	private EditText portEditText;
	private EditText usernameEditText;
	private CheckBox useProxyCheckBox;

	/**
	 * CLEAR_TOP with SINGLE_TOP brings an existing instance of this screen forward instead of
	 * stacking a second copy.
	 */
	public static void launch(Context from) {
		Intent intent = new Intent(from, ProxySettingsActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		from.startActivity(intent);
	}

	/**
	 * Runs on each periodic check of the base activity, so the enabled states follow the
	 * checkboxes without listeners. Username and password need both boxes checked.
	 */
	@Override
	protected void onPeriodicCheck() {
		super.onPeriodicCheck();
		hostEditText.setEnabled(useProxyCheckBox.isChecked());
		portEditText.setEnabled(useProxyCheckBox.isChecked());
		authCheckBox.setEnabled(useProxyCheckBox.isChecked());
		usernameEditText.setEnabled(useProxyCheckBox.isChecked() && authCheckBox.isChecked());
		passwordEditText.setEnabled(useProxyCheckBox.isChecked() && authCheckBox.isChecked());
	}

	/**
	 * Finishing runs onPause, so the form is saved on the way out.
	 */
	public void onBackClicked(View v) {
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.activity_settings_proxy);
		useProxyCheckBox = findViewById(ViewResIds.use_proxy_checkbox);
		hostEditText = findViewById(ViewResIds.host_edittext);
		portEditText = findViewById(ViewResIds.port_edittext);
		authCheckBox = findViewById(ViewResIds.auth_checkbox);
		usernameEditText = findViewById(ViewResIds.username_edittext);
		passwordEditText = findViewById(ViewResIds.password_edittext);
	}

	@Override
	public void onPause() {
		super.onPause();
		GlobalSettings settings = CsMobileApp.getInstance().getGlobalSettings();
		settings.setProxyHost(useProxyCheckBox.isChecked() ? hostEditText.getText().toString().trim() : "");
		// A blank port falls back to 8080, and text that isn't an integer makes Integer.valueOf
		// throw NumberFormatException. The port is kept even when the proxy box is unchecked.
		settings.setProxyPort(portEditText.getText().toString().trim().isEmpty() ? 8080 : Integer.valueOf(portEditText.getText().toString().trim()));
		settings.setProxyUsername(authCheckBox.isChecked() ? usernameEditText.getText().toString().trim() : "");
		settings.setProxyPassword(authCheckBox.isChecked() ? passwordEditText.getText().toString().trim() : "");
		DaoUtils.save(CsMobileApp.getInstance().getConnectionSource(), CsMobileApp.getInstance().getGlobalSettings());
	}

	@Override
	public void onResume() {
		super.onResume();
		GlobalSettings settings = CsMobileApp.getInstance().getGlobalSettings();
		useProxyCheckBox.setChecked(!settings.getProxyHost().isEmpty());
		hostEditText.setText(settings.getProxyHost());
		portEditText.setText(String.valueOf(settings.getProxyPort()));
		authCheckBox.setChecked(!settings.getProxyUsername().isEmpty());
		usernameEditText.setText(settings.getProxyUsername());
		passwordEditText.setText(settings.getProxyPassword());
	}
}
