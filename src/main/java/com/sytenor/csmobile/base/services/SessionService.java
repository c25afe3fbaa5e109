/*
 * Runs a foreground service that keeps searches running in the background and posts a notification
 * when auto-refresh finds listings. The static start and stop methods are the entry points, and
 * both go through the shared sessionActive flag. start launches the service, sets the flag,
 * initialises the app, creates the two notification channels on Android O and later, and registers
 * a campaign listener. stop stops the service, clears the listener, cancels both notifications and
 * resets the flag. The service shows the ongoing notification under id 2 when it is created, and
 * the listener posts the results notification under id 3 for each campaign event.
 */
package com.sytenor.csmobile.base.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import com.sytenor.csmobile.base.CsMobileApplication;
import com.sytenor.csmobile.base.activities.main.MainActivity;
import com.sytenor.csmobile.base.core.SearchCampaign;

import app.resources.AppIcons;
import app.AppSounds;
import app.AppStrings;
import app.resources.CsMobileApp;
import events.CampaignEvent;
import events.CampaignListener;

import java.util.LinkedHashMap;
import java.util.Map;

public class SessionService extends Service {
	/**
	 * Shared by every caller in the process: start sets it, stop clears it, and the listener
	 * checks it so events that arrive after stop post nothing. It also makes a second start, or a
	 * stop without a start, do nothing.
	 */
	private static boolean sessionActive = false;

	/**
	 * Builds the persistent notification that onCreate hands to startForeground. On Android O and
	 * later its channel id must match, character for character, the id createOngoingChannel
	 * registers, because that string is the only link between the two.
	 */
	public static Notification createOngoingNotification(Context context) {
		String notificationTitle = context.getResources().getString(AppStrings.appName);
		String notificationText = "allows running your searches in the background";

		Intent openMainIntent = new Intent(context, MainActivity.class);
		// CLEAR_TOP together with SINGLE_TOP brings an existing MainActivity forward instead of
		// stacking a new copy of it.
		openMainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
			| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// createNewResultsNotification uses request code 0 with an equal intent, so both
		// notifications resolve to one PendingIntent; FLAG_IMMUTABLE stops the sender from
		// changing the intent when it is fired.
		PendingIntent openMainPendingIntent = PendingIntent.getActivity(context, 0,
			openMainIntent, PendingIntent.FLAG_IMMUTABLE);

		Bitmap largeNotificationIcon = BitmapFactory.decodeResource(context.getResources(),
			AppIcons.ongoingLargeIcon);
		int smallIconRes = AppIcons.ongoingSmallIcon;

		Notification.Builder notificationBuilder = new Notification.Builder(context)
			.setContentTitle(notificationTitle)
			.setContentText(notificationText)
			.setOngoing(true)
			.setSmallIcon(smallIconRes)
			.setLargeIcon(largeNotificationIcon)
			.setTicker(notificationTitle)
			.setContentIntent(openMainPendingIntent);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationBuilder.setChannelId("obgoinNotificationChannel");
		}

