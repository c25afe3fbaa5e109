/*
 * Tests MainActivity's QR pairing and its global "More actions" menu under Robolectric. start()
 * gives a device id, places the public Download folder under external storage, builds the activity
 * and drains the for-result intents it starts. menuItem() opens the menu by its content
 * description and invokes the chosen item. Results are read from Robolectric shadows: started
 * intents, dialogs, toasts, scheduled alarms, stopped services and killed processes. reload()
 * rebuilds the app from its database to check what persisted. tearDown stops a started
 * DesktopServer, clears the killed-process record and resets the app.
 */
package com.sytenor.csmobile.base.activities.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.view.View;
import android.widget.PopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import com.google.zxing.client.android.Intents;
import com.google.zxing.integration.android.IntentIntegrator;
import com.sytenor.csmobile.base.TestSupport;
import com.sytenor.csmobile.base.activities.GlobalSettingsActivity;
import com.sytenor.csmobile.base.core.SearchCampaign;
import com.sytenor.csmobile.base.core.db.CsMobileDbHelper;
import com.sytenor.csmobile.base.services.SessionService;

import app.resources.CsMobileApp;
import app.resources.ViewResIds;
import app.storage.CampaignStorage;
import desktopserver.DesktopServer;

/**
 * The home screen's pairing by QR code and its global menu: backup and restore, about, contact
 * support, the promo link, exit and the double back press. The runs that end in an exit are tablet
 * runs: a tablet exits at once, while a phone first logs out, which needs a session that only a
 * licence gives.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityMenuTest
{
    /**
     * Only the pairing test starts a server, so tearDown checks for null.
     */
    private DesktopServer server;

    @After
    public void tearDown() throws Exception
    {
        if (server != null)
        {
            server.stop();
        }
        // Clears the recorded kill so that wasKilled in a later test reports only that test's own
        // exit.
        ShadowProcess.clearKilledProcesses();
        TestSupport.resetApp();
    }

    @Test
    public void scannedDesktopServerIsSavedAndAnswersOk() throws Exception
    {
        // A running server answers the pairing request, so the success dialog can appear.
        server = new DesktopServer(0).start();
        MainActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(ViewResIds.empty_state_layout).getVisibility());

        activity.onPairDesktopServerClick(null);
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
        assertEquals("QR_CODE", scan.intent.getStringExtra(Intents.Scan.FORMATS));
        // The scanned text is the server's own URL.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, server.getUrl()).putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE"));
        // Gives the pairing request time to complete and show its dialog.
        TestSupport.settle(1500);
        assertTrue(TestSupport.visibleText(ShadowAlertDialog.getLatestAlertDialog()).contains("Desktop server is paired successfully!"));

        // The URL is read after a reload, which shows it was stored and not only held in memory.
        reload();
        assertEquals(server.getUrl(), CsMobileApp.getInstance().getGlobalSettings().getDesktopServerUrl());
    }

    @Config(qualifiers = "sw600dp")
    @Test
    public void backupThenRestoreBringsBackDeletedCampaign() throws Exception
    {
        MainActivity activity = start();
        // Saved before the backup, so the backup contains it.
        SearchCampaign boats = CsMobileApp.getInstance().getCampaignRepository().createCampaign();
        boats.setName("Boats");
        CampaignStorage.save(boats);

        AlertDialog dialog = openBackupDialog(activity);
        // Restore is hidden before any backup exists and becomes visible once the backup file is
        // there.
        assertEquals(View.GONE, dialog.findViewById(ViewResIds.restore_button).getVisibility());
        dialog.findViewById(ViewResIds.backup_button).performClick();
        // Confirming clicks the latest dialog's positive button and runs the work it posted on the
        // main looper.
        confirm();
        TestSupport.settle(1000);
        assertTrue(CsMobileDbHelper.getBackupFile().isFile());
        // The share intent is wrapped in a chooser; the FileProvider content URI is both its data
        // and its EXTRA_STREAM, with read permission granted.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("content://com.sytenor.csmobile.base.provider/download/csmobile.backup", share.getData().toString());
        assertEquals(share.getData(), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Removed after the backup, so only the restore can bring it back.
        CsMobileApp.getInstance().getCampaignRepository().remove(boats);
        dialog = openBackupDialog(activity);
        assertEquals(View.VISIBLE, dialog.findViewById(ViewResIds.restore_button).getVisibility());
        dialog.findViewById(ViewResIds.restore_button).performClick();
        confirm();
        TestSupport.settle(1500);
        assertEquals("Restore successful!", ShadowToast.getTextOfLatestToast());
        // A successful restore schedules MainActivity through AlarmManager and then exits.
        assertRestartScheduled(activity);

        reload();
        assertTrue(names().contains("Boats"));
    }

    @Config(qualifiers = "sw600dp")
    @Test
    public void restoreFromPickedFileGoesThroughTheCache() throws Exception
    {
        MainActivity activity = start();
        SearchCampaign boats = CsMobileApp.getInstance().getCampaignRepository().createCampaign();
        boats.setName("Boats");
        CampaignStorage.save(boats);
        File picked = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picked.backup");
        // A copy of the live database, made while "Boats" exists, becomes the file the user picks;
        // "Boats" is removed afterwards.
        Files.copy(CsMobileDbHelper.getDatabaseFile(activity).toPath(), picked.toPath(), StandardCopyOption.REPLACE_EXISTING);
        CsMobileApp.getInstance().getCampaignRepository().remove(boats);

        openBackupDialog(activity).findViewById(ViewResIds.restore_file_button).performClick();
        confirm();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The picker uses request code 1 and wraps an ACTION_GET_CONTENT intent.
        assertEquals(1, pick.requestCode);
        Intent content = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        // The picked file comes back as a file URI in the result's data.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        TestSupport.settle(1500);
        assertEquals("Restore successful!", ShadowToast.getTextOfLatestToast());
        assertRestartScheduled(activity);

        reload();
        assertTrue(names().contains("Boats"));
    }

    @Test
    public void settingsAboutSupportAndPromo() throws Exception
    {
        MainActivity activity = start();
        menuItem(activity, ViewResIds.menu_settings);
        assertEquals(GlobalSettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The version is read from the package manager, so the expected about text follows the
        // build.
        String version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;

        menuItem(activity, ViewResIds.menu_about);
        assertTrue(TestSupport.visibleText(ShadowAlertDialog.getLatestAlertDialog()).contains("Your are using version " + version + "\n\na1b2c3d4e5f60718"));

        menuItem(activity, ViewResIds.menu_contact_support);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@mail.example", mail.getData().toString());

        // The promo click opens the how-it-works URL and records the click in the settings, which
        // survives the reload.
        activity.onPromoClick(null);
        assertEquals(CsMobileApp.HOW_IT_WORKS_URL, shadowOf(activity).getNextStartedActivity().getData().toString());
        reload();
        assertTrue(CsMobileApp.getInstance().getGlobalSettings().isPromoDesktopClicked());
    }

    @Config(qualifiers = "sw600dp")
    @Test
    public void exitWarnsAboutAutoSearchAndEndsTheProcess() throws Exception
    {
        MainActivity activity = start();
        SearchCampaign watched = CsMobileApp.getInstance().getCampaignRepository().createCampaign();
        // An enabled auto-search campaign makes the exit dialog add its warning line.
        watched.setAutoSearchEnabled(true);

        menuItem(activity, ViewResIds.menu_exit);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your auto-search campaigns will be stopped.\n\nAre you sure you want to exit?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Gives the exit time to stop the session service and end the process.
        TestSupport.settle(1000);
        assertExited();
    }

    @Config(qualifiers = "sw600dp")
    @Test
    public void secondBackPressWithinFourSecondsExits() throws Exception
    {
        MainActivity activity = start();
        activity.onBackPressed();
        assertEquals("Press back again to fully exit the app", ShadowToast.getTextOfLatestToast());
        // A press 4 s or more after the prompt only prompts again.
        activity.lastBackPressTime -= 4000;
        activity.onBackPressed();
        TestSupport.settle(500);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        // This press follows the previous prompt within four seconds, so it exits.
        activity.onBackPressed();
        TestSupport.settle(1000);
        assertExited();
    }

    private static MainActivity start() throws Exception
    {
        TestSupport.giveDeviceId();
        // On a device the public Download folder lies under the external storage root, as the FileProvider's paths expect.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Gives startup work time to finish before the intents are drained.
        TestSupport.settle(1000);
        // Each call in the condition removes one pending for-result intent, so later calls see
        // only the intents the test starts.
        while (shadowOf(activity).getNextStartedActivityForResult() != null)
        {
            // the notification permission request
        }
        return activity;
    }

    /** A new load of the app from its database, as after a restart. */
    private static void reload() throws Exception
    {
        // resetApp drops the in-memory app state and init loads it again from storage.
        TestSupport.resetApp();
        CsMobileApp.getInstance().init(RuntimeEnvironment.getApplication());
    }

    private static List<String> names()
    {
        List<String> names = new ArrayList<>();
        for (SearchCampaign campaign : CsMobileApp.getInstance().getCampaignRepository().getCampaigns())
        {
            names.add(campaign.getName());
        }
        return names;
    }

    /** Opens the global menu from its "More actions" button and picks the item. */
    private static void menuItem(MainActivity activity, int itemId)
    {
        ArrayList<View> more = new ArrayList<>();
        // The button is found by its "More actions" content description, and the first match is
        // used.
        activity.getWindow().getDecorView().findViewsWithText(more, "More actions", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        more.get(0).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    private static AlertDialog openBackupDialog(MainActivity activity)
    {
        menuItem(activity, ViewResIds.menu_backup_restore);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void confirm()
    {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the click posted to the main looper before the test goes on.
        ShadowLooper.idleMainLooper();
    }

    private static void assertRestartScheduled(Activity activity)
    {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // getSavedIntent reads the intent behind the PendingIntent of the next scheduled alarm.
        Intent restart = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertExited();
    }

    private static void assertExited()
    {
        // The exit both stops SessionService and kills the app's own process, and the shadows
        // record both.
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(SessionService.class.getName(), stopped.getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
