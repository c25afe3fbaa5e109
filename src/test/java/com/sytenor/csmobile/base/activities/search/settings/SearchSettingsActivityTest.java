/*
 * Robolectric tests of the campaign editor, its place and category pickers and the auto-search
 * screen. Each test opens a campaign through open(), which stores it and launches the editor from
 * a plain host activity. The test changes settings through the editor's views and dialogs, then
 * pauses the controller to save. reloaded() restarts the app and looks the campaign up by id, so
 * every check after it reads what storage holds. The private helpers drive the dialogs: pick() for
 * number pickers, type() for text options, setDate() for date pickers and assertError() for error
 * alerts.
 */
package com.sytenor.csmobile.base.activities.search.settings;

import static com.sytenor.csmobile.base.activities.search.settings.CampaignTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import com.sytenor.csmobile.base.TestSupport;
import com.sytenor.csmobile.base.activities.search.SearchActivity;
import com.sytenor.csmobile.base.activities.search.settings.selectors.category.SelectCategoriesActivity;
import com.sytenor.csmobile.base.activities.search.settings.selectors.place.SelectPlaceActivity;
import com.sytenor.csmobile.base.core.SearchCampaign;
import com.sytenor.csmobile.base.core.SearchSettings;
import com.sytenor.csmobile.base.core.properties.PropertyGroupList;

import app.data.EventLog;
import app.resources.CsMobileApp;
import app.resources.ViewResIds;
import app.storage.CampaignStorage;
import dialogs.NumberSelectionDialog;

