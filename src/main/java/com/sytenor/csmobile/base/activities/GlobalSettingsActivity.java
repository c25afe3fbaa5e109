/*
 * Lets the user view and edit the app's global settings: search delay, notification sound, image
 * quality, Wi-Fi-only searching, dark theme and desktop server address. Controls are wired up once
 * in onCreate, filled from the shared global settings object in onResume, and copied back and
 * saved to the database in onPause. The delay and server address are also written to the settings
 * as they change. The server address can be typed, read from a scanned QR code whose result comes
 * back through onActivityResult, or tested against the server. On Oreo and later, the ringtone
 * button opens the system channel settings; on older versions it shows a chooser dialog.
 */
package com.sytenor.csmobile.base.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sytenor.csmobile.base.activities.main.MainActivity;
import com.sytenor.csmobile.base.activities.settings.ProxySettingsActivity;

import app.billing.BillingActivity;
import app.data.PermissionHelper;
import app.resources.CsMobileApp;
import app.resources.LayoutIds;
import app.resources.RawIds;
import app.resources.ViewResIds;

import app.db.DaoUtils;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class GlobalSettingsActivity extends BillingActivity {
	private CheckBox notificationsCheckBox;
	private CheckBox imagePreviewHqCheckBox;
	private CheckBox wifiOnlyCheckBox;
	private CheckBox darkThemeCheckBox;
	private Button ringtoneButton;
	private Button proxyButton;
	private SeekBar delaySeekBar;
	private TextView delayLabel;
	private View notificationRow;
	private EditText serverEditText;
	/**
	 * The sound chosen on pre-Oreo devices; null means the app's own default sound, and this value
	 * is what onPause stores.
	 */
	private Uri ringtoneUri;

	public static void start(Context context) {
		Intent intent = new Intent(context, GlobalSettingsActivity.class);
		// With these flags, an instance already in the task is brought to the front and the
		// activities above it are cleared, so no second copy is stacked.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);
	}

	/**
	 * The ringtone button is only usable while notifications are on; onResume also calls this
	 * directly to set the starting state.
	 */
	private CompoundButton.OnCheckedChangeListener enableChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			ringtoneButton.setEnabled(isChecked);
		}
	};

	private String getRingtoneTitle(Uri uri) {
		Ringtone r = RingtoneManager.getRingtone(this, uri);
		if (r != null) {
			return r.getTitle(this);
		} else {
			return null;
		}
	}

	public void onBackClick(View view) {
		finish();
		// The main screen is started again explicitly rather than relying on whatever was below
		// this activity.
		MainActivity.start(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// get the scan result
		IntentResult result = IntentIntegrator.parseActivityResult(resultCode, intent);

		// set the scan result as the server address
		if (result != null && result.getContents() != null && !result.getContents().isEmpty()) {
			CsMobileApp.getInstance().getGlobalSettings().setDesktopServerUrl(result.getContents());
			// Setting the field also runs its text watcher, which stores the same address again.
			serverEditText.setText(CsMobileApp.getInstance().getGlobalSettings().getDesktopServerUrl());

			CsMobileApp.getInstance().getSearchScheduler().testDesktopServer(this);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.activity_global_settings);

		delaySeekBar = findViewById(ViewResIds.delay_seek_bar);
		delayLabel = findViewById(ViewResIds.delay_label);
		delaySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The delay is stored as the bar moves, not only in onPause; progress 5 shows "5
				// seconds delay between search requests".
				CsMobileApp.getInstance().getGlobalSettings().setSearchSpeedThrottle(progress);
				delayLabel.setText(String.format("%d seconds delay between search requests", progress));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});

		notificationRow = findViewById(ViewResIds.notification_row);

		notificationsCheckBox = findViewById(ViewResIds.notifications_check_box);
		notificationsCheckBox.setOnCheckedChangeListener(enableChangeListener);

		final Activity activity = this; 
		ringtoneButton = findViewById(ViewResIds.ringtone_button);
		ringtoneButton.setOnClickListener(new Button.OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				// on Oreo, handle notification channels instead
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
					intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
					// This channel id must match the channel the app posts result notifications
					// on, or the settings screen opens for the wrong channel.
					intent.putExtra(Settings.EXTRA_CHANNEL_ID, "newResultsNotificationChannel");
					startActivity(intent);
				} else {
					// If the storage permission is not already available the chooser is not shown;
					// request code 1 is the one handled in onRequestPermissionsResult.
					if (!PermissionHelper.ensurePermission(GlobalSettingsActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE, 1, "We need the \"Storage\" permission in order to load notifications from your device.")) {
						return;
					}
					RingtoneManager manager = new RingtoneManager(GlobalSettingsActivity.this);
					manager.setType(RingtoneManager.TYPE_NOTIFICATION);
					Cursor cursor = manager.getCursor();

					int count = cursor.getCount();

					final Uri[] uris = new Uri[count];
					// titles has one more slot than uris because slot 0 is the app default;
					// ringtone at cursor position i is titles[i + 1]. With 3 ringtones, titles has
					// 4 entries and choosing entry 2 selects uris[1].
					final String[] titles = new String[count + 1];
					// Stays 0, the default entry, unless a ringtone's URI matches the stored one.
					int defaultNdx = 0;
					try {
						if (count > 0 && cursor.moveToFirst()) {
							while (!cursor.isAfterLast()) {
								int id = cursor.getPosition();
								uris[id] = manager.getRingtoneUri(id);
								titles[id + 1] = cursor.getString(1);
								if (uris[id].equals(ringtoneUri)) {
									defaultNdx = id + 1;
								}
								cursor.moveToNext();
							}
						}
						titles[0] = "syteNor default";
					} finally {
						// Runs even if reading a row throws, so the cursor is always released.
						cursor.deactivate();
					}

					// display the ringtone chooser
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(GlobalSettingsActivity.this);
					alertBuilder.setTitle("Choose notification ringtone");
					alertBuilder.setCancelable(true);
					alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					alertBuilder.setSingleChoiceItems(titles, defaultNdx, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Uri ringtoneUri = null;
							if (which == 0) {
								ringtoneButton.setText("syteNor default");
								// The default sound is stored as null, while a resource URI is
								// built only to play a preview.
								GlobalSettingsActivity.this.ringtoneUri = null;
								ringtoneUri = Uri.parse("android.resource://" + activity.getPackageName() + "/" + RawIds.notification_sound);
							} else {
								GlobalSettingsActivity.this.ringtoneUri = uris[which - 1];
								ringtoneButton.setText(titles[which]);
								ringtoneUri = GlobalSettingsActivity.this.ringtoneUri;
							}
							Ringtone ringtone = RingtoneManager.getRingtone(GlobalSettingsActivity.this, ringtoneUri);
							// Plays a preview of the choice before the dialog closes.
							ringtone.play();
							dialog.dismiss();
						}
					});
					AlertDialog alert = alertBuilder.create();
					dialogManager.show(alert);
				}
			}
		});

		proxyButton = findViewById(ViewResIds.proxy_button);
		proxyButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				ProxySettingsActivity.launch(GlobalSettingsActivity.this);
			}
		});

		// These lookups only bind views; their values are loaded in onResume.
		imagePreviewHqCheckBox = findViewById(ViewResIds.sound_check_box);

		wifiOnlyCheckBox = findViewById(ViewResIds.vibrate_check_box);

		serverEditText = findViewById(ViewResIds.server_edit_text);

		darkThemeCheckBox = findViewById(ViewResIds.auto_update_check_box);

		// update the server address when it's changed
		((EditText) findViewById(ViewResIds.server_edit_text)).addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// intentionally left blank
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// intentionally left blank
			}

			@Override
			public void afterTextChanged(Editable s) {
				// update as text is entered
				CsMobileApp.getInstance().getGlobalSettings().setDesktopServerUrl(s.toString().trim());
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();

		// persist the user selected options
		CsMobileApp.getInstance().getGlobalSettings().setSoundAndVibrateOnAutoSearchResultsEnabled(notificationsCheckBox.isChecked());
		// On Oreo and later this writes back the value read in onResume unchanged.
		CsMobileApp.getInstance().getGlobalSettings().setNotificationSoundUri(ringtoneUri);
		CsMobileApp.getInstance().getGlobalSettings().setImagePreviewHq(imagePreviewHqCheckBox.isChecked());
		CsMobileApp.getInstance().getGlobalSettings().setOnlyStartAutoSearchesOnWiFi(wifiOnlyCheckBox.isChecked());
		CsMobileApp.getInstance().getGlobalSettings().setDesktopServerUrl(serverEditText.getText().toString().trim());
		CsMobileApp.getInstance().getGlobalSettings().setDarkTheme(darkThemeCheckBox.isChecked());

		// save the settings
		DaoUtils.save(CsMobileApp.getInstance().getConnectionSource(), CsMobileApp.getInstance().getGlobalSettings());
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0) {
				int result = grantResults[0];
			}
			return;
		}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every resume, so values changed elsewhere, such as by the proxy screen or a
		// recreate, are shown again.
		int delay = CsMobileApp.getInstance().getGlobalSettings().getSearchSpeedThrottle();
		delaySeekBar.setProgress(delay);

		boolean enableNotifications = CsMobileApp.getInstance().getGlobalSettings().isSoundAndVibrateOnAutoSearchResultsEnabled();
		notificationsCheckBox.setChecked(enableNotifications);
		// setChecked only fires the listener when the value changes, so calling it directly keeps
		// the ringtone button state right when the box was already in that state.
		enableChangeListener.onCheckedChanged(notificationsCheckBox, enableNotifications);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				ringtoneButton.setText("Manage notification settings");
			// The sound is chosen in the channel settings here; the stored one is kept as it is.
			ringtoneUri = CsMobileApp.getInstance().getGlobalSettings().getNotificationSoundUri();
		} else {
			ringtoneUri = CsMobileApp.getInstance().getGlobalSettings().getNotificationSoundUri();
			if (ringtoneUri == null) {
				ringtoneButton.setText("syteNor default");
			} else {
				String ringtoneTitle = getRingtoneTitle(ringtoneUri);
				// A stored sound that can no longer be resolved is dropped, so the next onPause
				// stores the default.
				if (ringtoneTitle == null) {
					ringtoneUri = null;
					ringtoneButton.setText("syteNor default");
				} else {
					ringtoneButton.setText(ringtoneTitle);
				}
			}
		}

		imagePreviewHqCheckBox.setChecked(CsMobileApp.getInstance().getGlobalSettings().isImagePreviewHq());
		wifiOnlyCheckBox.setChecked(CsMobileApp.getInstance().getGlobalSettings().isOnlyStartAutoSearchesOnWiFi());
		serverEditText.setText(CsMobileApp.getInstance().getGlobalSettings().getDesktopServerUrl());
		darkThemeCheckBox.setChecked(CsMobileApp.getInstance().getGlobalSettings().isDarkTheme());

		// Attached after the box is loaded, so loading the stored value does not recreate the
		// screen. Toggling recreates the activity; recreation runs onPause, which saves the new
		// theme choice before the new instance reads it.
		darkThemeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				recreate();
			}
		});

	}

	public void onScanDesktopServerQrCodeClick(View v) {
		IntentIntegrator scanIntegrator = new IntentIntegrator(this);
		scanIntegrator.setDesiredBarcodeFormats("QR_CODE");
		// The scan result comes back through onActivityResult above.
		scanIntegrator.initiateScan();
	}

	public void onTestDesktopServerConnectionClick(View v) {
		// The same check that runs after a successful QR scan, using the address currently stored
		// in the settings.
		CsMobileApp.getInstance().getSearchScheduler().testDesktopServer(this);
	}
}
