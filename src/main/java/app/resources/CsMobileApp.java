/*
 * Process-wide holder that builds and owns the app's shared services: the main database
 * connection, the place, category and campaign repositories, the settings, a license client and
 * three background workers. init must run once with a Context before any getter is used. It loads
 * static data from a separate database, then settings and campaigns from the main one, and only
 * then starts the worker threads. shutdown reverses this, stopping and joining each worker before
 * closing the main connection. Other helpers check Wi-Fi, swap the campaign listener, and end or
 * restart the process.
 */
package app.resources;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;

import app.auth.Auth;
import app.craigslist.ImageLoaderThread;
import app.craigslist.SearchScheduler;
import app.data.CategoryRepository;
import app.data.PlaceRepository;
import app.data.SearchCampaignRepository;
import app.license.LicenseClient;

import com.sytenor.csmobile.base.core.GlobalSettings;
import com.sytenor.csmobile.base.core.SearchCampaign;
import com.sytenor.csmobile.base.core.db.CsMobileDbHelper;
import com.sytenor.csmobile.base.core.db.StaticDataDbHelper;
import com.sytenor.csmobile.base.services.SessionService;
import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;

import app.db.DaoUtils;
import app.storage.CampaignStorage;
import events.CampaignListener;
import workers.AutoSearchRunner;

import java.sql.SQLException;

public class CsMobileApp
{
    public static String DOMAIN = "vendor.example";
    public static String BASE_URL = "https://www." + DOMAIN;
    public static String API_URL = BASE_URL + "/api/";
    public static String RESUME_URL = BASE_URL + "/resume.php";
    public static String BUY_URL = BASE_URL + "/?page=Buy";
    public static String HOW_IT_WORKS_URL = BASE_URL + "/?page=HowItWorks";
    public static String CRAIGSLIST_HELP_URL = "http://www.craigslist.org/about/help/search";

    /**
     * Created lazily by getInstance; the constructor is private, so this is the only instance.
     */
    private static CsMobileApp instance = null;
    private ConnectionSource connectionSource;
    private CampaignListener<SearchCampaign> campaignListener;
    private CategoryRepository categoryRepository;
	private GlobalSettings globalSettings;
    private LicenseClient searchCache;
    private SearchScheduler searchScheduler;
    private boolean initialized = false;
    private Context appContext = null;
    private boolean debuggable = false;
    private CsMobileDbHelper dbHelper = null;
    private PlaceRepository placeRepository;
    private SearchCampaignRepository campaignRepository;
    private ImageLoaderThread imageLoader;
    private AutoSearchRunner autoSearchRunner;

    /**
     * Returns the single instance, creating it on the first call; its fields stay null until init
     * runs.
     */
    public static CsMobileApp getInstance()
    {
        if (instance == null)
        {
            instance = new CsMobileApp();
        }

        return instance;
    }

    private CsMobileApp()
    {
    }