/**
 * The campaign editor, its pickers and the auto-search screen: every setting saved on pause and
 * read back after a new load of the app.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchSettingsActivityTest
{
    @Before
    public void setUp()
    {
        // Every test gets a device id before any screen is opened.
        TestSupport.giveDeviceId();
    }

    @After
    public void tearDown() throws Exception
    {
        // Clears app state so that campaigns and settings never leak from one test into the next.
        TestSupport.resetApp();
    }

    @Test
    public void editedSettingsAreSavedOnPauseAndReadBackAfterRestart() throws Exception
    {
        SearchCampaign campaign = newCampaign();
        ActivityController<SearchSettingsActivity> controller = open(campaign);
        SearchSettingsActivity screen = controller.get();
        EditText name = screen.findViewById(ViewResIds.edit_keyword);
        // An unnamed campaign shows an empty name, not its display name.
        assertEquals("", name.getText().toString());
        name.setText("Cars");
        ((EditText) screen.findViewById(ViewResIds.edit_filter)).setText("ford -parts");
        screen.findViewById(ViewResIds.check_option1).performClick();
        screen.findViewById(ViewResIds.check_option3).performClick();
        // Opens the number dialog for pages; pick(3) sets and confirms it, and 3 is asserted back
        // from storage after the reload.
        screen.findViewById(ViewResIds.btn_pages).performClick();
        pick(3);
        // Checking "last days" opens its picker at once.
        screen.findViewById(ViewResIds.check_days).performClick();
        pick(7);
        // Turns auto-search on; spinner position 2 with the value 3 is then stored as 3 * 3600
        // seconds, as asserted below.
        screen.findViewById(ViewResIds.switch_auto_search).performClick();
        ((Spinner) screen.findViewById(ViewResIds.spinner_interval)).setSelection(2);
        screen.findViewById(ViewResIds.btn_auto_search_interval).performClick();
        pick(3);
        // Pausing is what saves; nothing was written to storage before this point.
        controller.pause();

        // Everything from here on is read from storage after a restart, not from the edited
        // objects.
        SearchCampaign loaded = reloaded(campaign);
        SearchSettings settings = loaded.getSettings();
        assertEquals("Cars", loaded.getName());
        assertEquals("ford -parts", settings.getKeywords());
        assertTrue(settings.isOnlyPostsWithImages());
        assertFalse(settings.isOnlySearchTitles());
        assertTrue(settings.isSkipIdenticalTitles());
        assertEquals(3, settings.getPagesToSearch());
        assertEquals(7, settings.getDateRangeDays());
        assertTrue(loaded.isAutoSearchEnabled());
        assertEquals(3 * 3600, loaded.getAutoSearchIntervalSeconds());
        // Opening the editor again checks that the loaded values are shown, not only stored.
        SearchSettingsActivity again = open(loaded).get();
        assertEquals("Cars", text(again, ViewResIds.edit_keyword));
        assertEquals("7", text(again, ViewResIds.btn_days));
        assertEquals("3", text(again, ViewResIds.btn_auto_search_interval));
    }

    @Test
    public void placesAndCategoriesComeBackFromThePickers() throws Exception
    {
        SearchCampaign campaign = newCampaign();
        ActivityController<SearchSettingsActivity> controller = open(campaign);
        SearchSettingsActivity screen = controller.get();

        screen.onBtnAddLocationClick(null);
        // The request is peeked rather than taken. Its intent is passed to receiveResult below, so
        // the editor gets the picker's reply as the answer to that request.
        ShadowActivity.IntentForResult request = shadowOf(screen).peekNextStartedActivityForResult();
        SelectPlaceActivity places = next(screen, SelectPlaceActivity.class).get();
        // A row click moves into that place's children, while toggle() checks a place in place.
        row(places, "united states").performClick();
        toggle(places, "SF bay area");
        row(places, "new york").performClick();
        row(places, "brooklyn").performClick();
        places.onDoneClick(null);
        // The picker's result code and intent are handed back by hand, because Robolectric does
        // not return them to the editor on its own.
        shadowOf(screen).receiveResult(request.intent, shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());
        assertEquals("Cities (2)", text(screen, ViewResIds.text_cities));

        screen.onBtnAddCategoryClick(null);
        request = shadowOf(screen).peekNextStartedActivityForResult();
        SelectCategoriesActivity categories = next(screen, SelectCategoriesActivity.class).get();
        row(categories, "for sale").performClick();
        toggle(categories, "cars+trucks");
        // Back leaves the subcategory level but keeps the picker open. The title check shows the
        // list is at the top again.
        categories.onBackPressed();
        assertEquals("Top level categories", text(categories, ViewResIds.TITLE));
        row(categories, "housing").performClick();
        row(categories, "apts / housing").performClick();
        categories.onDoneClick(null);
        shadowOf(screen).receiveResult(request.intent, shadowOf(categories).getResultCode(), shadowOf(categories).getResultIntent());
        assertEquals("Categories (2)", text(screen, ViewResIds.text_categories));
        // The option rows follow the chosen categories and their ancestors.
        assertNotNull(option(screen, "min price"));
        assertNotNull(option(screen, "bedrooms"));
        controller.pause();

        SearchSettings settings = reloaded(campaign).getSettings();
        assertEquals(Arrays.asList(place(18), place(10)), settings.getPlaces());
        assertEquals(Arrays.asList(category(101), category(201)), settings.getCategories());
        // The stored properties include the housing option, so option groups are saved together
        // with their category.
        assertNotNull(settings.getProperties().findProperty("housingType"));
    }

    @Test
    public void eachOptionTypeIsSetThroughItsDialog() throws Exception
    {
        SearchCampaign campaign = newCampaign();
        // The categories are added straight to the settings before opening, so the option rows
        // exist without going through the picker.
        campaign.getSettings().addCategory(category(101));
        campaign.getSettings().addCategory(category(201));
        ActivityController<SearchSettingsActivity> controller = open(campaign);
        SearchSettingsActivity screen = controller.get();

        option(screen, "min price").performClick();
        type("500");
        option(screen, "make / model").performClick();
        // The surrounding spaces are trimmed: the row shows and the campaign stores "civic".
        type(" civic ");
        option(screen, "cats ok").performClick();
        // Item 1 of the boolean dialog is stored as true and shown as "yes".
        shadowOf(latest(AlertDialog.class)).clickOnItem(1);
        option(screen, "paint color").performClick();
        AlertDialog colors = latest(AlertDialog.class);
        shadowOf(colors).clickOnItem(1);
        shadowOf(colors).clickOnItem(5);
        // A multi-choice dialog needs the positive button, while the single-choice dialogs above
        // close on the item click. Items 1 and 5 show as "black, red".
        click(colors, DialogInterface.BUTTON_POSITIVE);
        option(screen, "bedrooms").performClick();
        // Choice item 2 shows as "2+" and is stored as choice index 2.
        shadowOf(latest(AlertDialog.class)).clickOnItem(2);
        assertEquals("500", value(screen, "min price"));
        assertEquals("civic", value(screen, "make / model"));
        assertEquals("yes", value(screen, "cats ok"));
        assertEquals("black, red", value(screen, "paint color"));
        assertEquals("2+", value(screen, "bedrooms"));
        controller.pause();

        SearchCampaign loaded = reloaded(campaign);
        PropertyGroupList properties = loaded.getSettings().getProperties();
        assertEquals(500, properties.findProperty("forSalePriceMin").getIntValue());
        assertEquals("civic", properties.findProperty("autoMakeModel").getTextValue());
        assertTrue(properties.findProperty("housingCatsAllowed").getBooleanValue());
        assertEquals("black, red", properties.findProperty("autoPaintColor").toString());
        assertEquals(2, properties.findProperty("housingBedroomsCount").getChoiceIndex());

        // A removed category takes its options' stored rows along.
        controller = open(loaded);
        ViewGroup categories = controller.get().findViewById(ViewResIds.layout_categories);
        // Deletes the second category row. The asserts below show the bedrooms option goes with it
        // while the price option stays.
        categories.getChildAt(1).findViewById(ViewResIds.btn_delete).performClick();
        // The delete only happens once its confirm dialog is accepted.
        click(latest(AlertDialog.class), DialogInterface.BUTTON_POSITIVE);
        controller.pause();
        properties = reloaded(loaded).getSettings().getProperties();
        assertNull(properties.findProperty("housingBedroomsCount"));
        assertEquals(500, properties.findProperty("forSalePriceMin").getIntValue());
    }

    @Test
    public void dateRangeRefusesFromAfterUntilAndExcludesLastDays() throws Exception
    {
        SearchCampaign campaign = newCampaign();
        campaign.getSettings().setDateRangeDays(7);
        SearchSettingsActivity screen = open(campaign).get();
        // The settings object is the campaign's own, so the asserts below see the editor's changes
        // without a pause or reload.
        SearchSettings settings = campaign.getSettings();

        screen.findViewById(ViewResIds.check_date_from).performClick();
        // Turning on a start date clears the last-days count, here from 7 to 0.
        assertEquals(0, settings.getDateRangeDays());
        setDate(Calendar.MARCH, 10);
        screen.findViewById(ViewResIds.check_date_until).performClick();
        // A final date one day before the initial date is refused with an error, and the final
        // date stays unset.
        setDate(Calendar.MARCH, 9);
        assertError("The final date cannot be before the initial date in the range.");
        assertNull(settings.getDateRangeDateUntil());
        screen.onBtnDateUntilClick(null);
        setDate(Calendar.MARCH, 10);
        // The same day for both ends is allowed, so a range may be a single day.
        assertEquals(settings.getDateRangeDateFrom(), settings.getDateRangeDateUntil());
        screen.onBtnDateFromClick(null);
        setDate(Calendar.MARCH, 11);
        assertError("The initial date cannot be after the final date in the range.");
        // The deprecated Date constructor counts years from 1900, so 124 is 2024, the year that
        // setDate() always uses; the refused March 11 left March 10 in place.
        assertEquals(new Date(124, Calendar.MARCH, 10), settings.getDateRangeDateFrom());

        // Last days and the dates exclude each other.
        screen.findViewById(ViewResIds.check_days).performClick();
        assertNull(settings.getDateRangeDateFrom());
        assertNull(settings.getDateRangeDateUntil());
        // Checking last days clears both dates and starts the count at 1.
        assertEquals(1, settings.getDateRangeDays());
    }

    @Test
    public void intervalIsStoredInSecondsOfTheChosenUnit() throws Exception
    {
        SearchCampaign campaign = newCampaign();
        campaign.setAutoSearchEnabled(true);
        // 7200 seconds is exactly 2 hours, so the editor shows the hours unit at position 2 with
        // the value 2.
        campaign.setAutoSearchIntervalSeconds(7200);
        ActivityController<SearchSettingsActivity> controller = open(campaign);
        SearchSettingsActivity screen = controller.get();
        Spinner unit = screen.findViewById(ViewResIds.spinner_interval);
        // The largest whole unit is shown.
        assertEquals(2, unit.getSelectedItemPosition());
        assertEquals("2", text(screen, ViewResIds.btn_auto_search_interval));

        // Each row is unit position, picked value and expected seconds: position 0 counts seconds,
        // 1 minutes, 2 hours and 3 days, for example 2 days is 2 * 86400.
        int[][] unitValueSeconds = {{0, 45, 45}, {1, 5, 300}, {3, 2, 2 * 86400}, {2, 3, 3 * 3600}};
        for (int[] c : unitValueSeconds)
        {
            unit.setSelection(c[0]);
            screen.findViewById(ViewResIds.btn_auto_search_interval).performClick();
            pick(c[1]);
            assertEquals(c[2], campaign.getAutoSearchIntervalSeconds());
        }
        // Set behind the editor's back, so only pause and resume bring it to the screen. 90
        // seconds then shows as minutes with the value 1.
        campaign.setAutoSearchIntervalSeconds(90);
        controller.pause().resume();
        assertEquals(1, unit.getSelectedItemPosition());
        assertEquals("1", text(screen, ViewResIds.btn_auto_search_interval));
    }

    @Test
    public void startButtonStartsAndStopsTheSearchAndFollowsItsState() throws Exception
    {
        // Binding port 0 gets a free port, and the try block closes it again, so the server URL
        // points at a port where nothing listens.
        try (ServerSocket closed = new ServerSocket(0))
        {
            CsMobileApp.getInstance().getGlobalSettings().setDesktopServerUrl("http://127.0.0.1:" + closed.getLocalPort());
        }
        // Two pages a minute apart: the search is still running while the screen is looked at.
        CsMobileApp.getInstance().getGlobalSettings().setSearchSpeedThrottle(60);
        SearchCampaign campaign = newCampaign();
        SearchSettingsActivity screen = open(campaign).get();
        Button start = screen.findViewById(ViewResIds.btn_start_searching);

        start.performClick();
        // Starting with no place or category only shows an error, and the screen stays open.
        assertError("You have to choose at least one location and category to do a search.");
        assertFalse(screen.isFinishing());

        campaign.getSettings().addPlace(place(11));
        campaign.getSettings().addPlace(place(12));
        campaign.getSettings().addCategory(category(101));
        // A search started elsewhere (the grid's refresh) shows within one poll.
        campaign.startSearch(false);
        // The button follows the campaign's state by polling, so half a second of main-looper time
        // lets it see the change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("Stop Searching", start.getText().toString());
        start.performClick();
        // The click stops the search at once, but the label only turns back after the next poll.
        assertFalse(campaign.isSearching());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("Start Searching", start.getText().toString());

        start.performClick();
        assertTrue(campaign.isSearching());
        // A successful start closes the editor and opens the results screen for this campaign,
        // whose id is passed as the extra.
        assertTrue(screen.isFinishing());
        Intent results = shadowOf(screen).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), results.getComponent().getClassName());
        assertEquals(campaign.getId(), results.getStringExtra("campaignId"));
    }

    @Test
    public void autoSearchScreenSavesOnPauseAndWarnsOnNonPositiveInterval() throws Exception
    {
        SearchCampaign campaign = newCampaign();
        Activity from = open(campaign).get();
        AutoSearchActivity.start(from, campaign);
        ActivityController<AutoSearchActivity> controller = next(from, AutoSearchActivity.class);
        AutoSearchActivity screen = controller.get();
        EditText interval = screen.findViewById(ViewResIds.INTERVAL_EDIT);
        // A new campaign shows 15 with auto-search off, and the field stays disabled until the
        // checkbox is checked.
        assertEquals("15", interval.getText().toString());
        assertFalse(interval.isEnabled());

        screen.findViewById(ViewResIds.AUTO_SEARCH_CHECKBOX).performClick();
        // The field is enabled through posted work, so the looper has to run before the check
        // below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(interval.isEnabled());
        interval.setText("30");
        // This pause stores 30, which is kept as 30 * 60 = 1800 seconds, so the field counts
        // minutes.
        controller.pause().resume();
        interval.setText("0");
        // A pause with 0 is refused: an error is logged and the 1800 saved before is kept.
        controller.pause();
        // Newest first.
        assertEquals("Can not set auto-search interval less than 1 minute", EventLog.getInstance().getEvents().get(0).getMessage());
        assertEquals(1800, campaign.getAutoSearchIntervalSeconds());

        SearchCampaign loaded = reloaded(campaign);
        assertTrue(loaded.isAutoSearchEnabled());
        assertEquals(1800, loaded.getAutoSearchIntervalSeconds());

        // Unchecked, it is saved off.
        controller.resume();
        screen.findViewById(ViewResIds.AUTO_SEARCH_CHECKBOX).performClick();
        controller.pause();
        assertFalse(reloaded(campaign).isAutoSearchEnabled());
    }

    private static SearchCampaign newCampaign()
    {
        return CsMobileApp.getInstance().getCampaignRepository().createCampaign();
    }

    private static ActivityController<SearchSettingsActivity> open(SearchCampaign campaign)
    {
        // The campaign goes into storage before the editor opens, so reloaded() finds it after a
        // restart even if no pause ever saves it.
        CampaignStorage.save(campaign);
        // A bare host activity launches the editor, and next() then builds the editor from the
        // intent it started.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SearchSettingsActivity.launch(host, campaign);
        return next(host, SearchSettingsActivity.class);
    }

    private static SearchCampaign reloaded(SearchCampaign campaign) throws Exception
    {
        restart();
        // Looks the campaign up by id in the freshly loaded repository, so the result holds only
        // what was saved.
        return CsMobileApp.getInstance().getCampaignRepository().findById(campaign.getId());
    }

    private static View option(Activity screen, String caption)
    {
        ViewGroup rows = screen.findViewById(ViewResIds.layout_properties);
        for (int i = 0; i < rows.getChildCount(); i++)
        {
            // Rows without an option value view are skipped, so only option rows can match.
            View value = rows.getChildAt(i).findViewById(ViewResIds.option_value);
            if (value != null && caption.equals(text(rows.getChildAt(i), ViewResIds.text_name)))
            {
                return value;
            }
        }
        // Returns null when no option row has that caption, which is what the assertNotNull checks
        // depend on.
        return null;
    }

    private static String value(Activity screen, String caption)
    {
        // Reads the value text inside the option view that option() found for that caption.
        return text(option(screen, caption), ViewResIds.text_value);
    }

    private static void type(String text)
    {
        AlertDialog dialog = latest(AlertDialog.class);
        ((EditText) dialog.findViewById(ViewResIds.text_value)).setText(text);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private static void pick(int value)
    {
        AlertDialog dialog = latest(NumberSelectionDialog.class);
        ((NumberPicker) shadowOf(dialog).getView()).setValue(value);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private static void setDate(int month, int day)
    {
        DatePickerDialog dialog = latest(DatePickerDialog.class);
        // The year is always 2024, so tests pass only the month and day.
        dialog.updateDate(2024, month, day);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /** The login dialog of a logged-out run may come up meanwhile, so the error is looked for. */
    private static void assertError(String message)
    {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
        {
            if (dialog.isShowing() && dialog instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage())))
            {
                // The matched alert is dismissed, so later latest() calls and the next
                // assertError() never find it again.
                dialog.dismiss();
                return;
            }
        }
        throw new AssertionError("no error " + message);
    }
}