		return notificationBuilder.getNotification();
	}

	public static Notification createNewResultsNotification(Context context,
															int newResults,
															boolean playSoundAndVibrate,
															boolean lights) {
		String appName = context.getResources().getString(AppStrings.appName);
		// Example: 1 gives "Auto-Refresh: 1 new listing !" and 3 gives "Auto-Refresh: 3 new
		// listings !"; any count of 1 or less, including 0, takes the singular form.
		String notificationText = "Auto-Refresh: " + newResults + " new listing"
			+ (newResults > 1 ? "s " : " ") + "!";

		Intent openMainIntent = new Intent(context, MainActivity.class);
		openMainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
			| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent openMainPendingIntent = PendingIntent.getActivity(context, 0,
			openMainIntent, PendingIntent.FLAG_IMMUTABLE);

		Bitmap largeNotificationIcon = BitmapFactory.decodeResource(context.getResources(),
			AppIcons.newResultsLargeIcon);
		int smallIconRes = AppIcons.newResultsSmallIcon;

		// Marked ongoing like the service notification, so it stays until stop cancels id 3, and
		// each later event replaces it instead of adding another.
		Notification.Builder notificationBuilder = new Notification.Builder(context)
			.setContentTitle(appName)
			.setContentText(notificationText)
			.setOngoing(true)
			.setSmallIcon(smallIconRes)
			.setLargeIcon(largeNotificationIcon)
			.setTicker(appName)
			.setContentIntent(openMainPendingIntent);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationBuilder.setChannelId("newResultsNotificationChannel");
		}
		if (lights) {
			// White light, on for 2000 ms and off for 1000 ms.
			notificationBuilder.setLights(Color.WHITE, 2000, 1000);
		}
		if (playSoundAndVibrate) {
			// Uses the user's chosen sound when one is set; otherwise it falls back to the
			// packaged notificationSound resource, addressed through an android.resource URI built
			// from the package name.
			Uri alarmSound = CsMobileApp.getInstance().getGlobalSettings().getNotificationSoundUri();
			if (alarmSound == null) {
				alarmSound = Uri.parse("android.resource://" + context.getPackageName() + "/" + AppSounds.notificationSound);
			}
			notificationBuilder.setSound(alarmSound);
			// DEFAULT_VIBRATE turns on only the default vibration, so the sound set just above
			// stays in effect.
			notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
		}
		return notificationBuilder.getNotification();
	}

	/**
	 * Registers a channel with no sound and no vibration, so the persistent notification stays
	 * silent; below Android O channels don't exist and it returns at once.
	 */
	private static void createOngoingChannel(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return;
		}

		NotificationChannel channel = new NotificationChannel("obgoinNotificationChannel", "Ongoing notifications", NotificationManager.IMPORTANCE_DEFAULT);
		channel.setSound(null, null);
		channel.enableVibration(false);

		NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
		notificationManager.createNotificationChannel(channel);
	}

	private static void createNewResultsChannel(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return;
		}

		NotificationChannel channel = new NotificationChannel("newResultsNotificationChannel", "New results notification", NotificationManager.IMPORTANCE_DEFAULT);
		channel.setDescription("Notifies you when there are new results found");

		// The setting is read only when the channel is created. Android keeps the sound and
		// vibration of a channel that already exists, so later changes to the setting don't reach
		// the channel through this call.
		if (CsMobileApp.getInstance().getGlobalSettings().isSoundAndVibrateOnAutoSearchResultsEnabled()) {
			Uri alarmSound = Uri.parse("android.resource://" + context.getPackageName() + "/" + AppSounds.notificationSound);
			channel.setSound(alarmSound, null);
			channel.enableVibration(true);
		} else {
			channel.setSound(null, null);
			channel.enableVibration(false);
		}

		NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
		notificationManager.createNotificationChannel(channel);
	}

	public static boolean isActive() {
		return sessionActive;
	}

	/**
	 * Does nothing while a session is running. On Android O and later startForegroundService
	 * requires the service to call startForeground, and onCreate does that; the flag is set only
	 * after the start request.
	 */
	public static void start(Context context) {
		if (sessionActive) {
			return;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(new Intent(context
				.getApplicationContext(), SessionService.class));
		} else {
			context.startService(new Intent(context
				.getApplicationContext(), SessionService.class));
		}
		sessionActive = true;
		CsMobileApp.getInstance().init(context.getApplicationContext());

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			createOngoingChannel(context);
			createNewResultsChannel(context);
		}

		// The listener captures context and uses it for the application check, the notification
		// manager and the notification, so that context stays referenced while the listener is
		// registered.
		CampaignListener<SearchCampaign> campaignListener = new CampaignListener<SearchCampaign>() {
			// Holds the last search id seen for each campaign across events. Lookups depend on
			// SearchCampaign equality, and entries are only added or overwritten, never removed.
			private Map<SearchCampaign, String> searchIdsByCampaign = new LinkedHashMap<>();

			@Override
			public void onCampaignEvent(CampaignEvent<SearchCampaign> event, Object source) {
				// Drops events delivered after stop has cleared the flag.
				if (!SessionService.isActive()) {
					return;
				}

				boolean playSoundAndVibrate = false;
				boolean lights = true;

				String lastSearchId = this.searchIdsByCampaign.get(event.getItem());

				String currentSearchId = event.getItem().getSearchId();
				// Trace: the first event for a campaign with id "a" finds no stored id, so
				// refreshed is false; a second event still carrying "a" gives true; an event with
				// "b" gives false again.
				boolean refreshed = currentSearchId.equals(lastSearchId);
				// Stored before the notification is built, so the next event compares against this
				// one.
				this.searchIdsByCampaign.put(event.getItem(), event.getItem().getSearchId());

				// Lights switch off only when context is the application and it reports a current
				// activity; for any other context they stay on.
				if (context instanceof CsMobileApplication) {
					CsMobileApplication application = (CsMobileApplication)context;

					lights = !application.hasCurrentActivity();
				}

				// Adds countMatching(true, false) over every campaign in the repository, not just
				// the one in the event, so the text shows the overall total.
				int newResults = 0;
				for (SearchCampaign campaign: CsMobileApp.getInstance().getCampaignRepository().getCampaigns()) {
					newResults += campaign.countMatching(true, false);
				}

				// Only a changed search id means new results, which may play the sound
				if (!refreshed) {
					if (CsMobileApp.getInstance().getGlobalSettings().isSoundAndVibrateOnAutoSearchResultsEnabled()) {
						playSoundAndVibrate = true;
					}
				}

				// Posting under id 3 replaces the previous results notification; stop cancels the
				// same id.
				Notification notification = createNewResultsNotification(
					context, newResults, playSoundAndVibrate, lights);
				((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(3, notification);
			}
		};
		CsMobileApp.getInstance().setCampaignListener(campaignListener);
	}

	/**
	 * Does nothing when no session is running. The flag is cleared last, after the service, the
	 * listener and both notifications are gone.
	 */
	public static void stop(Context context) {
		if (!sessionActive) {
			return;
		}
		context.stopService(new Intent(context.getApplicationContext(), SessionService.class));
		CsMobileApp.getInstance().setCampaignListener(null);

		NotificationManager notificationManager =
			(NotificationManager)context.getApplicationContext().getSystemService(
				Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(2);
		notificationManager.cancel(3);

		sessionActive = false;
	}

	@Override
	public void onCreate() {
		// Uses id 2, the id that stop cancels.
		startForeground(2, createOngoingNotification(this));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after killing it, which runs
		// onCreate again and brings back the ongoing notification.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound, so binding is refused.
		return null;
	}
}
