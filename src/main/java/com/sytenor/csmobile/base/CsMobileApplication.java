package com.sytenor.csmobile.base;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.sytenor.csmobile.base.activities.events.EventsActivity;
import com.sytenor.csmobile.base.services.SessionService;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import app.auth.Auth;
import app.billing.BillingActivity;
import app.data.ApplicationEvent;
import app.data.EventLog;
import app.resources.CsMobileApp;
import app.resources.LayoutIds;
import app.resources.ViewResIds;

import androidx.multidex.MultiDex;

import events.CampaignEvent;
import events.CampaignListener;

/**
 * Application that tracks the resumed activity and shows warning and error events as a popup over
 * it, or as a toast when no activity is resumed.
 */
public class CsMobileApplication extends Application {
	private static CsMobileApplication instance = null;

	/**
	 * Set in the constructor, so it is null only before the platform creates the application.
	 */
	public static CsMobileApplication getInstance() {
		return instance;
	}

	/**
	 * Weak, so a paused activity is not kept alive. It is assigned in onCreate, and the accessors
	 * below assume onCreate has run.
	 */
	private WeakReference<Activity> currentActivityRef;
	private PopupWindow popup;

	public CsMobileApplication() {
		CsMobileApplication.instance = this;
	}

	/**
	 * At most one popup exists at a time: a new message replaces the one showing. The view work is
	 * posted to the UI thread, so this may be called from any thread.
	 */
	private synchronized void showPopup(final String message) {
		if (currentActivityRef.get() != null) {
			currentActivityRef.get().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Checked again because the activity may have paused or started finishing
					// before this runnable ran.
					if (currentActivityRef.get() != null && !currentActivityRef.get().isFinishing()) {
						// dismiss any existing popup
						if (popup != null && popup.isShowing()) {
							try {
								popup.dismiss();
							} catch (Exception ex) {
								// ignore
							}
							popup = null;
						}

						// inflate the view
						LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						final View v = inflater.inflate(LayoutIds.event_popup, null);

						// show the message
						TextView messageView = v.findViewById(ViewResIds.popup_message);
						messageView.setText(message);

						// update the popup
						popup = new PopupWindow(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

						// attach the click listener to the popup view
						v.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (popup != null) {
									popup.dismiss();
									popup = null;
								}
								EventsActivity.start(currentActivityRef.get());
							}
						});

						// find the content and offset to make the popup
						// pretty in position
						View content = currentActivityRef.get().findViewById(android.R.id.content);
						v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						v.measure(View.MeasureSpec.makeMeasureSpec(content.getWidth(), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(content.getHeight(), View.MeasureSpec.AT_MOST));
						// For example, at a density of 2.0 the offset is 100px. A 120px popup then
						// gets a y offset of -220, which lifts it up from below the content view.
						int offset = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));

						try {
							popup.showAsDropDown(content, 0, -(v.getMeasuredHeight() + offset));
							// dismiss the popup after 10 seconds, unless a newer one has replaced it
							final PopupWindow shown = popup;
							new Handler().postDelayed(new Runnable() {
								public void run() {
									if (popup != null && popup == shown) {
										try {
											popup.dismiss();
										} catch (Exception ex) {
											// ignore
										}
										popup = null;
									}
								}
							}, TimeUnit.SECONDS.toMillis(10));
						} catch (WindowManager.BadTokenException e) {
							// The activity's window token is no longer valid, so the unshown popup
							// is dropped.
							popup = null;
						}
					}
				}
			});
		} else {
			// Shown on the UI thread through the application context, as events come from any thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		MultiDex.install(base);
	}

	public synchronized Activity getCurrentActivity() {
		return currentActivityRef.get();
	}
	
	public synchronized boolean hasCurrentActivity(){
		return currentActivityRef.get() != null; 
	}

	public synchronized void setCurrentActivity(Activity activity) {
		this.currentActivityRef = new WeakReference<Activity>(activity);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Assigned before the callbacks and listener are registered, so their get() calls always
		// have a reference.
		currentActivityRef = new WeakReference<>(null);
		popup = null;

		final Application app = this;

		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			private synchronized void handleActivityResumed(Activity activity) {
				// Null means the last activity paused. Because pause clears the reference,
				// switching between two activities also passes through here.
				if (currentActivityRef.get() == null)
					if (SessionService.isActive()) {
						// an activity is back in the foreground, so cancel
						// the session notification
						((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(3);
					}

				setCurrentActivity(activity);
				currentActivityRef = new WeakReference<>(activity);

				// Runs on every resume of the app's own screens, so each return to the foreground either
				// prompts a login or refreshes the session; library screens (the QR scanner) can't host it.
				if (Auth.supportsAuth() && !Auth.isTablet(app) && activity instanceof BillingActivity) {
					if (!Auth.isLoggedIn()) {
						Auth.login(activity, true, true);
					} else {
						Auth.refreshSession(activity);
					}
				}
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
				setCurrentActivity(null);
			}

			@Override
			public void onActivityResumed(Activity activity) {
				handleActivityResumed(activity);
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}
		});

		// respond to app events
		EventLog.getInstance().getNotifier().addListener(new CampaignListener<EventLog>() {
			@Override
			public void onCampaignEvent(CampaignEvent<EventLog> e, Object arg) {
				// Assumes every notification carries an ApplicationEvent. Any other argument
				// throws ClassCastException.
				ApplicationEvent event = (ApplicationEvent) arg;
				// only allow warnings and errors to be displayed via popup
				if (event.getSeverity().equals(ApplicationEvent.Severity.WARNING) || event.getSeverity().equals(ApplicationEvent.Severity.ERROR)) {
					showPopup(event.getMessage());
				}
			}
		});

		// bootstrap the application
		CsMobileApp.getInstance().init(getApplicationContext());

		// boot the session service when the application starts
		SessionService.start(this);
	}
}
