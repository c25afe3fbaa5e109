/*
 * Static helpers that drive the campaign screens under Robolectric. restart() drops the app and
 * loads it again from its database, so a test can read back only what was saved. next() opens the
 * activity that a screen launched, and row() and toggle() then work the picker lists. latest() and
 * click() cooperate: latest() returns the newest dialog of a type that is still showing, and
 * click() presses one of its buttons and runs the main looper, so the dialog's posted work is done
 * before the test asserts.
 */
package com.sytenor.csmobile.base.activities.search.settings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.sytenor.csmobile.base.TestSupport;
import com.sytenor.csmobile.base.core.Category;
import com.sytenor.csmobile.base.core.Place;

import app.resources.CsMobileApp;
import app.resources.ViewResIds;

/**
 * Shared by the tests of the campaign screens (home grid, editor, pickers).
 */
public final class CampaignTestSupport
{
    private CampaignTestSupport()
    {
    }

    /** A new load of the app from its database, as after a process restart. */
    public static void restart() throws Exception
    {
        // Drops the current app state first so that init() rebuilds it from storage, not from
        // objects already in memory.
        TestSupport.resetApp();
        CsMobileApp.getInstance().init(RuntimeEnvironment.getApplication());
    }

    /** The activity that the given one started last, created and resumed. */
    public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type)
    {
        // getNextStartedActivity takes the newest intent the activity started, and setup() creates
        // and resumes the activity built from it.
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup();
    }

    public static Place place(int id)
    {
        return CsMobileApp.getInstance().getPlaceRepository().getPlace(id);
    }

    public static Category category(int id)
    {
        return CsMobileApp.getInstance().getCategoryRepository().getCategory(id);
    }

    public static String text(View root, int id)
    {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id)
    {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The picker's list row that shows the name. */
    public static View row(Activity picker, String name)
    {
        ListView list = picker.findViewById(ViewResIds.LIST);
        // The shadow ListView creates its rows first, so that the text search below has row views
        // to look through.
        shadowOf(list).populateItems();
        return shadowOf(list).findItemContainingText(name);
    }

    public static void toggle(Activity picker, String name)
    {
        // The checkbox is clicked rather than the row. A row click is used elsewhere to open or
        // pick an entry.
        row(picker, name).findViewById(ViewResIds.SELECTION_CHECKBOX).performClick();
    }

    /** The last shown dialog of that type that is still showing. */
    public static <T extends Dialog> T latest(Class<T> type)
    {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks from the end of the shown list, so the newest matching dialog wins. Dismissed
        // dialogs are skipped, so a dialog closed earlier can never be picked up again.
        for (int i = shown.size() - 1; i >= 0; i--)
        {
            if (type.isInstance(shown.get(i)) && shown.get(i).isShowing())
            {
                return type.cast(shown.get(i));
            }
        }
        // Fails the test rather than returning null when no showing dialog of the type exists.
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    public static void click(AlertDialog dialog, int which)
    {
        dialog.getButton(which).performClick();
        // Runs what the button posted to the main looper, so the screen is up to date before the
        // caller asserts.
        ShadowLooper.idleMainLooper();
    }
}
