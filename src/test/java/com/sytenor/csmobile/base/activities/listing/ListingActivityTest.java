/*
 * Exercises ListingActivity, a pager holding one page per campaign listing, against a
 * DesktopServer built with port argument 0 that supplies the search results. setUp starts the
 * server, puts its URL into the global settings, and calls TestSupport.searchCivics from
 * MainActivity to obtain a campaign with two listings. Each test then builds ListingActivity from
 * the intent produced either by ListingActivity.start or by a tapped results row. The helpers find
 * the page currently on screen from the pager's scroll offset, then drive its buttons, its more
 * menu and its WebView client. tearDown destroys the activities, most recent first, resets the app
 * and stops the server.
 */
package com.sytenor.csmobile.base.activities.listing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.viewpager.widget.ViewPager;

import com.j256.ormlite.dao.DaoManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import com.sytenor.csmobile.base.TestSupport;
import com.sytenor.csmobile.base.activities.main.MainActivity;
import com.sytenor.csmobile.base.activities.search.SearchActivity;
import com.sytenor.csmobile.base.core.Listing;
import com.sytenor.csmobile.base.core.SearchCampaign;

import app.resources.CsMobileApp;
import app.resources.ViewResIds;
import desktopserver.DesktopServer;

/** The listing screen opened from a tapped row of the results screen. */
@RunWith(RobolectricTestRunner.class)
public class ListingActivityTest
{
    /**
     * Started before and stopped after every test, last in tearDown.
     */
    private DesktopServer desktop;
    private ActivityController<MainActivity> home;
    /**
     * Only the second test builds the results screen; otherwise this stays null, and tearDown
     * checks for that.
     */
    private ActivityController<SearchActivity> results;
    private ActivityController<ListingActivity> detail;
    /**
     * Holds the two listings from setUp; the tests address them by positions 0 and 1.
     */
    private SearchCampaign campaign;

    /** Two "by owner" Civics, east bay and San Francisco, found through the desktop-server stand-in. */
    @Before
    public void setUp() throws Exception
    {
        // The server must be running before its URL goes into the settings and before the search
        // runs against it.
        desktop = new DesktopServer(0).start();
        CsMobileApp.getInstance().getGlobalSettings().setDesktopServerUrl(desktop.getUrl());
        TestSupport.giveDeviceId();
        home = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the search from the home activity and returns the campaign that holds the results
        // used below.
        campaign = TestSupport.searchCivics(home.get());
    }

    @After
    public void tearDown() throws Exception
    {
        // Every test assigns detail, and it is destroyed first because it was opened last.
        detail.pause().stop().destroy();
        if (results != null)
        {
            results.pause().stop().destroy();
        }
        home.pause().stop().destroy();
        TestSupport.resetApp();
        desktop.stop();
    }

