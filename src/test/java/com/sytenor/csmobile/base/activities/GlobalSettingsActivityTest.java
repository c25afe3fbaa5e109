/*
 * Drives GlobalSettingsActivity under Robolectric by changing its controls, then reads back both
 * the screen and the GlobalSettings held by CsMobileApp. The first test edits every control and
 * checks the intents its buttons start. It then lets the theme check box recreate the activity,
 * and resets and reinitialises the app so the values come from storage, as a fresh start would see
 * them. Finally it rebuilds the screen to confirm the controls show those values. The second test
 * feeds a scanned QR result back through receiveResult and waits for the server check to fail.
 * tearDown resets the shared app after each test.
 */
package com.sytenor.csmobile.base.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import com.google.zxing.client.android.Intents;
import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.sytenor.csmobile.base.TestSupport;
import com.sytenor.csmobile.base.activities.main.MainActivity;
import com.sytenor.csmobile.base.activities.settings.ProxySettingsActivity;
import com.sytenor.csmobile.base.core.GlobalSettings;

import app.resources.CsMobileApp;
import app.resources.StyleIds;
import app.resources.ViewResIds;

/**
 * The global settings screen: its values saved on pause and shown again after a restart, and the
 * desktop server paired from a scanned QR code.
 */
@RunWith(RobolectricTestRunner.class)
public class GlobalSettingsActivityTest
{
    @After
    public void tearDown() throws Exception
    {
        // Both tests write into the shared CsMobileApp settings and storage, which the next test
        // would otherwise inherit.
        TestSupport.resetApp();
    }

    @Test
    public void settingsAreSavedOnPauseAndShownAgainAfterRestart() throws Exception
    {
        TestSupport.giveDeviceId();
        // The URI is seeded before the screen opens, so the check after the restart proves the
        // save on pause leaves it untouched.
        CsMobileApp.getInstance().getGlobalSettings().setNotificationSoundUri(Uri.parse("content://media/internal/audio/media/7"));
        // setup() runs create, start and resume, so the controls already show the stored values
        // before the test changes them.
        ActivityController<GlobalSettingsActivity> controller = Robolectric.buildActivity(GlobalSettingsActivity.class).setup();
        GlobalSettingsActivity activity = controller.get();

        ((SeekBar) activity.findViewById(ViewResIds.delay_seek_bar)).setProgress(7);
        // The label follows the seek bar at once: progress 7 gives the "7 seconds" text without
        // any looper idle.
        assertEquals("7 seconds delay between search requests", ((TextView) activity.findViewById(ViewResIds.delay_label)).getText().toString());
        ((CheckBox) activity.findViewById(ViewResIds.notifications_check_box)).setChecked(false);
        // Unchecking notifications disables the ringtone button immediately.
        assertFalse(activity.findViewById(ViewResIds.ringtone_button).isEnabled());
        ((CheckBox) activity.findViewById(ViewResIds.sound_check_box)).setChecked(false);
        ((CheckBox) activity.findViewById(ViewResIds.vibrate_check_box)).setChecked(true);
        ((EditText) activity.findViewById(ViewResIds.server_edit_text)).setText(" http://127.0.0.1:8123 ");

        // From Android O the sound is picked in the system's channel settings; the stored one is kept.
        activity.findViewById(ViewResIds.ringtone_button).performClick();
        // getNextStartedActivity removes the intent it returns, so a later call sees only
        // activities started after this one.
        Intent channel = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.getAction());
        assertEquals("newResultsNotificationChannel", channel.getStringExtra(Settings.EXTRA_CHANNEL_ID));

