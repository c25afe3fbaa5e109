/*
 * Drives the search results screen end to end against a local DesktopServer, which records every
 * URL it is asked for. Each test adds campaigns through the home screen's add button, opens
 * SearchActivity with the intent the home activity started, and clicks the screen's controls. A
 * test then waits on the server's request count and the campaign's searching flag, and runs the
 * main looper so that posted UI updates land before it reads any view. The home and results
 * controllers are shared between the helpers and tearDown, which destroys whatever screens are
 * open, resets the app's singletons and stops the server.
 */
package app.search.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import com.sytenor.csmobile.base.TestSupport;
import com.sytenor.csmobile.base.activities.main.MainActivity;
import com.sytenor.csmobile.base.activities.search.SearchActivity;
import com.sytenor.csmobile.base.activities.search.settings.AutoSearchActivity;
import com.sytenor.csmobile.base.activities.search.settings.SearchSettingsActivity;
import com.sytenor.csmobile.base.core.Listing;
import com.sytenor.csmobile.base.core.SearchCampaign;

import app.data.EventLog;
import app.resources.CsMobileApp;
import app.resources.ViewResIds;
import desktopserver.DesktopServer;

/**
 * The results screen on a phone (behind the login dialog) against the desktop-server stand-in:
 * searching, its actions on the rows, and the thumbnails fetched through the app's proxy setting.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchResultsFragmentTest
{
    /**
     * Started for each test on a free port; its URL becomes the app's desktop server address.
     */
    private DesktopServer desktop;
    /**
     * Home screen, built in setUp; campaigns are added through it and SearchActivity is started
     * from it.
     */
    private ActivityController<MainActivity> home;
    /**
     * The results screen now open, or null; open replaces it and tearDown destroys the last one.
     */
    private ActivityController<SearchActivity> results;

    @Before
    public void setUp() throws Exception
    {
        // Port 0 lets the system choose a free port, so the address is known only after start and
        // is read back with getUrl.
        desktop = new DesktopServer(0).start();
        CsMobileApp.getInstance().getGlobalSettings().setDesktopServerUrl(desktop.getUrl());
        // Set before the home screen is built, so the activity finds a device id as it would on a
        // device.
        TestSupport.giveDeviceId();
        home = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown() throws Exception
    {
        // Null when a test never opened the results screen.
        if (results != null)
        {
            results.pause().stop().destroy();
        }
        home.pause().stop().destroy();
        // Clears the proxy host that the thumbnail test sets, before the app is shut down and its
        // singletons forgotten.
        CsMobileApp.getInstance().getGlobalSettings().setProxyHost("");
        TestSupport.resetApp();
        // Stopped last, after the screens and the app's workers that could still request from it
        // are gone.
        desktop.stop();
    }

    @Test
    public void startButtonFindsTwoPagesOfPricedCivicsAndSwipeSkipsTheDeletedOne() throws Exception
    {
        // A campaign with no keywords gets no place or category, so the start button only raises
        // the dialog asking for them.
        SearchCampaign empty = TestSupport.addCampaign(home.get(), null);
        results = open(empty);
        results.get().findViewById(ViewResIds.startSearchButton).performClick();
        TestSupport.await(() -> ShadowDialog.getLatestDialog() != null && TestSupport.visibleText(ShadowDialog.getLatestDialog())
                .contains("You have to choose at least one location and category to do a search."));
        // Destroyed before the next open, so only one results screen is alive and tearDown has
        // just one to destroy.
        results.pause().stop().destroy();

        // South bay, by owner, "Civic", 2 pages, from $2500.
        SearchCampaign campaign = TestSupport.addCampaign(home.get(), "Civic", 11);
        // Two pages for the one place means two requests; the second carries offset 120 in the URL
        // checked below.
        campaign.getSettings().setPagesToSearch(2);
        // The price property is looked up only after syncProperties has run on the changed
        // settings.
        campaign.getSettings().syncProperties();
        campaign.getSettings().getProperties().findProperty("forSalePriceMin").setRawValue(2500);
        results = open(campaign);
        results.get().findViewById(ViewResIds.startSearchButton).performClick();
        // Waits for both page requests and for the search to end.
        awaitSearch(campaign, 2);

        // The second page's URL shows that the keyword, the price floor and the page offset all
        // reached the request.
        assertTrue(desktop.getRequestedUrls().toString(), desktop.getRequestedUrls().contains(
                "https://sfbay.craigslist.org/search/sby/cto?s=120&sort=date&query=Civic&min_price=2500#search=1~thumb~1~0"));
        // 125 "Civic LX" from $2500 up, the EX and the sedan from "civic center"; not the cheaper LXs, the dealer's,
        // the bike rack or other areas.
        assertEquals(127, campaign.getListingCount());
        List<String> titles = titles(campaign);
        assertTrue(titles.contains("Honda Civic LX 6") && titles.contains("Honda Civic LX 130") && titles.contains("Sedan runs great"));
        assertFalse(titles.contains("Honda Civic LX 5") || titles.contains("Honda Civic Si certified") || titles.contains("Honda Civic hatchback"));
        // The header count follows the campaign's listing count once the looper has run.
        assertEquals("(127 ads)", ((TextView) results.get().findViewById(ViewResIds.adCountText)).getText().toString());

        // Deleted through the campaign, not the UI; its key is remembered, so the refresh below
        // does not add it back.
        Listing gone = campaign.getListings().get(0);
        campaign.deleteListings(List.of(gone));
        // Calls the layout's own refresh listener through reflection, as a finished pull-down
        // would; if the library renames that private field, getDeclaredField throws.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(results.get().findViewById(ViewResIds.refreshLayout))).onRefresh();
        // Four requests in all: the two from the start button plus two pages for the refresh.
        awaitSearch(campaign, 4);
        // 127 found, minus the one deleted and skipped on the second search, leaves 126.
        assertEquals(126, campaign.getListingCount());
        assertNull(campaign.getListingByKey(gone.getUrl()));
    }

    @Test
    public void closedDesktopPortShowsTheConnectionErrorAndLogsAWarning() throws Exception
    {
        SearchCampaign campaign = TestSupport.addCampaign(home.get(), "Civic", 12);
        // Switched to a port where nothing listens before the results screen is opened and the
        // search started.
        CsMobileApp.getInstance().getGlobalSettings().setDesktopServerUrl(TestSupport.closedLoopbackUrl());
        results = open(campaign);
        results.get().findViewById(ViewResIds.startSearchButton).performClick();
        // The connection failure appears as a dialog and is also logged as the first event.
        TestSupport.await(() -> ShadowDialog.getLatestDialog() != null && TestSupport.visibleText(ShadowDialog.getLatestDialog())
                .contains("Failed to connect to the paired desktop app. \n\nPlease test the connection from the main menu settings."));
        // Waits for the search to end before the log and the count are read.
        TestSupport.await(() -> !campaign.isSearching());
        assertTrue(EventLog.getInstance().getEvents().get(0).getMessage().startsWith("Could not download URL: https://sfbay.craigslist.org/search/eby/cto"));
        // A failed download adds nothing to the campaign.
        assertEquals(0, campaign.getListingCount());
    }

    @Test
    public void emptyCampaignShowsItsEmptyStateAndOpensSettingsAutoSearchAndHome() throws Exception
    {
        // Two campaigns give the pager two pages; Cars, added second, is at index 1.
        TestSupport.addCampaign(home.get(), null).setName("Bikes");
        SearchCampaign cars = TestSupport.addCampaign(home.get(), null);
        cars.setName("Cars");
        results = open(cars);
        // One page per campaign, opened on the one asked for; swiping shows the other.
        ViewPager pager = results.get().findViewById(ViewResIds.PAGER);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Cars", shownTitle(pager));
        pager.setCurrentItem(0);
        // settle(0) runs the main looper once, so the page change is applied before the title is
        // read.
        TestSupport.settle(0);
        assertEquals("Bikes", shownTitle(pager));
        pager.setCurrentItem(1);
        TestSupport.settle(0);

        // With no listings and no search run, only the empty layout shows; the no-results text is
        // kept for a filter that hides everything.
        assertEquals(View.VISIBLE, results.get().findViewById(ViewResIds.emptyLayout).getVisibility());
        assertEquals(View.GONE, results.get().findViewById(ViewResIds.noResultsText).getVisibility());
        assertEquals(View.GONE, results.get().findViewById(ViewResIds.loadingLayout).getVisibility());
        assertEquals("(0 ads)", ((TextView) results.get().findViewById(ViewResIds.adCountText)).getText().toString());

        // menu clicks the More button and fires the item directly, so the next started intent is
        // the settings screen.
        menu(ViewResIds.actionSettings);
        assertEquals(SearchSettingsActivity.class.getName(), shadowOf(results.get()).getNextStartedActivity().getComponent().getClassName());
        menu(ViewResIds.actionAutoSearch);
        // The popup just opened shows the auto-search state in that item's title; a new campaign
        // has it off.
        assertEquals("Auto-search is: OFF", ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(ViewResIds.actionAutoSearch).getTitle().toString());
        assertEquals(AutoSearchActivity.class.getName(), shadowOf(results.get()).getNextStartedActivity().getComponent().getClassName());

        // The home link both finishes this screen and starts MainActivity.
        results.get().findViewById(ViewResIds.homeLayout).performClick();
        assertTrue(results.get().isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(results.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rowActionsSortFilterSelectMarkCopyDeleteAndClearIgnored() throws Exception
    {
        SearchCampaign campaign = searchCivics();
        // The header's name, count and Close have room for their text beside the sort spinner, inside the screen.
        for (int id : new int[] {ViewResIds.titleText, ViewResIds.adCountText, ViewResIds.exitLayout})
        {
            View view = results.get().findViewById(id);
            // exitLayout is a ViewGroup, so its first child is taken as its label; the other two
            // are TextViews already.
            TextView text = (TextView) (view instanceof TextView ? view : ((ViewGroup) view).getChildAt(0));
            int[] at = new int[2];
            text.getLocationOnScreen(at);
            // The drawn text must fit within the view's width minus padding, and the view must lie
            // inside the root; a view at x 400 that is 90 wide fails on a root 480 wide.
            assertTrue(text.getText() + " cut", text.getPaint().measureText(text.getText().toString())
                    <= text.getWidth() - text.getTotalPaddingLeft() - text.getTotalPaddingRight()
                    && at[0] >= 0 && at[0] + text.getWidth() <= text.getRootView().getWidth());
        }
        ListView list = results.get().findViewById(ViewResIds.listView);
        // Newest first: the hatchback (today), then the San Francisco one (2 days ago).
        assertEquals("Honda Civic hatchback", title(list, 0));
        // Spinner positions select sort orders; position 2 puts the priced 2012 Civic first.
        Spinner sort = results.get().findViewById(ViewResIds.sortSpinner);
        sort.setSelection(2);
        TestSupport.settle(0);
        assertEquals("2012 Civic & \"clean\" <LX>", title(list, 0));
        assertEquals("$6400", ((TextView) list.getChildAt(0).findViewById(ViewResIds.LISTING_PRICE)).getText().toString());
        // Place, then the listing's own location: "san francisco(mission district)" before "east bay(oakland)".
        sort.setSelection(5);
        TestSupport.settle(0);
        assertEquals("2012 Civic & \"clean\" <LX>", title(list, 0));
        // Closed and opened again, the screen keeps that order.
        results.pause().stop().destroy();
        results = open(campaign);
        TestSupport.settle(0);
        list = results.get().findViewById(ViewResIds.listView);
        assertEquals(5, ((Spinner) results.get().findViewById(ViewResIds.sortSpinner)).getSelectedItemPosition());
        assertEquals("2012 Civic & \"clean\" <LX>", title(list, 0));

        // Each row's tag is its Listing; under sort 5 row 0 is the clean one and row 1 the
        // hatchback, and later checks read these models.
        Listing clean = (Listing) list.getChildAt(0).getTag();
        Listing hatchback = (Listing) list.getChildAt(1).getTag();
        // Filtered to favorites while there are none: "no results" instead of the list.
        menu(ViewResIds.actionFilter);
        assertEquals(View.VISIBLE, results.get().findViewById(ViewResIds.noResultsText).getVisibility());
        assertEquals(View.GONE, results.get().findViewById(ViewResIds.resultsLayout).getVisibility());
        // The filter item toggles, so a second click shows every listing again.
        menu(ViewResIds.actionFilter);
        assertEquals(View.VISIBLE, results.get().findViewById(ViewResIds.resultsLayout).getVisibility());
        // Set on the model directly; the next filter click picks it up.
        clean.setFavorite(true);
        menu(ViewResIds.actionFilter);
        assertEquals(1, list.getAdapter().getCount());
        menu(ViewResIds.actionFilter);
        assertEquals(2, list.getAdapter().getCount());

        menu(ViewResIds.actionSelectAll);
        // Pinned is the flag that the row check and the select items set.
        assertTrue(hatchback.isPinned() && clean.isPinned());
        menu(ViewResIds.actionDeselectAll);
        assertFalse(hatchback.isPinned() || clean.isPinned());
        // Checks the hatchback's row, so inverting leaves only the clean one checked.
        list.getChildAt(1).findViewById(ViewResIds.LISTING_CHECK).performClick();
        menu(ViewResIds.actionInvertSelection);
        assertTrue(!hatchback.isPinned() && clean.isPinned());

        // Only the checked listing's URL is copied.
        menu(ViewResIds.actionCopyUrls);
        ClipboardManager clipboard = results.get().getSystemService(ClipboardManager.class);
        assertEquals(clean.getUrl(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // With nothing checked, mark visited asks about all shown results, 2 here, and marks them
        // all.
        menu(ViewResIds.actionDeselectAll);
        menu(ViewResIds.actionMarkVisited);
        confirm("Mark the all the 2 results as \"visited\"?");
        assertTrue(hatchback.isVisited() && clean.isVisited());

        // With none checked, delete takes every shown listing but the favorite.
        results.get().findViewById(ViewResIds.deleteButton).performClick();
        // One to delete: two shown minus the favorite.
        confirm("Really delete 1 results (favorites will not be deleted)?");
        TestSupport.settle(0);
        // One listing is left and one is remembered as deleted; clearing the ignored listings
        // empties that record.
        assertEquals(1, campaign.getListingCount());
        assertEquals(1, campaign.getDeletedCount());
        menu(ViewResIds.actionClearIgnored);
        assertEquals(0, campaign.getDeletedCount());
    }

    @Test
    public void thumbnailsComeThroughTheProxySettingAndAreStoredAndShown() throws Exception
    {
        // The server opens its proxy on a free port and returns that port.
        int proxyPort = desktop.startProxy(0);
        desktop.trustImageHost();
        // Host and port are set in the global settings before the search, so the thumbnail
        // downloads it starts use them.
        CsMobileApp.getInstance().getGlobalSettings().setProxyHost("127.0.0.1");
        CsMobileApp.getInstance().getGlobalSettings().setProxyPort(proxyPort);
        SearchCampaign campaign = searchCivics();
        // Found by title, then fetched again by URL key, the way the campaign stores it.
        Listing hatchback = campaign.getListingByKey(titled(campaign, "Honda Civic hatchback").getUrl());
        // The bitmap comes from a background download, so the test waits instead of asserting at
        // once.
        TestSupport.await(() -> hatchback.getImageBitmap() != null);
        // The CONNECT line shows the HTTPS image host was reached through the proxy; the GET line
        // shows the image request itself was recorded there too.
        assertTrue(desktop.getProxiedRequests().contains("CONNECT images.craigslist.org:443"));
        assertTrue(desktop.getProxiedRequests().toString().contains("GET https://images.craigslist.org/00e1e_civichb_"));

        ListView list = results.get().findViewById(ViewResIds.listView);
        // Row 0 is the hatchback under the default newest-first order; its ImageView must hold a
        // BitmapDrawable with a bitmap.
        TestSupport.await(() -> ((ImageView) list.getChildAt(0).findViewById(ViewResIds.listingImage)).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) list.getChildAt(0).findViewById(ViewResIds.listingImage)).getDrawable()).getBitmap() != null);
    }

    /** Two "by owner" Civics, east bay and San Francisco, found with the results screen's start button. */
    private SearchCampaign searchCivics() throws Exception
    {
        SearchCampaign campaign = TestSupport.addCampaign(home.get(), "Civic", 12, 13);
        results = open(campaign);
        results.get().findViewById(ViewResIds.startSearchButton).performClick();
        // Waits for at least two requests, one for each place given.
        awaitSearch(campaign, 2);
        assertEquals(2, campaign.getListingCount());
        return campaign;
    }

    @Test
    public void homeRefreshesOneCampaignOrAll() throws Exception
    {
        SearchCampaign eastBay = TestSupport.addCampaign(home.get(), "Civic", 12);
        SearchCampaign manhattan = TestSupport.addCampaign(home.get(), "Civic", 17);
        // Refresh all searches every campaign; each one finds a single listing.
        home.get().findViewById(ViewResIds.refresh_all_button).performClick();
        TestSupport.await(() -> eastBay.getListingCount() == 1 && manhattan.getListingCount() == 1 && !manhattan.isSearching());

        // The campaign popup's refresh searches that campaign alone.
        int served = desktop.getRequestedUrls().size();
        // The listing is deleted and the deleted keys are cleared, so the same listing can be
        // found and stored again.
        eastBay.deleteListings(eastBay.getListings());
        eastBay.clearDeletedKeys();
        // Any view can serve as the anchor; the popup takes its campaign from the tag.
        View anchor = home.get().findViewById(ViewResIds.refresh_all_button);
        anchor.setTag(eastBay);
        home.get().onShowMoreActionsClick(anchor);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(ViewResIds.menu_refresh_campaign));
        TestSupport.await(() -> eastBay.getListingCount() == 1 && !eastBay.isSearching());
        // Exactly one more request: only eastBay's single place was searched, not manhattan's.
        assertEquals(served + 1, desktop.getRequestedUrls().size());
    }

    private ActivityController<SearchActivity> open(SearchCampaign campaign)
    {
        // start only records the intent on home's shadow; building SearchActivity from the next
        // started intent hands it that intent's extras. getNextStartedActivity consumes the
        // intent, so each open needs its own start.
        SearchActivity.start(home.get(), campaign, false);
        return Robolectric.buildActivity(SearchActivity.class, shadowOf(home.get()).getNextStartedActivity()).setup();
    }

    private void awaitSearch(SearchCampaign campaign, int requests) throws InterruptedException
    {
        // The request count shows the pages were fetched, and the flag shows the search has ended;
        // both must hold.
        TestSupport.await(() -> desktop.getRequestedUrls().size() >= requests && !campaign.isSearching());
        // 600 ms more of looper runs lets the results the search posted reach the list and header.
        TestSupport.settle(600);
    }

    private void menu(int item) throws InterruptedException
    {
        results.get().findViewById(ViewResIds.moreActionsButton).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The item's listener is fired directly, so the popup never has to be drawn or tapped.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        TestSupport.settle(0);
    }

    private void confirm(String question) throws InterruptedException
    {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // On failure the message lists the dialog's texts.
        assertTrue(TestSupport.visibleText(dialog).toString(), TestSupport.visibleText(dialog).contains(question));
        // The positive button carries out the action.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.settle(0);
    }

    private static String shownTitle(ViewPager pager)
    {
        // instantiateItem hands back the fragment for the current position, and its header title
        // is what the page shows.
        View page = ((androidx.fragment.app.Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
        return ((TextView) page.findViewById(ViewResIds.titleText)).getText().toString();
    }

    private static String title(ListView list, int row)
    {
        // getChildAt counts visible rows, so row matches the adapter position only while the list
        // is scrolled to its top.
        return ((TextView) list.getChildAt(row).findViewById(ViewResIds.LISTING_TITLE)).getText().toString();
    }

    private static List<String> titles(SearchCampaign campaign)
    {
        List<String> titles = new ArrayList<>();
        for (Listing listing : campaign.getListings())
        {
            titles.add(listing.getTitle());
        }
        return titles;
    }

    private static Listing titled(SearchCampaign campaign, String title)
    {
        for (Listing listing : campaign.getListings())
        {
            // The first listing with that title wins; null when none matches.
            if (listing.getTitle().equals(title))
            {
                return listing;
            }
        }
        return null;
    }
}
