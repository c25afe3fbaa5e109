/*
 * Connects activities that extend it to Google Play Billing and runs a trial-ended flow when the
 * user is neither subscribed nor logged in. onCreate applies the theme and builds a billing client
 * whose setup and purchase callbacks call checkSubscription. That method may show a non-cancelable
 * trial dialog; its in-layout button opens a send-log dialog, and its background task emails
 * device details, recent logcat output and the last search URL and response. Every dialog goes
 * through dialogManager, whose running check reads the started flag kept by onStart and onStop.
 * While resumed, a handler loop calls onPeriodicCheck every 500 ms.
 */
package app.billing;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import api.ApiException;
import app.auth.Auth;
import app.auth.LicenseChecker;
import app.data.EventLog;
import app.dialogs.DialogManager;
import dialogs.DialogHelper;
import app.resources.AppIcons;
import app.resources.CsMobileApp;
import app.resources.LayoutIds;
import app.resources.StyleIds;
import app.resources.ViewResIds;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Parent activity of all the activities that need to be aware of Google Play
 * Billing service. While resumed, it also calls {@link #onPeriodicCheck()}
 * every 500 ms.
 */
public class BillingActivity extends FragmentActivity {

	/**
	 * Set true in onStart and false in onStop; it is the value dialogManager's IsRunning callback
	 * reports, so the manager sees the activity as running only between those two callbacks.
	 */
	private boolean started = false;

	/**
	 * The {@link DialogManager} instance that manages dialogs for this
	 * activity. It is used to cleanly close the dialogs when the activity
	 * terminates.
	 * 
	 * Always show the dialogs via this object instead of directly (using
	 * {@link AlertDialog#show()}).
	 */
	public final DialogManager dialogManager = new DialogManager(new DialogManager.IsRunning() {
		@Override
		public boolean isRunning() {
			return started;
		}
	});

	/**
	 * Instance of the Google Play Billing client.
	 */
	protected BillingClient billingClient;

	/**
	 * Created with the looper of the thread that constructs the activity, so pollRunnable and
	 * onPeriodicCheck run on that thread.
	 */
	private Handler handler = new Handler();

	private Runnable pollRunnable = new Runnable() {

		@Override
		public void run() {
			onPeriodicCheck();
			// Removing pending copies before reposting keeps a single scheduled instance even
			// though onResume also calls run() directly; without it each resume would start
			// another 500 ms chain.
			handler.removeCallbacks(pollRunnable);
			handler.postDelayed(this, 500);
		}
	};

	/**
	 * Checks the subscription status using the billing client. If the user is
	 * not subscribed and not logged in, it shows the trial expired dialog,
	 * which offers to subscribe and, if requested, to send the application log.
	 */
	private void checkSubscription(boolean showRetry) {
		// No check happens when Auth.isTablet is false; in that case initBilling never built a
		// client either, which the null test below also covers.
		if (!Auth.isTablet(this)) {
			return;
		}
		if (billingClient == null) {
			return;
		}
		if (LicenseChecker.isSubscribed(billingClient, this)) {
			return;
		}
		Log.d("billing", "Checking google play subscription");
		if (!LicenseChecker.isSubscribed(billingClient, this)) {
			Log.d("billing", "LicensingGooglePlay.isSubscribed returned false");
		}
		// When not whitelisted, isLoggedIn is read only inside the callback that Auth.authenticate
		// runs; otherwise it is read at once.
		if (!Auth.isWhitelisted()) {
			Auth.authenticate(this, false, new Runnable() {

				@Override
				public void run() {
					if (!Auth.isLoggedIn()) {
						showTrialExpiredDialog(showRetry);
					}
				}
			});
		} else {
			if (!Auth.isLoggedIn()) {
				showTrialExpiredDialog(showRetry);
			}
		}
	}

	private void initBilling() {
		if (!Auth.isTablet(this)) {
			return;
		}
		// create properly configured and initialized billing client
		billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(new PurchasesUpdatedListener() {

			@Override
			public void onPurchasesUpdated(BillingResult responseCode, List<Purchase> purchases) {
				// Any purchase update, whatever its result, re-runs the check with the in-layout
				// button of the trial dialog hidden.
				checkSubscription(false);
			}

		}).build();
		// startConnection is asynchronous, so checkSubscription runs from the listener once setup
		// reports a result rather than right after this call.
		billingClient.startConnection(new BillingClientStateListener() {

			private int attempts = 0;

			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				if (billingResult.getResponseCode() == 0) {
					checkSubscription(false);
				} else {
					checkSubscription(false);
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
				// Passes this same listener to startConnection again on every disconnect, with no limit on
				// repeats.
				billingClient.startConnection(this);
			}
		});
	}

	private void showTrialExpiredDialog(final boolean showRetry) {
		Log.d("billing", "Showing trial expired dialog");
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle("Trial ended");
		b.setIcon(AppIcons.TRIAL_EXPIRED);
		// Back presses and outside taps do not close this dialog; it closes through the positive
		// button's handler.
		b.setCancelable(false);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// Inflated with a null parent because setView makes the dialog its container.
		View ll = inflater.inflate(LayoutIds.TRIAL_EXPIRED, null, false);
		Button subscribeButton = ll.findViewById(ViewResIds.SUBSCRIBE_BUTTON);
		subscribeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showSendLogDialog();
			}

		});
		// showRetry only decides whether this button, which opens the send-log dialog, is shown:
		// billing callbacks pass false and showSubscriptionDialog passes true.
		subscribeButton.setVisibility(showRetry ? View.VISIBLE : View.GONE);
		b.setView(ll);
		// The listener is null here and is replaced in TrialDialogShowListener.onShow. Setting it
		// on the shown button keeps AlertDialog from dismissing itself on click, so the handler
		// decides when to dismiss.
		b.setPositiveButton("Subscribe for 1 year", null);
		final AlertDialog dialog = b.create();
		dialog.setOnShowListener(new TrialDialogShowListener(this, dialog, showRetry));
		dialogManager.show(dialog);
	}

	public void showSubscriptionDialog() {
		showTrialExpiredDialog(true);
	}

	public synchronized DialogManager getDialogManager() {
		return dialogManager;
	}

	/**
	 * Called every 500 ms while the activity is resumed; subclasses may override.
	 */
	protected void onPeriodicCheck() {

	}

	protected void showSendLogDialog() {
		final AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle("Send log to developer");
		b.setIcon(AppIcons.SEND_LOG);
		b.setCancelable(true);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View ll = inflater.inflate(LayoutIds.SEND_LOG, null, false);
		final EditText emailField = ll.findViewById(ViewResIds.EMAIL_FIELD);
		final EditText messageField = ll.findViewById(ViewResIds.MESSAGE_FIELD);
		// The email field is prefilled from the session only when Auth.isTablet is false.
		// Otherwise it starts empty, and the user must type an address before SendLogClickListener
		// will send.
		if (!Auth.isTablet(this)) {
			emailField.setText(Auth.getSession().getEmail());
		} else {
			emailField.setText("");
		}
		final ProgressBar progressBar = ll.findViewById(ViewResIds.PROGRESS_BAR);
		// Hidden until a send starts; INVISIBLE rather than GONE keeps its layout space, so the
		// dialog does not change size when it appears.
		progressBar.setVisibility(View.INVISIBLE);
		b.setView(ll);
		b.setPositiveButton("Send log", null);
		AlertDialog dialog = b.create();
		dialog.setOnShowListener(new SendLogShowListener(this, dialog, emailField, messageField, progressBar));
		dialogManager.show(dialog);
	}

	/**
	 * Holds the send-log dialog and its input views so that the positive button's handler,
	 * attached once the dialog is shown, can read the inputs and drive the progress bar.
	 */
	class SendLogShowListener implements DialogInterface.OnShowListener {
		final BillingActivity activity;
		final AlertDialog dialog;
		final EditText emailField;
		final EditText messageField;
		final ProgressBar progressBar;

		SendLogShowListener(BillingActivity activity, final AlertDialog dialog, final EditText emailField,
				final EditText messageField, final ProgressBar progressBar) {
			this.activity = activity;
			this.dialog = dialog;
			this.emailField = emailField;
			this.messageField = messageField;
			this.progressBar = progressBar;
		}

		@Override
		public void onShow(DialogInterface dialog) {
			Button b = this.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			b.setOnClickListener(new SendLogClickListener(this, b));
		}

		class SendLogClickListener implements View.OnClickListener {

			final SendLogShowListener listener;
			final Button button;

			SendLogClickListener(SendLogShowListener listener, final Button button) {
				this.listener = listener;
				this.button = button;
			}

			@Override
			public void onClick(View v) {
				final String email = listener.emailField.getText().toString().trim();
				final String message = listener.messageField.getText().toString().trim();
				// Only the email is required and an empty message is sent as it is; the error is
				// shown on top while the send-log dialog stays open.
				if (email.isEmpty()) {
					DialogHelper.showError(listener.activity, listener.activity.dialogManager, "No email address provided.");
					return;
				}
				// The button stays disabled until onPostExecute, which prevents a second
				// concurrent send from repeated taps.
				button.setEnabled(false);
				listener.progressBar.setVisibility(View.VISIBLE);
				new SendLogTask(this, email, message).execute();
			}

			/**
			 * Builds the report off the main thread and sends it. It returns true when sent, and
			 * false when logcat output can't be read or sendEmail throws ApiException.
			 */
			class SendLogTask extends AsyncTask<Void, Void, Boolean> {

				final SendLogClickListener clickListener;
				final String email;
				final String message;

				SendLogTask(SendLogClickListener clickListener, final String email, final String message) {
					this.clickListener = clickListener;
					this.email = email;
					this.message = message;
				}

				@Override
				protected Boolean doInBackground(Void... params) {
					StringBuilder log = new StringBuilder();
					List<String> logLines = new ArrayList<String>();
					// Kept as the reported version if the package lookup throws.
					String versionName = "could_not_get_versionName";
					try {
						versionName = clickListener.listener.activity.getPackageManager()
								.getPackageInfo(clickListener.listener.activity.getPackageName(), 0).versionName;
					} catch (PackageManager.NameNotFoundException e) {
						// Will not happen
					}
					log.append("Is Google Play?: ").append(Auth.isTablet(clickListener.listener.activity)).append("\n");
					log.append("Version: ").append(versionName).append("\n");
					log.append("Hardware ID: ").append(Auth.getDeviceId(clickListener.listener.activity)).append("\n");
					log.append("User email address: ").append(email).append("\n");
					log.append("User message: ").append(message).append("\n").append("\n\n");

					Process p;
					try {
						// -d dumps the current buffer and exits, so readLine reaches end of stream
						// instead of waiting for new entries; -v time adds timestamps and *:*
						// includes every tag at every level.
						p = Runtime.getRuntime().exec("logcat -d -v time *:*");
						BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(p.getInputStream()));
						String line;
						while ((line = bufferedReader.readLine()) != null) {
							logLines.add(line);
						}
					} catch (IOException e) {
						return false;
					}

					// keep only the last 10000 log lines
					int pos = logLines.size() > 10000 ? logLines.size() - 10000 : 0;

					for (int i = pos; i < logLines.size(); i++) {
						log.append(logLines.get(i)).append("\n");
					}

					// Each of these two values is appended only when it is non-null, so a report
					// made before any search carries neither section.
					String lastUrl = CsMobileApp.getInstance().getSearchScheduler().getLastUrl();
					String lastResponse = CsMobileApp.getInstance().getSearchScheduler().getLastResponse();

					if (lastUrl != null) {
						log.append("\n\n").append("Last search URL: " + lastUrl).append("\n");
					}
					if (lastResponse != null) {
						log.append("Last search response: \n" + lastResponse).append("\n");
					}

					try {
						CsMobileApp.getInstance().getSearchCache().sendEmail("support@vendor.example",
								"CSMobile log dump", log.toString(), true);
					} catch (ApiException e) {
						return false;
					}
					return true;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					// Runs on the main thread. The progress bar and button are restored in both
					// outcomes so the user can retry. On failure the error only goes to EventLog
					// and the dialog stays open.
					clickListener.listener.progressBar.setVisibility(View.INVISIBLE);
					clickListener.button.setEnabled(true);
					if (result) {
						clickListener.listener.activity.dialogManager.dismiss(clickListener.listener.dialog);
						DialogHelper.showInfo(clickListener.listener.activity, clickListener.listener.activity.dialogManager,
								"Logs were successfully sent. Thank you!");
					} else {
						EventLog.getInstance().error("Could not send logs");
					}
				}

			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// setTheme has to come before super.onCreate so that views inflated afterwards use it;
		// onResume later compares the applied theme with the current setting.
		if (CsMobileApp.getInstance().getGlobalSettings().isDarkTheme()) {
			setTheme(StyleIds.THEME_DARK);
		} else {
			setTheme(StyleIds.THEME_LIGHT);
		}

		super.onCreate(savedInstanceState);
		initBilling();
	}

	@Override
	public void onDestroy() {
		// Resets Auth's in-progress flag and releases managed dialogs before the framework
		// teardown in super.onDestroy.
		Auth.setInProgress(false);
		dialogManager.release();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		handler.removeCallbacks(pollRunnable);
	}

	@Override
	public void onResume() {
		int currentTheme = 0;
		try {
			// Reads, by reflection, the theme resource id this activity applied, so a theme
			// setting changed while it was paused can be detected; any failure leaves currentTheme
			// at 0.
			Method method = ContextThemeWrapper.class.getMethod("getThemeResId");
			method.setAccessible(true);
			currentTheme = (Integer) method.invoke(this);
		} catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException e) {
			// Theme id unavailable; keep 0.
		}
		// recreate when the applied theme no longer matches the setting
		if (StyleIds.THEME_DARK == currentTheme && !CsMobileApp.getInstance().getGlobalSettings().isDarkTheme()
				|| StyleIds.THEME_LIGHT == currentTheme
						&& CsMobileApp.getInstance().getGlobalSettings().isDarkTheme()) {
			// Example: THEME_DARK was applied but the setting is now light, so the activity is
			// recreated and onCreate then picks THEME_LIGHT.
			recreate();
		}
		// Starts the poll loop: onPeriodicCheck runs at once and run() schedules the next call 500
		// ms later, until onPause removes the callback.
		pollRunnable.run();
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		started = true;
	}

	@Override
	public void onStop() {
		// Cleared before super.onStop so dialogManager stops treating the activity as running
		// before the framework stops it.
		started = false;
		super.onStop();
	}

	/**
	 * Attaches the trial dialog's positive-button handler once the dialog is shown. It keeps
	 * showRetry so that a reopened dialog has the same button visibility.
	 */
	class TrialDialogShowListener implements DialogInterface.OnShowListener {
		final BillingActivity activity;
		final AlertDialog dialog;
		final boolean showRetry;

		TrialDialogShowListener(BillingActivity activity, final AlertDialog dialog, final boolean showRetry) {
			this.activity = activity;
			this.dialog = dialog;
			this.showRetry = showRetry;
		}

		@Override
		public void onShow(DialogInterface dialog) {
			this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new TrialDialogClickListener(this));
		}

		class TrialDialogClickListener implements View.OnClickListener {
			final TrialDialogShowListener listener;

			TrialDialogClickListener(TrialDialogShowListener listener) {
				this.listener = listener;
			}

			@Override
			public void onClick(View v) {
				// Starts a subscription query, handing it a runnable that reopens the trial
				// dialog, then dismisses this dialog. Whether and when that runnable runs is
				// decided by LicenseChecker.querySubscription.
				LicenseChecker.querySubscription(listener.activity.billingClient, listener.activity, new RetryBillingRunnable(this));
				listener.activity.dialogManager.dismiss(listener.dialog);
			}

			class RetryBillingRunnable implements Runnable {
				final TrialDialogClickListener clickListener;

				RetryBillingRunnable(TrialDialogClickListener clickListener) {
					this.clickListener = clickListener;
				}

				@Override
				public void run() {
					// Reopens the dialog through the enclosing activity's private method, passing
					// on the original showRetry.
					clickListener.listener.activity.showTrialExpiredDialog(clickListener.listener.showRetry);
				}
			}
		}
	}
}
