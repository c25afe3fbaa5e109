/*
 * Robolectric tests of the store build on a tablet-sized screen, plus static helpers that
 * AuthFlowTest reuses. Once per class, a VendorApiServer is started, CsMobileApp.API_URL is
 * pointed at it, and its mails land as files in a temporary outbox. For each test, startHome
 * clears that outbox and starts a DesktopServer, the home screen is built, and the test waits for
 * its first dialog. Tests then drive dialogs and the more-actions menu, and read the mails back
 * through mailTo.
 */
package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import com.sytenor.csmobile.base.TestSupport;
import com.sytenor.csmobile.base.activities.main.MainActivity;

import app.auth.Auth;
import app.auth.LicenseChecker;
import app.resources.CsMobileApp;
import app.resources.ViewResIds;
import desktopserver.DesktopServer;
import vendorapi.VendorApiServer;

/**
 * A tablet (store build): billing is unavailable under Robolectric, so unpaid, and the vendor-API
 * stand-in refuses the 7-day device trial. Also the helpers the other licence tests share.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp")
public class BillingActivityTest
{
    private static VendorApiServer vendorApi;
    /**
     * A temporary directory where the server writes each mail as one file; startHome and
     * stopVendorApi empty it.
     */
    private static File outbox;
    /**
     * The original API_URL, put back by stopVendorApi.
     */
    private static String appApiUrl;

    private DesktopServer desktop;
    private ActivityController<MainActivity> home;

    /** Runs before the application is created, so CsMobileApp.init builds its LicenseClient on the stand-in. */
    @BeforeClass
    public static void startVendorApi() throws Exception
    {
        if (CsMobileApp.getInstance().getSearchCache() != null)
        {
            // A test before left its app running (no resetApp): the app would keep that client.
            TestSupport.resetApp();
        }
        // startHome and mailTo list this directory, so startVendorApi must have run before either
        // of them.
        outbox = Files.createTempDirectory("outbox").toFile();
        vendorApi = new VendorApiServer(0, outbox);
        vendorApi.start();
        appApiUrl = CsMobileApp.API_URL;
        CsMobileApp.API_URL = vendorApi.getBaseUrl();
    }

    @AfterClass
    public static void stopVendorApi()
    {
        CsMobileApp.API_URL = appApiUrl;
        vendorApi.stop();
        // The files are deleted first because File.delete cannot remove a directory that still
        // holds files.
        for (File mail : outbox.listFiles())
        {
            mail.delete();
        }
        outbox.delete();
    }

    @Before
    public void setUp() throws Exception
    {
        // startHome runs before the activity is built, so the activity already sees the desktop
        // URL and the device id.
        desktop = startHome();
        home = Robolectric.buildActivity(MainActivity.class).setup();
        // The first dialog is shown asynchronously, so tests start only once one is showing.
        TestSupport.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    @After
    public void tearDown() throws Exception
    {
        // The activity is destroyed before the app is reset, and the desktop server is stopped
        // last.
        home.pause().stop().destroy();
        TestSupport.resetApp();
        desktop.stop();
    }

    @Test
    public void trialEndedWhileBillingIsUnpaid() throws Exception
    {
        MainActivity activity = home.get();
        assertFalse(LicenseChecker.isSubscribed(activity.billingClient, activity));
        // The 7-day device trial was asked (LoginTask marks it checked) and refused.
        assertTrue(Auth.isWhitelisted());
        assertFalse(Auth.isLoggedIn());

        AlertDialog trial = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Trial ended", shadowOf(trial).getTitle());
        assertFalse(shadowOf(trial).isCancelable());
        // Without billing, the dialog hides its subscribe button, while the screen shows the
        // footer button and the ad-free text in the campaign grid.
        assertEquals(View.GONE, trial.findViewById(ViewResIds.SUBSCRIBE_BUTTON).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(ViewResIds.footer_button).getVisibility());
        assertTrue(TestSupport.visibleText(activity.findViewById(ViewResIds.campaign_grid)).contains("Go ad-free: subscribe"));

        // The purchase can't start without the billing service: the dialog comes back.
        trial.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // settle(0) lets the posted work run; the old dialog is then closed and a new "Trial
        // ended" instance replaces it.
        TestSupport.settle(0);
        assertFalse(trial.isShowing());
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(trial, again);
        assertTrue(again.isShowing());
        assertEquals("Trial ended", shadowOf(again).getTitle());
    }

    @Test
    public void subscriptionMenuSendsTheLog() throws Exception
    {
        // A search runs first, so the scheduler has a last URL and a last response for the log
        // mail.
        TestSupport.searchCivics(home.get());
        clickMenu(home.get(), ViewResIds.menu_subscription);
        AlertDialog subscription = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Trial ended", shadowOf(subscription).getTitle());
        // The SUBSCRIBE_BUTTON view in this dialog opens the send-log dialog, as the next
        // assertions check.
        subscription.findViewById(ViewResIds.SUBSCRIBE_BUTTON).performClick();
        TestSupport.settle(0);

        AlertDialog sendLog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Send log to developer", shadowOf(sendLog).getTitle());
        Button send = sendLog.getButton(AlertDialog.BUTTON_POSITIVE);
        send.performClick();
        // Sending with no email address shows a validation message, and the send-log dialog stays
        // open.
        assertTrue(TestSupport.visibleText(ShadowDialog.getLatestDialog()).contains("No email address provided."));
        ((EditText) sendLog.findViewById(ViewResIds.EMAIL_FIELD)).setText("tablet.user@example.com");
        ((EditText) sendLog.findViewById(ViewResIds.MESSAGE_FIELD)).setText("No results on Sunday");
        send.performClick();
        TestSupport.await(() -> !sendLog.isShowing());
        assertTrue(TestSupport.visibleText(ShadowDialog.getLatestDialog()).contains("Logs were successfully sent. Thank you!"));

        String mail = mailTo("support@vendor.example");
        String lastUrl = CsMobileApp.getInstance().getSearchScheduler().getLastUrl();
        assertTrue(lastUrl.startsWith("https://sfbay.craigslist.org/search/"));
        // Each expected line is asserted on its own, with the line as the message, so a failure
        // names the line that is missing.
        for (String line : new String[] {"Subject: CSMobile log dump", "Content-type: text/plain", "Version: 1.0",
                "Hardware ID: a1b2c3d4e5f60718", "User email address: tablet.user@example.com",
                "User message: No results on Sunday", "Last search URL: " + lastUrl,
                "Last search response: \n" + CsMobileApp.getInstance().getSearchScheduler().getLastResponse(),
                "D/billing: Showing trial expired dialog"})
        {
            assertTrue(line, mail.contains(line));
        }
    }

    /** Pairs a desktop-server stand-in and gives the device an id, as the home screen then starts. */
    public static DesktopServer startHome() throws Exception
    {
        // Auth's "trial already checked" flag is static and outlives a test.
        Field checked = Auth.class.getDeclaredField("whitelisted");
        // setAccessible lets the reflective write reach the field whatever its access.
        checked.setAccessible(true);
        checked.set(null, false);
        // Mails from earlier tests are cleared, so mailTo sees only this test's.
        for (File mail : outbox.listFiles())
        {
            mail.delete();
        }
        DesktopServer desktop = new DesktopServer(0).start();
        // Each test gets a new DesktopServer, and the app's global settings are pointed at its
        // URL.
        CsMobileApp.getInstance().getGlobalSettings().setDesktopServerUrl(desktop.getUrl());
        TestSupport.giveDeviceId();
        return desktop;
    }

    /** Opens the home screen's "more actions" menu and picks the item. */
    public static void clickMenu(Activity home, int item) throws InterruptedException
    {
        ArrayList<View> more = new ArrayList<>();
        // The menu button is found by its content description, not by an id.
        home.getWindow().getDecorView().findViewsWithText(more, "More actions", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        more.get(0).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The item's listener is called directly with the item found by id, rather than by
        // clicking a menu view.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        TestSupport.settle(0);
    }

    /** The e-mail the stand-in stored for this address, or "" when there is none. */
    public static String mailTo(String address) throws IOException
    {
        for (File mail : outbox.listFiles())
        {
            String text = Files.readString(mail.toPath());
            // The first file whose To header matches wins; File.listFiles has no defined order, so
            // with several mails to one address any of them may be returned.
            if (text.startsWith("To: " + address + "\n"))
            {
                return text;
            }
        }
        return "";
    }
}
