/*
 * Tests MainActivity's campaign grid: adding, duplicating and deleting campaigns, what each row
 * shows, and the popup menus on each row and on the title. Campaigns are created through the
 * repository, given generated listings through processListings, and saved with CampaignStorage
 * before the activity is built, so the grid sees them as existing campaigns. Checks read the
 * repository, the rendered grid rows, and database tables through ORMLite DAOs. Each test ends
 * with restart() from CampaignTestSupport, which runs before the checks that must hold for the
 * next start. setUp gives a device id first and tearDown resets the app.
 */
package com.sytenor.csmobile.base.activities.main;

import static com.sytenor.csmobile.base.activities.search.settings.CampaignTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupMenu;

import com.j256.ormlite.dao.DaoManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import com.sytenor.csmobile.base.TestSupport;
import com.sytenor.csmobile.base.activities.search.SearchActivity;
import com.sytenor.csmobile.base.activities.search.settings.SearchSettingsActivity;
import com.sytenor.csmobile.base.core.Listing;
import com.sytenor.csmobile.base.core.SearchCampaign;
import com.sytenor.csmobile.base.core.SearchSettings;
import com.sytenor.csmobile.base.core.properties.PropertyBase;

import app.data.SearchCampaignRepository;
import app.resources.CsMobileApp;
import app.resources.ViewResIds;
import app.storage.CampaignStorage;

