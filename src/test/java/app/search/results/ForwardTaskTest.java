/*
 * Runs the forward action end to end. A home activity starts a search, and the results activity
 * opened from its intent shows the listings; the test checks one listing, picks forward from the
 * overflow menu and enters an address. The vendor API runs once per class, while each test starts
 * a DesktopServer. tearDown destroys both activities, then resets app state, then stops the
 * server. The arrived mail, read back through BillingActivityTest.mailTo, must hold the subject,
 * the escaped title and the price, and not the unchecked listing.
 */
package app.search.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import org.junit.After;
import org.junit.AfterClass;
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
import com.sytenor.csmobile.base.activities.search.SearchActivity;
import com.sytenor.csmobile.base.core.Listing;

import app.billing.BillingActivityTest;
import app.resources.ViewResIds;
import desktopserver.DesktopServer;

/**
 * The results screen's "forward": the check-marked listings by e-mail through the vendor-API
 * stand-in. A tablet, whose address field starts empty (a phone's takes the session's e-mail).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp")
public class ForwardTaskTest
{
    /**
     * The server returned by BillingActivityTest.startHome; stopped last in tearDown.
     */
    private DesktopServer desktop;
    private ActivityController<MainActivity> home;
    private ActivityController<SearchActivity> results;

    /**
     * Static, so that one vendor API serves every test in the class.
     */
    @BeforeClass
    public static void startVendorApi() throws Exception
    {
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
        // The results activity is destroyed before the home activity that opened it.
        results.pause().stop().destroy();
        home.pause().stop().destroy();
        TestSupport.resetApp();
        desktop.stop();
    }

    @Test
    public void forwardsTheCheckedListingsToAValidAddress() throws Exception
    {
        desktop = BillingActivityTest.startHome();
        home = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.searchCivics(home.get());
        // Robolectric records the started intent instead of launching an activity, so the test
        // builds SearchActivity from it.
        Intent opened = shadowOf(home.get()).getNextStartedActivity();
        results = Robolectric.buildActivity(SearchActivity.class, opened).setup();
        TestSupport.settle(200);

        forward();
        // Forwarding with nothing checked shows a message instead of the address dialog.
        assertTrue(TestSupport.visibleText(ShadowDialog.getLatestDialog()).contains("No results selected"));
        ListView list = results.get().findViewById(ViewResIds.listView);
        // Newest first: the hatchback, then the San Francisco one, which is checked.
        list.getChildAt(1).findViewById(ViewResIds.LISTING_CHECK).performClick();
        // Each row carries its Listing as its view tag, which supplies the URLs to look for in the
        // mail.
        Listing chosen = (Listing) list.getChildAt(1).getTag();
        Listing other = (Listing) list.getChildAt(0).getTag();

        forward();
        AlertDialog address = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = address.findViewById(ViewResIds.emailInput);
        assertEquals("", field.getText().toString());
        field.setText("friend@example");
        address.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The invalid address leaves the dialog open, so the positive button does not dismiss it
        // as it otherwise would.
        assertTrue(TestSupport.visibleText(ShadowDialog.getLatestDialog()).contains("Invalid email address!"));
        assertTrue(address.isShowing());

        field.setText("friend@example.com");
        address.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Sending happens off the click, so the test waits for the dialog to close and then for
        // the mail to arrive.
        TestSupport.await(() -> !address.isShowing());
        TestSupport.settle(500);
        String mail = BillingActivityTest.mailTo("friend@example.com");
        assertTrue(mail.contains("Subject: Search results for: Civics\n"));
        // The title must be HTML-escaped: the ampersand, the quotes and the angle brackets.
        assertTrue(mail.contains("<td><a href=\"" + chosen.getUrl() + "\">2012 Civic &amp; &quot;clean&quot; &lt;LX&gt;</a></td>"));
        assertTrue(mail.contains("<td>$6400</td>"));
        // The unchecked listing's URL must be absent, which shows only checked rows are sent.
        assertFalse(mail.contains(other.getUrl()));
    }

    private void forward() throws InterruptedException
    {
        // Opens the overflow menu, then fires the forward item through the popup's click listener.
        results.get().findViewById(ViewResIds.moreActionsButton).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(ViewResIds.actionForward));
        TestSupport.settle(0);
    }
}
