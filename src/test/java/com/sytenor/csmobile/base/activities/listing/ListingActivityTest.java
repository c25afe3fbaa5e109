package com.sytenor.csmobile.base.activities.listing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.j256.ormlite.dao.DaoManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.sytenor.csmobile.base.TestSupport;
import com.sytenor.csmobile.base.activities.main.MainActivity;
import com.sytenor.csmobile.base.activities.search.SearchActivity;
import com.sytenor.csmobile.base.core.Listing;
import com.sytenor.csmobile.base.core.SearchCampaign;

import app.resources.CsMobileApp;
import app.resources.ViewResIds;
import app.search.results.SearchResultsFragmentTest;
import desktopserver.DesktopServer;

/** The listing screen opened from a tapped row of the results screen. */
@RunWith(RobolectricTestRunner.class)
public class ListingActivityTest
{
    private DesktopServer desktop;
    private ActivityController<MainActivity> home;
    private ActivityController<SearchActivity> results;
    private ActivityController<ListingActivity> detail;

    @After
    public void tearDown() throws Exception
    {
        detail.pause().stop().destroy();
        results.pause().stop().destroy();
        home.pause().stop().destroy();
        TestSupport.resetApp();
        desktop.stop();
    }

    @Test
    public void opensOnTheTappedRowStarsPagesAndSavesTheVisitedMark() throws Exception
    {
        desktop = new DesktopServer(0).start();
        CsMobileApp.getInstance().getGlobalSettings().setDesktopServerUrl(desktop.getUrl());
        TestSupport.giveDeviceId();
        home = Robolectric.buildActivity(MainActivity.class).setup();
        SearchCampaign campaign = SearchResultsFragmentTest.addCampaign(home.get(), "Civic", 12, 13);
        campaign.startSearch(false);
        SearchResultsFragmentTest.await(() -> !campaign.isSearching() && campaign.getListingCount() == 2);
        SearchActivity.start(home.get(), campaign, false);
        results = Robolectric.buildActivity(SearchActivity.class, shadowOf(home.get()).getNextStartedActivity()).setup();
        TestSupport.settle(600);

        ListView list = results.get().findViewById(ViewResIds.listView);
        Listing tapped = (Listing) list.getChildAt(1).getTag();
        list.getChildAt(1).performClick();
        Intent opened = shadowOf(results.get()).getNextStartedActivity();
        detail = Robolectric.buildActivity(ListingActivity.class, opened).setup();
        TestSupport.settle(0);
        ViewPager pager = detail.get().findViewById(ViewResIds.listing_pager);
        int index = campaign.getListings().indexOf(tapped);
        assertEquals(index, pager.getCurrentItem());
        assertTrue(tapped.isVisited());
        assertEquals(tapped.getUrl(), shadowOf(currentWeb(pager)).getLastLoadedUrl());

        currentPage(pager).findViewById(ViewResIds.star_button).performClick();
        assertTrue(tapped.isFavorite());

        // Pages to the other listing and back; past either end a toast says there is none.
        Listing other = campaign.getListings().get(1 - index);
        assertFalse(other.isVisited());
        currentPage(pager).findViewById(index == 0 ? ViewResIds.next_button : ViewResIds.previous_button).performClick();
        TestSupport.settle(0);
        assertEquals(1 - index, pager.getCurrentItem());
        assertTrue(other.isVisited());
        currentPage(pager).findViewById(index == 0 ? ViewResIds.next_button : ViewResIds.previous_button).performClick();
        assertEquals(index == 0 ? "There is no next listing." : "There is no previous listing.", ShadowToast.getTextOfLatestToast());

        detail.pause();
        TestSupport.settle(600);
        com.j256.ormlite.dao.Dao<Listing, String> dao = DaoManager.createDao(CsMobileApp.getInstance().getConnectionSource(), Listing.class);
        Listing stored = dao.queryForId(other.getId());
        assertTrue(stored.isVisited());
    }

    private static android.view.View currentPage(ViewPager pager)
    {
        for (int i = 0; i < pager.getChildCount(); i++)
        {
            android.view.View page = pager.getChildAt(i);
            android.view.ViewGroup.LayoutParams lp = page.getLayoutParams();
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
        return currentPage(pager).findViewById(ViewResIds.web_view);
    }
}