/**
 * The campaigns on the home screen: added, duplicated and deleted from the grid and its menus, and
 * what each grid row shows; all of it as the database holds it for the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityCampaignsTest
{
    @Before
    public void setUp()
    {
        // Every test builds MainActivity afterwards, so the device id must already exist.
        TestSupport.giveDeviceId();
    }

    @After
    public void tearDown() throws Exception
    {
        TestSupport.resetApp();
    }

    @Test
    public void addCreatesSavedCampaignAndOpensIt() throws Exception
    {
        // Built with no desktop server URL in the settings, so the add controls start disabled.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Without a paired desktop server adding is disabled.
        assertFalse(main.findViewById(ViewResIds.add_campaign_button).isEnabled());
        // globalMenu opens the title's more-actions popup and returns it, so menu items can be
        // read or invoked.
        assertFalse(globalMenu(main).getMenu().findItem(ViewResIds.menu_add_campaign).isEnabled());

        // Setting the URL alone leaves the button disabled; pause then resume makes the activity
        // read the settings again.
        CsMobileApp.getInstance().getGlobalSettings().setDesktopServerUrl("http://127.0.0.1:8123");
        controller.pause().resume();
        SearchCampaignRepository store = CsMobileApp.getInstance().getCampaignRepository();
        // The click creates and saves a campaign at position 0, then opens SearchActivity with its
        // id in the "campaignId" extra.
        main.findViewById(ViewResIds.add_campaign_button).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(store.getCampaign(0).getId(), opened.getStringExtra("campaignId"));

        // Rows are the campaigns followed by the add row, so with one campaign, row 1 is the add
        // row. Its click adds the second campaign and the menu item adds the third.
        rows(main).get(1).performClick();
        PopupMenu menu = globalMenu(main);
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(ViewResIds.menu_add_campaign));
        assertEquals(3, store.size());
        assertEquals(store.getCampaign(2).getId(), shadowOf(main).getNextStartedActivity().getStringExtra("campaignId"));
        // The title's count follows the repository size.
        assertEquals("Your saved campaigns (3):", text(main, ViewResIds.saved_campaigns_title));

        String first = store.getCampaign(0).getId();
        // After the reload the repository still holds three campaigns, and findById returns the
        // first one's id unchanged.
        restart();
        assertEquals(3, CsMobileApp.getInstance().getCampaignRepository().size());
        assertEquals(first, CsMobileApp.getInstance().getCampaignRepository().findById(first).getId());
    }

    @Test
    public void duplicateCopiesWithNewIdsWithOrWithoutListings() throws Exception
    {
        // Starts with three listings; setting a price minimum and deleting one listing give the
        // copies a property value, two listings and one deleted count to carry over.
        SearchCampaign source = campaign("Cars", 3);
        source.getSettings().getProperties().findProperty("forSalePriceMin").setRawValue(500);
        source.deleteListing(source.getListings().get(0));
        List<SearchCampaign> heard = new ArrayList<>();
        // Records every campaign an event fires for, which shows below whether a copy is wired to
        // the app.
        CsMobileApp.getInstance().setCampaignListener((event, tag) -> heard.add(event.getItem()));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        popup(main, source, ViewResIds.menu_duplicate_campaign);
        AlertDialog dialog = latest(AlertDialog.class);
        EditText name = dialog.findViewById(ViewResIds.duplicate_name);
        // The dialog proposes the source's name with " (cloned)" appended.
        assertEquals("Cars (cloned)", name.getText().toString());
        CheckBox copyListings = dialog.findViewById(ViewResIds.duplicate_copy_listings);
        assertTrue(copyListings.isEnabled());
        copyListings.setChecked(true);
        // This copy has copy-listings checked, so it takes the source's listings.
        click(dialog, DialogInterface.BUTTON_POSITIVE);

        // The second copy keeps the box unchecked, so it gets no listings.
        popup(main, source, ViewResIds.menu_duplicate_campaign);
        dialog = latest(AlertDialog.class);
        ((EditText) dialog.findViewById(ViewResIds.duplicate_name)).setText("Empty copy");
        click(dialog, DialogInterface.BUTTON_POSITIVE);

        SearchCampaignRepository store = CsMobileApp.getInstance().getCampaignRepository();
        assertEquals(3, store.size());
        // The grid shows the source, the two copies and the add row: 4 rows, minus 1, gives 3.
        assertEquals(3, rows(main).size() - 1);
        // Position 1 holds the first copy; the id comparison after the restart confirms it.
        SearchCampaign copy = store.getCampaign(1);
        // Like an added campaign, the copy tells the app about its auto-search results.
        copy.getAutoSearchUpdates().fire();
        assertTrue(heard.contains(copy));

        restart();
        SearchCampaign loadedSource = named("Cars");
        SearchCampaign withListings = named("Cars (cloned)");
        SearchCampaign without = named("Empty copy");
        assertEquals(copy.getId(), withListings.getId());
        // New ids all through: the source keeps its own rows.
        assertEquals(3, new HashSet<>(Arrays.asList(loadedSource.getSettingsId(), withListings.getSettingsId(), without.getSettingsId())).size());
        // The place and the price minimum reach both copies and stay on the source.
        for (SearchCampaign c : new SearchCampaign[] {loadedSource, withListings, without})
        {
            assertEquals(Arrays.asList(place(11)), c.getSettings().getPlaces());
            assertEquals(500, c.getSettings().getProperties().findProperty("forSalePriceMin").getIntValue());
        }
        // Three listings minus the deleted one leave 2, both in the source and in the copy with
        // listings. That copy's listings point at its own id, and it keeps the deleted count of 1.
        // The empty copy starts at 0 and 0.
        assertEquals(2, loadedSource.getListingCount());
        assertEquals(2, withListings.getListingCount());
        assertEquals(withListings.getId(), withListings.getListings().get(0).getCampaignId());
        assertEquals(1, withListings.getDeletedCount());
        assertEquals(0, without.getListingCount());
        assertEquals(0, without.getDeletedCount());
    }

    @Test
    public void deleteRemovesTheCampaignAndStopsItsSearch() throws Exception
    {
        // Pages a minute apart: the search is still running when the campaign is deleted.
        CsMobileApp.getInstance().getGlobalSettings().setSearchSpeedThrottle(60);
        // Has no listings and is the one campaign left after the delete.
        campaign("Keep", 0);
        SearchCampaign gone = campaign("Gone", 1);
        // With places 11 and 12 the search has two pages, so the second waits out the 60-second
        // throttle.
        gone.getSettings().addPlace(place(12));
        gone.startSearch(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        popup(main, gone, ViewResIds.menu_delete_campaign);
        AlertDialog confirm = latest(AlertDialog.class);
        // The confirmation quotes the campaign's name.
        assertEquals("Really delete \"Gone\"?", shadowOf(confirm).getMessage().toString());
        click(confirm, DialogInterface.BUTTON_POSITIVE);

        // Deleting stops the campaign's search before it is removed.
        assertFalse(gone.isSearching());
        assertEquals(1, CsMobileApp.getInstance().getCampaignRepository().size());
        assertEquals(1, rows(main).size() - 1);
        assertEquals("Your saved campaigns (1):", text(main, ViewResIds.saved_campaigns_title));
        // A page that was already being fetched arrives after the delete.
        gone.processListings(listings(1, "late"), null);
        // Each count queries one table by column through a new DAO. All four being 0 means the
        // late page wrote nothing back, and the campaign's settings, properties and listings were
        // removed along with it.
        assertEquals(0, count(SearchCampaign.class, "_id", gone.getId()));
        assertEquals(0, count(SearchSettings.class, "_id", gone.getSettingsId()));
        assertEquals(0, count(PropertyBase.class, "searchSettingsId", gone.getSettingsId()));
        assertEquals(0, count(Listing.class, "campaignId", gone.getId()));

        restart();
        // Only "Keep" is left after a restart.
        assertEquals("Keep", CsMobileApp.getInstance().getCampaignRepository().getCampaigns().get(0).getName());
        assertEquals(1, CsMobileApp.getInstance().getCampaignRepository().size());
    }

    @Test
    public void gridRowShowsTheCampaignState() throws Exception
    {
        // "Cars" gets two listings and auto-search on; the unnamed campaign has no listings and
        // auto-search off.
        SearchCampaign campaign = campaign("Cars", 2);
        campaign.setAutoSearchEnabled(true);
        SearchCampaign unnamed = campaign("", 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        View row = rows(main).get(0);
        assertEquals("     Cars", text(row, ViewResIds.TITLE_TEXT));
        // Two processed listings show as count 2, together with the new-results text and its dot.
        assertEquals("2", text(row, ViewResIds.LISTING_COUNT_TEXT));
        assertEquals("2 new\nresults!", text(row, ViewResIds.NEW_RESULTS_TEXT));
        assertEquals(View.VISIBLE, row.findViewById(ViewResIds.NEW_RESULTS_DOT).getVisibility());
        assertEquals("auto-search\nON", text(row, ViewResIds.AUTO_SEARCH_TEXT));
        // An idle campaign shows neither a percentage nor the active indicator.
        assertEquals(View.GONE, row.findViewById(ViewResIds.PERCENT_TEXT).getVisibility());
        assertEquals(View.GONE, row.findViewById(ViewResIds.ACTIVE_INDICATOR).getVisibility());
        View other = rows(main).get(1);
        assertEquals("auto-search\nOFF", text(other, ViewResIds.AUTO_SEARCH_TEXT));

        // A running search: progress and the active indicator.
        campaign.getSettings().addPlace(place(11));
        campaign.getSettings().addPlace(place(12));
        CsMobileApp.getInstance().getGlobalSettings().setSearchSpeedThrottle(60);
        campaign.startSearch(false);
        // The first of the two pages is fetched (and refused) at once, the second a minute later.
        for (int i = 0; i < 100 && campaign.getProgressPercent() == 0; i++)
        {
            TestSupport.settle(50);
        }
        // The rows are read again so this row is rebound with the new progress.
        row = rows(main).get(0);
        assertEquals("50%", text(row, ViewResIds.PERCENT_TEXT));
        assertEquals(View.VISIBLE, row.findViewById(ViewResIds.ACTIVE_INDICATOR).getVisibility());
        assertEquals(View.GONE, row.findViewById(ViewResIds.INACTIVE_INDICATOR).getVisibility());

        // The more button and a long press open the campaign's menu; Refresh waits for the search.
        row.findViewById(ViewResIds.DELETE_BUTTON).performClick();
        assertFalse(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(ViewResIds.menu_refresh_campaign).isEnabled());
        // The unnamed campaign is idle, so its long-press menu has Refresh enabled.
        rows(main).get(1).performLongClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(menu.getMenu().findItem(ViewResIds.menu_refresh_campaign).isEnabled());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(ViewResIds.menu_campaign_settings));
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchSettingsActivity.class.getName(), settings.getComponent().getClassName());
        // Settings opens SearchSettingsActivity for the campaign whose row was pressed.
        assertEquals(unnamed.getId(), settings.getStringExtra("campaignId"));
    }

    /** A saved campaign on a place and a category, with the given number of new listings. */
    private static SearchCampaign campaign(String name, int listingCount)
    {
        SearchCampaign campaign = CsMobileApp.getInstance().getCampaignRepository().createCampaign();
        campaign.setName(name);
        campaign.getSettings().addPlace(place(11));
        campaign.getSettings().addCategory(category(101));
        // Properties are synced after the category is added, so the saved settings carry
        // properties such as forSalePriceMin, which the duplicate test later sets.
        campaign.getSettings().syncProperties();
        CampaignStorage.save(campaign);
        // Listings are processed only after the save, so they belong to a stored campaign.
        campaign.processListings(listings(listingCount, name), null);
        return campaign;
    }

    private static List<Listing> listings(int count, String prefix)
    {
        List<Listing> listings = new ArrayList<>();
        for (int i = 0; i < count; i++)
        {
            Listing listing = new Listing();
            // The URL combines the prefix's hashCode and the index, so listings differ by index
            // and across campaigns of different names; for example, "late" and "Gone" produce
            // different URLs.
            listing.setUrl("http://sfbay.craigslist.org/sby/cto/" + prefix.hashCode() + i + ".html");
            listing.setTitle(prefix + " listing " + i);
            listing.setDate(new Date());
            listings.add(listing);
        }
        return listings;
    }

    /**
     * Finds a campaign by exact name after a restart, when the in-memory objects are new, and
     * fails the test if none matches.
     */
    private static SearchCampaign named(String name)
    {
        for (SearchCampaign campaign : CsMobileApp.getInstance().getCampaignRepository().getCampaigns())
        {
            if (campaign.getName().equals(name))
            {
                return campaign;
            }
        }
        throw new AssertionError("no campaign " + name);
    }

    /**
     * Creates a DAO for the table on each call and counts the rows whose column equals the given
     * string.
     */
    private static long count(Class<?> table, String column, String value) throws Exception
    {
        return DaoManager.createDao(CsMobileApp.getInstance().getConnectionSource(), table).queryForEq(column, value).size();
    }

    /** The grid's rows: the campaigns, then the add row. */
    private static List<View> rows(MainActivity main)
    {
        // populateItems makes the shadow grid create its child views from the adapter, so
        // getChildAt returns real rows.
        GridView grid = main.findViewById(ViewResIds.campaign_grid);
        shadowOf(grid).populateItems();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++)
        {
            rows.add(grid.getChildAt(i));
        }
        return rows;
    }

    /**
     * Clicks the more button of each row whose tag is this very campaign object, then picks the
     * item from the latest popup. If no row matches, the latest popup is whichever was opened
     * before.
     */
    private static void popup(MainActivity main, SearchCampaign campaign, int item)
    {
        for (View row : rows(main))
        {
            if (row.getTag() == campaign)
            {
                row.findViewById(ViewResIds.DELETE_BUTTON).performClick();
            }
        }
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }

    private static PopupMenu globalMenu(MainActivity main)
    {
        // The title view is passed as the popup's anchor.
        main.onShowGlobalMoreActionsClick(main.findViewById(ViewResIds.saved_campaigns_title));
        return ShadowPopupMenu.getLatestPopupMenu();
    }
}
