/*
 * Raises events through the EventLog singleton and checks how the app shows them. With
 * MainActivity resumed, a warning or error opens a PopupWindow, found through the application's
 * shadow, and a click on it starts EventsActivity. With no activity, a warning raised on another
 * thread becomes a toast once the main looper runs. The events screen lists the newest event first
 * and redraws when one is added.
 */
package com.sytenor.csmobile.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.sytenor.csmobile.base.activities.events.EventsActivity;
import com.sytenor.csmobile.base.activities.main.MainActivity;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.data.ApplicationEvent;
import app.data.EventLog;
import app.resources.ViewResIds;

/**
 * Warning and error events: a popup over the resumed activity that opens the events screen, a
 * toast when none is resumed.
 */
@RunWith(RobolectricTestRunner.class)
public class CsMobileApplicationTest
{
    private ActivityController<MainActivity> home;
    private ActivityController<EventsActivity> events;

    @After
    public void tearDown() throws Exception
    {
        // EventsActivity is destroyed first; either controller is null when a test never built it.
        for (ActivityController<?> controller : new ActivityController<?>[] { events, home })
        {
            if (controller != null)
            {
                controller.pause().stop().destroy();
            }
        }
        TestSupport.resetApp();
    }

    @Test
    public void warningPopsUpAndOpensEventsScreen()
    {
        TestSupport.giveDeviceId();
        home = Robolectric.buildActivity(MainActivity.class).setup();
        // The popup shows at once; it is read without running the looper.
        EventLog.getInstance().warning("Search page could not be read");

        PopupWindow popup = latestPopup();
        assertTrue(popup.isShowing());
        assertTrue(TestSupport.visibleText(popup.getContentView()).contains("Search page could not be read"));
        // Clicking the popup closes it and starts the events screen from home.
        popup.getContentView().performClick();
        assertFalse(popup.isShowing());
        Intent next = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(EventsActivity.class.getName(), next.getComponent().getClassName());

        // Built from the started intent, as the system would build it.
        events = Robolectric.buildActivity(EventsActivity.class, next).setup();
        ListView list = events.get().findViewById(ViewResIds.events_list);
        List<String> row = row(list, 0);
        assertEquals("Search page could not be read", row.get(0));
        // The second text starts with the severity name and spacing, followed by the time.
        assertTrue(row.get(1), row.get(1).startsWith("WARNING  "));

        // A new event is drawn on top while the screen shows; only warnings and errors pop up.
        EventLog.getInstance().add(ApplicationEvent.Severity.INFO, "Campaign saved");
        // The list redraws once the posted change runs on the main looper.
        ShadowLooper.idleMainLooper();
        assertEquals("Campaign saved", row(list, 0).get(0));
        assertEquals("Search page could not be read", row(list, 1).get(0));
        // An INFO event shows no popup, so the latest is still the warning's.
        assertSame(popup, latestPopup());

        EventLog.getInstance().error("Desktop server refused");
        PopupWindow second = latestPopup();
        assertNotSame(popup, second);
        assertTrue(second.isShowing());
        // Ten seconds of looper time are enough for the error popup to close by itself.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertFalse(second.isShowing());
    }

    @Test
    public void warningWithoutResumedActivityIsToast() throws InterruptedException
    {
        // Raised on a worker thread, as the auto-search's warnings are.
        Thread worker = new Thread(() -> EventLog.getInstance().warning("Auto-search skipped"));
        worker.start();
        // join makes sure the warning was raised before the looper runs the toast it posted.
        worker.join();
        ShadowLooper.idleMainLooper();
        assertEquals("Auto-search skipped", ShadowToast.getTextOfLatestToast());
    }

    private static PopupWindow latestPopup()
    {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** The row as the list draws it: message, then severity and time. */
    private static List<String> row(ListView list, int position)
    {
        // A null convertView makes the adapter build a fresh row.
        return TestSupport.visibleText(list.getAdapter().getView(position, null, list));
    }
}
