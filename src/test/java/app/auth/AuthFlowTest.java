/*
 * Robolectric tests of the licence flow on a phone. Each test calls start, which gives a device
 * id, builds MainActivity and waits for the login dialog, and then drives that dialog or the
 * update check against the VendorApiServer that BillingActivityTest starts for the class. Message
 * dialogs are read from ShadowDialog's latest dialog, and login dialogs are any showing dialogs
 * with an email field.
 */
package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.sytenor.csmobile.base.TestSupport;
import com.sytenor.csmobile.base.activities.main.MainActivity;

import app.billing.BillingActivityTest;
import app.resources.CsMobileApp;
import app.resources.PreferencesStore;
import app.resources.ViewResIds;

/**
 * A phone (account build) against the vendor-API stand-in, which refuses every licence: the device
 * trial, the login and the update's download address.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthFlowTest
{
    /**
     * It is compared with whole entries of a dialog's visible-text list, so it must match that
     * text exactly, line break included.
     */
    private static final String REFUSAL = "Could not login.\nLogin refused: unknown user or password";

    /**
     * Set by start and used by tearDown, so every test must call start.
     */
    private ActivityController<MainActivity> home;

    @BeforeClass
    public static void startVendorApi() throws Exception
    {
        // This shares BillingActivityTest's server start, which also points CsMobileApp.API_URL at
        // the server; stopVendorApi restores the URL after the class.
        BillingActivityTest.startVendorApi();
    }

    @AfterClass
    public static void stopVendorApi()
    {
        BillingActivityTest.stopVendorApi();
    }

    @After
    public void tearDown() throws Exception
    {
        // Auth's minimum version code and whitelisted flag are static, so they are reset here or
        // the next test would inherit them.
        home.pause().stop().destroy();
        Auth.setMinVersionCode(0);
        Auth.setWhitelisted(false);
        TestSupport.resetApp();
    }

    @Test
    public void deviceTrialRefusedOpensLoginDialogThatShowsTheLoginRefusal() throws Exception
    {
        AlertDialog login = start();
        assertEquals("Log In", shadowOf(login).getTitle());
        // Not cancelable, so the back key cannot close it without a login.
        assertFalse(shadowOf(login).isCancelable());
        for (int link : new int[] {ViewResIds.BUY_LINK_TOP, ViewResIds.BUY_LINK_BOTTOM})
        {
            Spanned text = (Spanned) ((TextView) login.findViewById(link)).getText();
            // Both buy links must hold a URLSpan, and the first one must point at
            // CsMobileApp.BUY_URL.
            assertEquals(CsMobileApp.BUY_URL, text.getSpans(0, text.length(), URLSpan.class)[0].getURL());
        }
        View progress = login.findViewById(ViewResIds.PROGRESS_BAR);
        assertEquals(View.INVISIBLE, progress.getVisibility());

        Button logIn = login.getButton(AlertDialog.BUTTON_POSITIVE);
        // Empty fields are caught before any request, email first and then password; each failure
        // shows a message dialog while the login dialog stays open.
        logIn.performClick();
        assertTrue(latestText().contains("No email address provided."));
        ((EditText) login.findViewById(ViewResIds.EMAIL_FIELD)).setText("new.user@example.com");
        logIn.performClick();
        assertTrue(latestText().contains("No password provided."));

        ((EditText) login.findViewById(ViewResIds.PASSWORD_FIELD)).setText("secret");
        logIn.performClick();
        // While the request runs, the progress bar shows and the button is disabled, so a second
        // click cannot send it again.
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertFalse(logIn.isEnabled());
        // The refused login closes this dialog; the test then settles so that the refusal and the
        // new login dialog can appear.
        TestSupport.await(() -> !login.isShowing());
        TestSupport.settle(200);

        // The refusal over a new login dialog; nothing is saved, and a return to the app adds no second dialog.
        assertTrue(latestText().contains(REFUSAL));
        assertEquals(1, loginDialogs().size());
        assertEquals("", PreferencesStore.getUsername(home.get()));
        home.pause().resume();
        TestSupport.settle(200);
        assertEquals(1, loginDialogs().size());
    }

    @Test
    public void savedCredentialsAreTriedBeforeTheDialog() throws Exception
    {
        // These are saved before start, so the activity finds the pair when it is created.
        PreferencesStore.saveUsername(RuntimeEnvironment.getApplication(), "known.user@example.com");
        PreferencesStore.savePassword(RuntimeEnvironment.getApplication(), "secret");
        start();
        // No button is clicked, so the refusal can only come from the saved pair being sent at
        // start.
        TestSupport.await(() -> latestText().contains(REFUSAL));

        List<Dialog> logins = loginDialogs();
        assertEquals(1, logins.size());
        // The new login dialog is prefilled with the saved username.
        assertEquals("known.user@example.com",
                ((EditText) logins.get(0).findViewById(ViewResIds.EMAIL_FIELD)).getText().toString());
    }

    @Test
    public void checkForUpdate() throws Exception
    {
        start();
        BillingActivityTest.clickMenu(home.get(), ViewResIds.menu_check_update);
        // With the minimum version code still at 0, the check reports no update.
        assertTrue(latestText().contains("You are currently using the latest version."));

        // A version below the licence's minimum (version code 1 here): the mandatory update, whose
        // download address the stand-in refuses, so the download ends without an installer.
        Auth.setMinVersionCode(2);
        BillingActivityTest.clickMenu(home.get(), ViewResIds.menu_check_update);
        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Mandatory update available", shadowOf(update).getTitle());
        assertFalse(shadowOf(update).isCancelable());
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Once the download starts, a progress dialog replaces the update dialog.
        TestSupport.await(() -> ShadowDialog.getLatestDialog() != update);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals("Update in progress...", shadowOf((AlertDialog) progress).getTitle());
        TestSupport.await(() -> !progress.isShowing());
        // Every activity the screen started is drained, and none may be an ACTION_VIEW intent.
        for (Intent started; (started = shadowOf(home.get()).getNextStartedActivity()) != null; )
        {
            assertNotEquals(Intent.ACTION_VIEW, started.getAction());
        }
    }

    private AlertDialog start() throws Exception
    {
        TestSupport.giveDeviceId();
        home = Robolectric.buildActivity(MainActivity.class).setup();
        // The login dialog appears asynchronously, so the test waits for it.
        TestSupport.await(() -> !loginDialogs().isEmpty());
        return (AlertDialog) loginDialogs().get(0);
    }

    private static List<String> latestText()
    {
        return TestSupport.visibleText(ShadowDialog.getLatestDialog());
    }

    private static List<Dialog> loginDialogs()
    {
        List<Dialog> logins = new ArrayList<>();
        // getShownDialogs also returns dismissed dialogs, so only those still showing count, and a
        // login dialog is told apart by its email field.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
        {
            if (dialog.isShowing() && dialog.findViewById(ViewResIds.EMAIL_FIELD) != null)
            {
                logins.add(dialog);
            }
        }
        return logins;
    }
}