    @Test
    public void copiesUrlsClosesAndFollowsTheCampaignWhenListingsAreDeleted() throws Exception
    {
        // The pager follows the order of getListings, so first is page 0 and second is page 1.
        Listing first = campaign.getListings().get(0);
        Listing second = campaign.getListings().get(1);
        // start only sends an intent from home; the activity is built from that intent, so it
        // reads the extras a real launch would carry.
        ListingActivity.start(home.get(), first);
        detail = Robolectric.buildActivity(ListingActivity.class, shadowOf(home.get()).getNextStartedActivity()).setup();
        // Lets pending main-thread work run so the pager has laid out its pages before they are
        // read.
        TestSupport.settle(0);
        ViewPager pager = detail.get().findViewById(ViewResIds.listing_pager);

        ClipboardManager clipboard = detail.get().getSystemService(ClipboardManager.class);
        // Each more() call opens the current page's popup and picks one item; the clipboard then
        // holds that item's text.
        more(pager, ViewResIds.action_copy_url);
        assertEquals(first.getUrl(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        more(pager, ViewResIds.action_copy_search_url);
        // The message argument reports the actual search URL if the prefix check fails.
        assertTrue(first.getSearchUrl(), first.getSearchUrl().startsWith("https://sfbay.craigslist.org/search/"));
        assertEquals(first.getSearchUrl(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        more(pager, ViewResIds.action_close);
        assertTrue(detail.get().isFinishing());
        // Closing finished the activity, so it is torn down here and the next start begins with a
        // fresh one.
        detail.pause().stop().destroy();

        ListingActivity.start(home.get(), first);
        detail = Robolectric.buildActivity(ListingActivity.class, shadowOf(home.get()).getNextStartedActivity()).setup();
        TestSupport.settle(0);
        pager = detail.get().findViewById(ViewResIds.listing_pager);
        // Deleting the shown listing leaves the pager on the one that took its place.
        currentPage(pager).findViewById(ViewResIds.reply_button).performClick();
        TestSupport.settle(0);
        // The adapter count dropped from 2 to 1.
        assertEquals(1, pager.getAdapter().getCount());
        // The WebView on the now-current page loaded the second listing, so the pager moved onto
        // it.
        assertEquals(second.getUrl(), shadowOf(currentWeb(pager)).getLastLoadedUrl());
        // The listing left the campaign too: a lookup by its URL key returns null.
        assertNull(campaign.getListingByKey(first.getUrl()));
        assertFalse(detail.get().isFinishing());

        // With the last one gone the screen returns to the search.
        currentPage(pager).findViewById(ViewResIds.reply_button).performClick();
        // Removing the last listing brings the count to 0, finishes the screen and explicitly
        // starts SearchActivity.
        assertTrue(detail.get().isFinishing());
        assertEquals(SearchActivity.class.getName(), shadowOf(detail.get()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, campaign.getListingCount());
    }

    @Test
    public void opensOnTheTappedRowStarsPagesAndSavesTheVisitedMark() throws Exception
    {
        SearchActivity.start(home.get(), campaign, false);
        results = Robolectric.buildActivity(SearchActivity.class, shadowOf(home.get()).getNextStartedActivity()).setup();
        // Gives the results list time to fill before its rows are read.
        TestSupport.settle(600);

        ListView list = results.get().findViewById(ViewResIds.listView);
        // The row's tag is the Listing it shows; its campaign position is looked up below instead
        // of assuming row order.
        Listing tapped = (Listing) list.getChildAt(1).getTag();
        list.getChildAt(1).performClick();
        Intent opened = shadowOf(results.get()).getNextStartedActivity();
        detail = Robolectric.buildActivity(ListingActivity.class, opened).setup();
        TestSupport.settle(0);
        ViewPager pager = detail.get().findViewById(ViewResIds.listing_pager);
        // The pager opens on the tapped listing's index in campaign.getListings().
        int index = campaign.getListings().indexOf(tapped);
        assertEquals(index, pager.getCurrentItem());
        // Opening marks the listing visited in memory at once; the stored flag is checked at the
        // end for the other listing.
        assertTrue(tapped.isVisited());
        assertEquals(tapped.getUrl(), shadowOf(currentWeb(pager)).getLastLoadedUrl());

        currentPage(pager).findViewById(ViewResIds.star_button).performClick();
        assertTrue(tapped.isFavorite());

        // A reply link: the e-mail's body holds the listing link, also after a ".html" in the subject.
        String link = "https://sfbay.craigslist.org/sby/cto/1.html";
        // Calls the page's WebViewClient directly with a mailto URL, as the WebView would for a
        // tapped link.
        shadowOf(currentWeb(pager)).getWebViewClient().shouldOverrideUrlLoading(currentWeb(pager),
                "mailto:seller@example.com?subject=page.html&body=" + link);
        // The started intent wraps the mail intent in EXTRA_INTENT, and the body's link reaches
        // EXTRA_TEXT intact despite the ".html" in the subject.
        Intent mail = shadowOf(detail.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(link, mail.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(tapped.isEmailed());

        // Pages to the other listing and back; past either end a toast says there is none.
        Listing other = campaign.getListings().get(1 - index);
        assertFalse(other.isVisited());
        // For index 0 the next button moves to 1; for index 1 the previous button moves to 0.
        // Pressing the same button again runs past the end.
        currentPage(pager).findViewById(index == 0 ? ViewResIds.next_button : ViewResIds.previous_button).performClick();
        TestSupport.settle(0);
        assertEquals(1 - index, pager.getCurrentItem());
        assertTrue(other.isVisited());
        currentPage(pager).findViewById(index == 0 ? ViewResIds.next_button : ViewResIds.previous_button).performClick();
        assertEquals(index == 0 ? "There is no next listing." : "There is no previous listing.", ShadowToast.getTextOfLatestToast());

        // The visited mark is read from storage after the pause; the settle gives the write time
        // to finish.
        detail.pause();
        TestSupport.settle(600);
        // A new DAO on the app's connection reads the row from the database rather than the
        // Listing object in memory.
        com.j256.ormlite.dao.Dao<Listing, String> dao = DaoManager.createDao(CsMobileApp.getInstance().getConnectionSource(), Listing.class);
        Listing stored = dao.queryForId(other.getId());
        assertTrue(stored.isVisited());
    }

    /**
     * Opens the current page's more popup and invokes its listener with the menu item directly, as
     * a tap on that item would.
     */
    private static void more(ViewPager pager, int item)
    {
        currentPage(pager).findViewById(ViewResIds.more_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    /**
     * Picks the non-decor child whose left edge equals the pager's scroll offset. For example,
     * with a 480-pixel page and no margin, current item 1 gives scrollX 480 and matches the page
     * at left 480. Falls back to the first child when none lines up.
     */
    private static android.view.View currentPage(ViewPager pager)
    {
        for (int i = 0; i < pager.getChildCount(); i++)
        {
            android.view.View page = pager.getChildAt(i);
            android.view.ViewGroup.LayoutParams lp = page.getLayoutParams();
            // Decor children are skipped because they stay fixed while pages scroll.
            if (lp instanceof ViewPager.LayoutParams && !((ViewPager.LayoutParams) lp).isDecor
                    && page.getLeft() - pager.getScrollX() == 0)
            {
                return page;
            }
        }
        return pager.getChildAt(0);
    }

    private static WebView currentWeb(ViewPager pager)
    {
        // Each page holds its own WebView, so this returns the one on the current page.
        return currentPage(pager).findViewById(ViewResIds.web_view);
    }
}
