/*
 * Runs the auto-search path end to end against a DesktopServer on a free loopback port, whose URL
 * is saved as the desktop server. The test adds three campaigns and keeps Wi-Fi off for one poll
 * to show that nothing is auto-searched. It then turns Wi-Fi on and waits for notification 3,
 * checking its text, its sound, the listing's auto-search flag and the server's request log. It
 * ends by checking that resuming an activity and stopping the session remove the notifications and
 * the listener. setUp and tearDown restart and stop the session, and tearDown also destroys the
 * home activity if one was built.
 */
package workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.sytenor.csmobile.base.TestSupport;
import com.sytenor.csmobile.base.activities.main.MainActivity;
import com.sytenor.csmobile.base.core.SearchCampaign;
import com.sytenor.csmobile.base.services.SessionService;

import desktopserver.DesktopServer;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.AppSounds;
import app.data.ApplicationEvent;
import app.data.EventLog;
import app.resources.CsMobileApp;

/**
 * Auto-search as the app runs it: campaigns added on the home screen, AutoSearchRunner's poll (every 3 s)
 * searches those due against the desktop-server stand-in, and the session's listener posts the
 * new-results notification until an activity resumes or the session stops.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoSearchRunnerTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private DesktopServer server;
    /**
     * Null until a test builds it; tearDown destroys it only when it is set.
     */
    private ActivityController<MainActivity> home;

    @Before
    public void setUp() throws Exception
    {
        // The session flag is static and outlives a test: start this app's session afresh.
        SessionService.stop(app);
        SessionService.start(app);
        // Port 0 makes the server pick a free port, and start returns the same instance.
        server = new DesktopServer(0).start();
        CsMobileApp.getInstance().getGlobalSettings().setDesktopServerUrl(server.getUrl());
    }

    @After
    public void tearDown() throws Exception
    {
        if (home != null)
        {
            home.pause().stop().destroy();
        }
        SessionService.stop(app);
        TestSupport.resetApp();
        // The server stops after the session and the app are reset.
        server.stop();
    }

    @Test
    public void searchesDueCampaignsOnWifiAndNotifiesOnlyAutoResults() throws Exception
    {
        // With Wi-Fi required and Wi-Fi off, due campaigns must wait.
        CsMobileApp.getInstance().getGlobalSettings().setOnlyStartAutoSearchesOnWiFi(true);
        setWifi(false);
        TestSupport.giveDeviceId();
        home = Robolectric.buildActivity(MainActivity.class).setup();

        // Searched by hand just now: with an hour's interval it is not due.
        SearchCampaign manual = TestSupport.addCampaign(home.get(), "Accord", 11);
        // The search runs before the auto-search flags are set. The one listing it yields is
        // therefore not an auto-search result and posts no notification.
        manual.startSearch(false);
        manual.setAutoSearchIntervalSeconds(3600);
        manual.setAutoSearchEnabled(true);
        SearchCampaign auto = TestSupport.addCampaign(home.get(), "Corolla", 11);
        // A 1 s interval makes it due on the first poll once Wi-Fi is on.
        auto.setAutoSearchIntervalSeconds(1);
        auto.setAutoSearchEnabled(true);
        // It is due as well, but its search ends in the warning checked below and never reaches
        // the server.
        SearchCampaign noTargets = TestSupport.addCampaign(home.get(), null);
        noTargets.setAutoSearchIntervalSeconds(1);
        noTargets.setAutoSearchEnabled(true);

        // Longer than one poll: no Wi-Fi, no auto-search; the manual search notifies nothing.
        TestSupport.settle(3500);
        assertEquals(1, manual.getListingCount());
        assertEquals(0, auto.getListingCount());
        assertEquals(0, requests("Corolla"));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Id 3 is the new-results notification.
        assertNull(shadowOf(notifications).getNotification(3));

        setWifi(true);
        // Waits up to 40 × 250 ms = 10 s, and leaves as soon as the notification exists.
        for (int i = 0; i < 40 && shadowOf(notifications).getNotification(3) == null; i++)
        {
            TestSupport.settle(250);
        }

        Notification result = shadowOf(notifications).getNotification(3);
        assertNotNull(result);
        // Counts the auto-search's listing only, with the bundled sound (no sound chosen).
        assertEquals("Auto-Refresh: 1 new listing !", result.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/" + AppSounds.notificationSound), result.sound);
        assertEquals(1, auto.getListingCount());
        // Only listings that came from an auto-search count towards the notification's number.
        assertTrue(auto.getListings().get(0).isFromAutoSearch());
        // Accord is still asked for only once, by the search above, since its hour has not passed.
        assertEquals(1, requests("Accord"));

        // get(0) is taken as the newest event, the one the campaign without targets logged.
        ApplicationEvent latest = EventLog.getInstance().getEvents().get(0);
        assertEquals(ApplicationEvent.Severity.WARNING, latest.getSeverity());
        assertEquals("You have to choose at least one location and category to do a search.", latest.getMessage());

        // Coming back to the front clears it; stop clears both and detaches the listener.
        home.pause().resume();
        // Resuming an activity removes the new-results notification.
        assertNull(shadowOf(notifications).getNotification(3));
        // The ongoing session notification stays.
        assertNotNull(shadowOf(notifications).getNotification(2));
        SessionService.stop(app);
        // After stop, no notification of either id is left.
        assertEquals(0, shadowOf(notifications).size());
        assertNull(CsMobileApp.getInstance().getCampaignListener());
        // Firing after the listener is detached must not throw; no assertion follows, so only an
        // exception fails here.
        auto.getAutoSearchUpdates().fire();
    }

    private int requests(String keyword)
    {
        int n = 0;
        for (String url : server.getRequestedUrls())
        {
            // Matches by substring, so the keyword also counts URLs whose query merely starts with
            // it.
            n += url.contains("query=" + keyword) ? 1 : 0;
        }
        return n;
    }

    private void setWifi(boolean connected)
    {
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        NetworkInfo.DetailedState detail = connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        // Stores the NetworkInfo that the shadow ConnectivityManager returns for TYPE_WIFI, with
        // subtype 0, marked available, in the chosen state.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(detail, ConnectivityManager.TYPE_WIFI, 0, true, state));
    }
}
