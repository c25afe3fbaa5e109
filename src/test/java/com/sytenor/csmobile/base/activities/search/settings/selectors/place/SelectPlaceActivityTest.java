/*
 * Robolectric tests of the place picker: the three-state checks that run up the place tree,
 * choosing nearby cities by distance from a faked GPS fix, and the type-ahead search. open()
 * starts the picker from a plain host activity with the given places already checked. The tests
 * then work its rows through the shared row() and toggle() helpers, and read the checked state
 * both from the Place objects and from the drawable shown in each row's checkbox.
 */
package com.sytenor.csmobile.base.activities.search.settings.selectors.place;

import static com.sytenor.csmobile.base.activities.search.settings.CampaignTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import com.sytenor.csmobile.base.TestSupport;
import com.sytenor.csmobile.base.core.Place;

import app.data.CheckState;
import app.data.EventLog;
import app.resources.AppIcons;
import app.resources.ViewResIds;

/**
 * The place picker's rules: a parent's check follows its children, nearby places by distance,
 * and the type-ahead.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectPlaceActivityTest
{
    @Before
    public void setUp()
    {
        TestSupport.giveDeviceId();
    }

    @After
    public void tearDown() throws Exception
    {
        TestSupport.resetApp();
    }

    @Test
    public void ancestorsFollowTheirChildrenInThreeStates() throws Exception
    {
        // Starting with place 12 already checked gives its ancestors the half-checked state before
        // the test touches anything.
        SelectPlaceActivity picker = open(place(12));
        // The campaign's place comes checked, its ancestors half checked.
        assertImage(AppIcons.checkboxSemiChecked, row(picker, "united states"));
        row(picker, "united states").performClick();
        row(picker, "SF bay area").performClick();
        // Checking one child makes the parent half checked, shown by place 10 being SEMI_CHECKED.
        toggle(picker, "south bay");
        assertEquals(CheckState.SEMI_CHECKED, place(10).getCheckState());
        toggle(picker, "san francisco");
        // Once san francisco is checked as well, the parent becomes fully checked, while place 1
        // higher up stays half checked.
        assertEquals(CheckState.CHECKED, place(10).getCheckState());
        assertEquals(CheckState.SEMI_CHECKED, place(1).getCheckState());
        assertImage(AppIcons.checkboxChecked, row(picker, "east bay"));

        picker.onUpClick(null);
        picker.onUpClick(null);
        // A half-checked place is cleared with everything below it.
        toggle(picker, "united states");
        assertEquals(CheckState.UNCHECKED, place(11).getCheckState());
        assertImage(AppIcons.checkboxUnchecked, row(picker, "united states"));
    }

    @Test
    public void nearbyCitiesAreThoseWithinTheChosenMiles() throws Exception
    {
        SelectPlaceActivity picker = open();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        picker.btnSelectNearbyCitiesOnClick(null);
        // With no last known location, the picker logs an error, which is the newest event, and
        // shows no dialog.
        assertEquals("Poor GPS signal. Please try again later.", EventLog.getInstance().getEvents().get(0).getMessage());

        Location manhattan = new Location(LocationManager.GPS_PROVIDER);
        manhattan.setLatitude(40.7831);
        manhattan.setLongitude(-73.9712);
        LocationManager locations = (LocationManager) picker.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, manhattan);
        picker.btnSelectNearbyCitiesOnClick(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        SeekBar miles = dialog.findViewById(ViewResIds.SEEK_BAR);
        TextView count = dialog.findViewById(ViewResIds.COUNT_TEXT);
        // New York's centre is 5 miles away, Brooklyn 7.
        miles.setProgress(8);
        assertEquals("3", count.getText().toString());
        miles.setProgress(6);
        assertEquals("2", count.getText().toString());
        miles.setProgress(3);
        assertEquals("1", count.getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        picker.onDoneClick(null);
        // Only the place inside 3 miles is returned, as the single id 17 in the result intent.
        assertArrayEquals(new int[] {17}, shadowOf(picker).getResultIntent().getIntArrayExtra("resultObjectIds"));
    }

    @Test
    public void typedPlaceIsCheckedAndShownAmongItsSiblings() throws Exception
    {
        SelectPlaceActivity picker = open();
        AutoCompleteTextView search = picker.findViewById(ViewResIds.SEARCH_PLACE_INPUT);
        // The field gets focus so that typing into it runs the filter.
        search.requestFocus();
        search.setText("brook");
        // Lets the filtering run before the match count is read; "brook" gives a single match.
        TestSupport.settle(300);
        assertEquals(1, search.getAdapter().getCount());
        // The listener is called directly at position 0, which selects that single match.
        search.getOnItemClickListener().onItemClick(null, null, 0, 0);

        assertEquals(CheckState.CHECKED, place(18).getCheckState());
        // The list moves to the chosen place's siblings, and the title shows the path of its
        // parent.
        assertEquals("united states - new york", text(picker, ViewResIds.TITLE));
    }

    private static SelectPlaceActivity open(Place... checked)
    {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SelectPlaceActivity.start(host, 1, Arrays.asList(checked));
        return next(host, SelectPlaceActivity.class).get();
    }

    private static void assertImage(int drawable, View row)
    {
        ImageButton checkbox = row.findViewById(ViewResIds.SELECTION_CHECKBOX);
        // Compares the resource id the checkbox drawable was created from, which tells apart the
        // checked, half-checked and unchecked icons.
        assertEquals(drawable, shadowOf(checkbox.getDrawable()).getCreatedFromResId());
    }
}