    /**
     * Reads places and categories from a separate static-data database with its own helper, and
     * closes both in the finally block, so only the main connection stays open afterwards. Any
     * failure, SQLException included, is rethrown unchecked and aborts init.
     */
    private void initDatabase()
    {
        OrmLiteSqliteOpenHelper helper = new StaticDataDbHelper(appContext, "data.cur", RawResIds.STATIC_DATA);

        try
        {
            ConnectionSource connectionSource = new AndroidConnectionSource(helper);

            try
            {
                placeRepository.load(connectionSource);
                categoryRepository.load(connectionSource);
            }
            finally
            {
                connectionSource.close();
                helper.close();
            }
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Takes the first GlobalSettings row from the main database, or an unsaved default object when
     * the table is empty. It then loads all campaigns through the same connection; getInstance()
     * here is this object, so both queries share one connection source.
     */
    private void loadSettings() throws SQLException
    {
		globalSettings = DaoUtils.queryFirst(CsMobileApp.getInstance().getConnectionSource(), GlobalSettings.class);

		if (globalSettings == null)
        {
            globalSettings = new GlobalSettings();
        }

        campaignRepository.load(connectionSource);

        if (debuggable)
        {
            createSampleData();
        }
    }

    // Debug builds get a few sample campaigns when none exist yet.
    private void createSampleData() throws SQLException
    {
        if (campaignRepository.getCampaigns().isEmpty())
        {
            for (int i = 0; i < 5; i++)
            {
                SearchCampaign c = new SearchCampaign();
                c.setName("campaign " + i);
                c.getSettings().setKeywords("ford");
                CampaignStorage.save(c);
            }

            // Reloading relies on the five saved campaigns coming back, so the nested
            // createSampleData call finds the list non-empty and stops.
            loadSettings();
        }
    }

    /**
     * Stops the workers in a fixed order: auto-search runner, then scheduler, then image loader,
     * joining each before the next is stopped. An interrupted join is only printed, and shutdown
     * goes on. The main connection is closed last, and a failure there is rethrown unchecked.
     * Calling this before init throws NullPointerException.
     */
    public void shutdown()
    {
        try
        {
            autoSearchRunner.stop();
            autoSearchRunner.join();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        searchScheduler.requestStop();

        try
        {
            searchScheduler.join();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        imageLoader.shutdown();

        try
        {
            imageLoader.join();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        try
        {
            connectionSource.close();
        }
        catch (Throwable e)
        {
            throw new RuntimeException(e);
        }
    }

    public CategoryRepository getCategoryRepository()
    {
        return categoryRepository;
    }

    @Override
    public Object clone()
    {
        // Always throws, so the singleton can't be copied through clone.
        throw new java.lang.InstantiationError("Can not instantiate a singleton object.");
    }

    public ConnectionSource getConnectionSource()
    {
        return connectionSource;
    }

    public synchronized LicenseClient getSearchCache()
    {
        return searchCache;
    }

    public ImageLoaderThread getImageLoader()
    {
        return imageLoader;
    }

    public CampaignListener<SearchCampaign> getCampaignListener()
    {
        return campaignListener;
    }

    public PlaceRepository getPlaceRepository()
    {
        return placeRepository;
    }

    public SearchCampaignRepository getCampaignRepository()
    {
        return campaignRepository;
    }

    public SearchScheduler getSearchScheduler()
    {
        return searchScheduler;
    }

    public GlobalSettings getGlobalSettings()
    {
        return globalSettings;
    }

    /**
     * Runs the whole setup once. The flag is set before any work, so later calls return at once,
     * even when the first call threw.
     */
    public void init(Context context)
    {
        if (initialized)
        {
            return;
        }

        initialized = true;
        appContext = context;

        // debuggable mirrors the application's debuggable flag and decides whether sample
        // campaigns are created in loadSettings.
        if ((appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        {
            debuggable = true;
        }

        dbHelper = new CsMobileDbHelper(appContext);
        connectionSource = new AndroidConnectionSource(dbHelper);

        // The repositories must exist before initDatabase and loadSettings fill them.
        placeRepository = new PlaceRepository();
        categoryRepository = new CategoryRepository();
        campaignRepository = new SearchCampaignRepository();
        searchScheduler = new SearchScheduler(4);
        imageLoader = new ImageLoaderThread();
        autoSearchRunner = new AutoSearchRunner();

        initDatabase();

        try
        {
            loadSettings();
        }
        catch (SQLException e)
        {
            throw new RuntimeException(e);
        }

        searchCache = new LicenseClient(API_URL);

        // The workers start only after static data, settings and campaigns have all loaded.
        searchScheduler.start();
        imageLoader.start();
        autoSearchRunner.start();
    }

    /**
     * Looks only at the Wi-Fi network. It returns false when no Wi-Fi info exists or Wi-Fi isn't
     * connected, whatever the state of other networks.
     */
    public synchronized boolean isNetworkConnected()
    {
        NetworkInfo networkInfo = ((ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return networkInfo != null && networkInfo.isConnected();
    }

    // Schedules the given activity to start shortly, then ends the current process.
    public void scheduleRestart(Activity sender, Class<?> activityClass)
    {
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code, so
        // repeated restarts leave a single alarm. The RTC alarm fires 100 ms from now.
        PendingIntent intent = PendingIntent.getActivity(
                sender,
                123456,
                new Intent(sender, activityClass),
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        ((AlarmManager) sender.getSystemService(Context.ALARM_SERVICE))
                .set(AlarmManager.RTC, System.currentTimeMillis() + 100L, intent);

        // The process ends only when exitIfDebug's condition holds; otherwise the alarm still
        // starts the activity while this process keeps running.
        CsMobileApp.getInstance().exitIfDebug(sender);
    }

    /**
     * Moves every campaign now in the repository from the old listener to the new one; campaigns
     * loaded later are not touched here. On the first call, the old listener is null.
     */
    public void setCampaignListener(CampaignListener<SearchCampaign> listener)
    {
        for (SearchCampaign c : getCampaignRepository().getCampaigns())
        {
            c.getAutoSearchUpdates().remove(campaignListener);
            c.getAutoSearchUpdates().add(listener);
        }

        campaignListener = listener;
    }

    /**
     * Does nothing unless Auth.supportsAuth() is true. Then it stops the session service and kills
     * this process. On non-tablets this runs as the callback passed to Auth.logout, and on tablets
     * it runs at once.
     */
    public void exitIfDebug(final Activity activity)
    {
        if (Auth.supportsAuth())
        {
            Runnable exitProgram = new Runnable()
            {
                @Override
                public void run()
                {
                    SessionService.stop(appContext);

                    Process.killProcess(Process.myPid());
                }
            };

            if (!Auth.isTablet(activity))
            {
                Auth.logout(activity, exitProgram);
            }
            else
            {
                exitProgram.run();
            }
        }
    }
}