        activity.findViewById(ViewResIds.proxy_button).performClick();
        assertEquals(ProxySettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // "Auto update" is the dark theme: its change recreates the screen (saving on the way) in that theme.
        ((CheckBox) activity.findViewById(ViewResIds.auto_update_check_box)).setChecked(true);
        // The recreate is posted to the main looper; only after idling does the controller hold
        // the new instance.
        shadowOf(Looper.getMainLooper()).idle();
        // Reference inequality shows a new activity was created rather than the old one restyled.
        assertTrue(controller.get() != activity);
        // The theme id is read from the recreated activity, not the old reference, so it reflects
        // the theme applied on recreation.
        assertEquals(StyleIds.THEME_DARK, ContextThemeWrapper.class.getMethod("getThemeResId").invoke(controller.get()));
        // Pausing the recreated activity saves anything still unsaved before the app is reset.
        controller.pause().stop().destroy();

        // Reset followed by init reloads GlobalSettings from storage, so the asserts below read
        // persisted values, not the object the activity changed in memory.
        TestSupport.resetApp();
        CsMobileApp.getInstance().init(RuntimeEnvironment.getApplication());
        GlobalSettings settings = CsMobileApp.getInstance().getGlobalSettings();
        assertEquals(7, settings.getSearchSpeedThrottle());
        // The four check-box states come back through these getters: the two unchecked boxes as
        // the two false values, and the checked vibrate and auto-update boxes as the two true
        // ones.
        assertFalse(settings.isSoundAndVibrateOnAutoSearchResultsEnabled());
        assertEquals("content://media/internal/audio/media/7", String.valueOf(settings.getNotificationSoundUri()));
        assertFalse(settings.isImagePreviewHq());
        assertTrue(settings.isOnlyStartAutoSearchesOnWiFi());
        // The spaces typed around the URL are gone, so the value is trimmed before it is stored.
        assertEquals("http://127.0.0.1:8123", settings.getDesktopServerUrl());
        assertTrue(settings.isDarkTheme());

        // A fresh activity built after the reload shows the persisted values, with the ringtone
        // button still disabled because notifications stay off.
        activity = Robolectric.buildActivity(GlobalSettingsActivity.class).setup().get();
        assertEquals(7, ((SeekBar) activity.findViewById(ViewResIds.delay_seek_bar)).getProgress());
        assertFalse(((CheckBox) activity.findViewById(ViewResIds.notifications_check_box)).isChecked());
        assertFalse(activity.findViewById(ViewResIds.ringtone_button).isEnabled());
        assertFalse(((CheckBox) activity.findViewById(ViewResIds.sound_check_box)).isChecked());
        assertTrue(((CheckBox) activity.findViewById(ViewResIds.vibrate_check_box)).isChecked());
        assertTrue(((CheckBox) activity.findViewById(ViewResIds.auto_update_check_box)).isChecked());
        assertEquals("http://127.0.0.1:8123", ((EditText) activity.findViewById(ViewResIds.server_edit_text)).getText().toString());

        // Back both finishes the screen and explicitly starts MainActivity.
        activity.onBackClick(null);
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void scannedAddressThatRefusesShowsTheErrorDialog() throws Exception
    {
        // closedLoopbackUrl gives a URL whose connection the test expects to fail, which is what
        // leads to the error dialog.
        String url = TestSupport.closedLoopbackUrl();
        TestSupport.giveDeviceId();
        ActivityController<GlobalSettingsActivity> controller = Robolectric.buildActivity(GlobalSettingsActivity.class).setup();
        GlobalSettingsActivity activity = controller.get();

        // The scan is started for a result through IntentIntegrator; the request code, the
        // CaptureActivity target and QR_CODE as the only format are checked.
        activity.onScanDesktopServerQrCodeClick(null);
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals("QR_CODE", scan.intent.getStringExtra(Intents.Scan.FORMATS));
        // receiveResult delivers the scan result as onActivityResult would, with the URL as the
        // scanned text.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, url).putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE"));
        // Gives the connection attempt time to fail and show its dialog.
        TestSupport.settle(2000);

        // The field keeps the scanned URL even though the server check failed.
        assertEquals(url, ((EditText) activity.findViewById(ViewResIds.server_edit_text)).getText().toString());
        assertTrue(TestSupport.visibleText(ShadowAlertDialog.getLatestAlertDialog()).contains("Error when testing desktop server."));
        // The URL is read after pause, when the screen saves its values, so the failed check does
        // not stop it from being stored.
        controller.pause();
        assertEquals(url, CsMobileApp.getInstance().getGlobalSettings().getDesktopServerUrl());
    }
}
