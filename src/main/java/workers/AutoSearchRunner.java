/*
 * A single daemon thread sleeps three seconds and then checks every campaign in the repository,
 * starting the ones that are due; start, stop and join control that thread. Failed starts are
 * recorded per campaign id so that a failing campaign is not retried on every pass.
 */
package workers;

import com.sytenor.csmobile.base.core.GlobalSettings;
import com.sytenor.csmobile.base.core.SearchCampaign;

import java.util.HashMap;
import java.util.Map;

import app.data.AppException;
import app.data.EventLog;
import app.resources.CsMobileApp;

/**
 * The auto-search runner: every few seconds it starts an automatic search of each campaign with
 * auto-search on, not searching, whose interval has passed since its last search (or since its
 * last failed start). When the "only on Wi-Fi" setting is on, searches start only on Wi-Fi.
 */
public class AutoSearchRunner implements Runnable
{
    private static final long POLL_MILLIS = 3000;

    private final Thread thread = new Thread(this, "AutoSearch");
    /**
     * Maps a campaign id to the time of its last failed start; it is used only from the runner
     * thread.
     */
    private final Map<String, Long> failedStarts = new HashMap<>();
    /**
     * It is volatile so that the loop sees a stop called from another thread.
     */
    private volatile boolean stopped = false;

    public void start()
    {
        // A daemon thread does not keep the JVM alive; start may be called only once, because a
        // Thread cannot be started twice.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Ends the loop; a pass already running finishes its current campaign first.
     */
    public void stop()
    {
        stopped = true;
        thread.interrupt();
    }

    public void join() throws InterruptedException
    {
        thread.join();
    }

    @Override
    public void run()
    {
        while (!stopped)
        {
            try
            {
                Thread.sleep(POLL_MILLIS);
            }
            catch (InterruptedException e)
            {
                // An interrupt only wakes the sleep; the loop then checks stopped again, and
                // without a stop it goes back to sleep.
                continue;
            }

            try
            {
                startDueSearches();
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
        }
    }

    private void startDueSearches()
    {
        CsMobileApp app = CsMobileApp.getInstance();
        GlobalSettings settings = app.getGlobalSettings();
        if (settings.isOnlyStartAutoSearchesOnWiFi() && !app.isNetworkConnected())
            return;

        long now = System.currentTimeMillis();
        for (SearchCampaign campaign : app.getCampaignRepository().getCampaigns())
        {
            if (stopped)
                return;
            if (!campaign.isAutoSearchEnabled() || campaign.isSearching())
                continue;

            // Example with a 60 s interval: a last search at t and a failed start at t+90 s give
            // last = t+90 s, so the campaign is skipped at t+120 s and started from t+150 s.
            long last = campaign.getLastTimeSearched().getTime();
            Long failed = failedStarts.get(campaign.getId());
            if (failed != null)
                last = Math.max(last, failed);
            if (now - last < campaign.getAutoSearchIntervalSeconds() * 1000)
                continue;

            try
            {
                campaign.startSearch(true);
                failedStarts.remove(campaign.getId());
            }
            catch (AppException e)
            {
                // A campaign that cannot start waits one interval before the next try.
                failedStarts.put(campaign.getId(), now);
                EventLog.getInstance().warning(e.getMessage());
            }
        }
    }
}
