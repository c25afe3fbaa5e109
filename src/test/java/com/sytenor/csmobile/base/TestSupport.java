/*
 * Helpers the Robolectric tests share. They drive the home screen to add and search campaigns, run
 * the main looper in timed steps while background work finishes, read the visible text of a view
 * tree, and undo the static state the app keeps between tests. await and settle are the only
 * waits; every other helper acts at once, so callers must wait after a click or a search. resetApp
 * writes private static fields by reflection, so it has to match those fields' names.
 */
package com.sytenor.csmobile.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.sytenor.csmobile.base.activities.main.MainActivity;
import com.sytenor.csmobile.base.core.SearchCampaign;
import com.sytenor.csmobile.base.services.SessionService;

import app.auth.Auth;
import app.data.EventLog;
import app.resources.CsMobileApp;
import app.resources.ViewResIds;

/**
 * Shared by the tests: the app's singletons outlive one Robolectric test, so each test ends by
 * shutting the app down; the next test's CsMobileApplication then loads it anew.
 */
public final class TestSupport
{
    private TestSupport()
    {
    }

    /** A device has an ANDROID_ID; Robolectric's default is none. */
    public static void giveDeviceId()
    {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    /** Shuts the workers and database down and forgets the singletons, as a process end would. */
    public static void resetApp() throws Exception
    {
        // The session service is stopped and the app shut down first, while getInstance still
        // returns the live app.
        SessionService.stop(RuntimeEnvironment.getApplication());
        CsMobileApp.getInstance().shutdown();
        // With these instances gone, the next test's application builds new ones.
        setStatic(EventLog.class, "instance", null);
        setStatic(CsMobileApp.class, "instance", null);
        // The Auth flags go back to false, so the next test starts logged out with no login in
        // progress.
        setStatic(Auth.class, "session", null);
        setStatic(Auth.class, "loggedIn", false);
        setStatic(Auth.class, "inProgress", false);
        setStatic(Auth.class, "whitelisted", false);
    }

    /** Runs the main looper until the background tasks it waits for have posted their results. */
    public static void settle(long millis) throws InterruptedException
    {
        // settle(0) skips the loop and idles once; settle(50) idles about three times, 20 ms
        // apart, plus the final pass.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end)
        {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // One last pass, so work posted during the final sleep also runs.
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until done holds, for at most five seconds. */
    public static void await(BooleanSupplier done) throws InterruptedException
    {
        // 100 tries of about 50 ms each give the five seconds, and the condition is checked before
        // each try.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
        {
            settle(50);
        }
        // Checked once more after the last try, so a condition met during that try still passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    /** A campaign added on the home screen searching "by owner" cars in the places given, or nothing when keywords is null. */
    public static SearchCampaign addCampaign(MainActivity home, String keywords, int... places)
    {
        // The add button appends a new campaign, so the last one in the repository is taken as the
        // one just added.
        home.findViewById(ViewResIds.add_campaign_button).performClick();
        List<SearchCampaign> campaigns = CsMobileApp.getInstance().getCampaignRepository().getCampaigns();
        SearchCampaign campaign = campaigns.get(campaigns.size() - 1);
        if (keywords != null)
        {
            campaign.getSettings().setKeywords(keywords);
            // Places are looked up by id in the place repository; with no ids only the category is
            // added.
            for (int place : places)
            {
                campaign.getSettings().addPlace(CsMobileApp.getInstance().getPlaceRepository().getPlace(place));
            }
            // The same category id is added to every campaign that has keywords.
            campaign.getSettings().addCategory(CsMobileApp.getInstance().getCategoryRepository().getCategory(102));
        }
        return campaign;
    }

    /** The address of a loopback port where nothing listens. */
    public static String closedLoopbackUrl() throws IOException
    {
        // Port 0 takes a free port, and the socket closes when the block ends, leaving nothing
        // listening on that port.
        try (ServerSocket socket = new ServerSocket(0))
        {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    /** A campaign added on the home screen and searched: two "by owner" Civics, east bay and San Francisco. */
    public static SearchCampaign searchCivics(MainActivity home) throws Exception
    {
        SearchCampaign campaign = addCampaign(home, "Civic", 12, 13);
        campaign.setName("Civics");
        // Searches through the campaign itself, without any screen.
        campaign.startSearch(false);
        // Waits up to five seconds for the search to end.
        await(() -> !campaign.isSearching());
        assertEquals(2, campaign.getListingCount());
        return campaign;
    }

    /** The texts of the shown views below root, in layout order. */
    public static List<String> visibleText(View root)
    {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    public static List<String> visibleText(Dialog dialog)
    {
        return visibleText(dialog.getWindow().getDecorView());
    }

    private static void collect(View view, List<String> texts)
    {
        // A view that is invisible or gone hides its whole subtree, so its children are not
        // visited.
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        // Empty texts are skipped; a view's own text comes before its children's, depth first.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception
    {
        // getDeclaredField sees only the fields declared by that class, private ones included; a
        // renamed field throws NoSuchFieldException.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // The null target is allowed for static fields, and a Boolean value is unboxed for a
        // boolean field.
        field.set(null, value);
    }
}
