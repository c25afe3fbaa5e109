/*
 * Persists a search campaign and the rows hanging off it through ORMLite DAOs fetched from
 * DaoManager per call. save writes the campaign, then its settings, then each property tagged with
 * the settings id. It then deletes stored properties that are no longer present and writes only
 * listings with pending changes. delete removes the campaign, settings, property and listing rows,
 * keyed by the settings id and the campaign id. Both run inside inTransaction, so an exception
 * rolls back the partial work; the single-listing save is one plain write outside any transaction.
 */
package app.storage;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.sytenor.csmobile.base.core.Listing;
import com.sytenor.csmobile.base.core.SearchCampaign;
import com.sytenor.csmobile.base.core.SearchSettings;
import com.sytenor.csmobile.base.core.properties.PropertyBase;
import com.sytenor.csmobile.base.core.properties.PropertyGroup;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import app.resources.CsMobileApp;

/**
 * Writes campaigns with their settings, properties and listings to the app database, and deletes
 * them. Each call is one transaction; SQL errors are rethrown unchecked.
 */
public final class CampaignStorage
{
    /**
     * Only static members, so the class is never instantiated.
     */
    private CampaignStorage()
    {
    }

    /**
     * Writes the campaign row (with its deleted keys), its settings, its properties (rows of
     * properties no longer present are removed) and the listings with unsaved changes. A disposed
     * campaign is skipped.
     */
    public static void save(final SearchCampaign campaign)
    {
        // The app-wide connection source; every DAO in the transaction uses it, so all writes
        // share the one transaction.
        final ConnectionSource cs = CsMobileApp.getInstance().getConnectionSource();
        inTransaction(cs, new Callable<Void>()
        {
            @Override
            public Void call() throws Exception
            {
                // A removed campaign is not written back by a search still finishing.
                if (campaign.isDisposed())
                    return null;

                // Called before the campaign row is written, so the row reflects the campaign as
                // it is after this call.
                campaign.saveDeletedKeys();
                DaoManager.createDao(cs, SearchCampaign.class).createOrUpdate(campaign);

                SearchSettings settings = campaign.getSettings();
                DaoManager.createDao(cs, SearchSettings.class).createOrUpdate(settings);

                Dao<PropertyBase, String> propertyDao = DaoManager.createDao(cs, PropertyBase.class);
                // Collects the ids of every property written in this pass; the pruning step below
                // compares the stored rows against it.
                Set<String> kept = new HashSet<>();
                for (PropertyGroup group : settings.getProperties())
                {
                    for (PropertyBase property : group)
                    {
                        // Stamping the settings id here makes new properties match the
                        // searchSettingsId query below, so they are kept and not taken as stale.
                        property.setSearchSettingsId(settings.getId());
                        propertyDao.createOrUpdate(property);
                        kept.add(propertyDao.extractId(property));
                    }
                }

                List<String> stale = new ArrayList<>();
                // Example: stored ids {a, b, c} and current ids {a, c, d} give kept {a, c, d} and
                // stale [b], so only b is deleted.
                for (PropertyBase stored : propertyDao.queryBuilder().where().eq("searchSettingsId", new SelectArg(settings.getId())).query())
                {
                    String id = propertyDao.extractId(stored);
                    if (!kept.contains(id))
                        stale.add(id);
                }
                // The guard means no delete statement is issued when nothing is stale.
                if (!stale.isEmpty())
                    propertyDao.deleteIds(stale);

                Dao<Listing, String> listingDao = DaoManager.createDao(cs, Listing.class);
                for (Listing listing : campaign.getListings())
                {
                    // Unchanged listings are not rewritten, which keeps a save with many listings
                    // cheap.
                    if (listing.hasUnsavedChanges())
                    {
                        listingDao.createOrUpdate(listing);
                        // Called only after createOrUpdate returns, so a listing whose write
                        // throws keeps its uncommitted version.
                        listing.commitVersion();
                    }
                }
                return null;
            }
        });
    }

    /**
     * Deletes the campaign row, its settings, its properties and its listings (with their images).
     */
    public static void delete(final SearchCampaign campaign)
    {
        final ConnectionSource cs = CsMobileApp.getInstance().getConnectionSource();
        inTransaction(cs, new Callable<Void>()
        {
            @Override
            public Void call() throws Exception
            {
                // All four deletes run in the one transaction, so their order does not leave
                // partial data on failure.
                Dao<SearchCampaign, String> campaignDao = DaoManager.createDao(cs, SearchCampaign.class);
                campaignDao.deleteById(campaign.getId());
                Dao<SearchSettings, String> settingsDao = DaoManager.createDao(cs, SearchSettings.class);
                settingsDao.deleteById(campaign.getSettingsId());

                Dao<PropertyBase, String> propertyDao = DaoManager.createDao(cs, PropertyBase.class);
                DeleteBuilder<PropertyBase, String> properties = propertyDao.deleteBuilder();
                // Properties are matched by the campaign's settings id, the same column that save
                // stamps on them.
                properties.where().eq("searchSettingsId", new SelectArg(campaign.getSettingsId()));
                properties.delete();

                Dao<Listing, String> listingDao = DaoManager.createDao(cs, Listing.class);
                DeleteBuilder<Listing, String> listings = listingDao.deleteBuilder();
                // Listings are matched by campaign id, not through the settings.
                listings.where().eq("campaignId", new SelectArg(campaign.getId()));
                listings.delete();
                return null;
            }
        });
    }

    /**
     * Writes one listing; a deleted (hidden) listing is not written back.
     */
    public static void save(Listing listing)
    {
        if (listing.isHidden())
            return;

        // A single createOrUpdate with no transaction; the version is committed only after the
        // write succeeds.
        try
        {
            DaoManager.createDao(CsMobileApp.getInstance().getConnectionSource(), Listing.class).createOrUpdate(listing);
            listing.commitVersion();
        }
        catch (SQLException e)
        {
            throw new RuntimeException(e);
        }
    }

    private static void inTransaction(ConnectionSource cs, Callable<Void> work)
    {
        try
        {
            // callInTransaction commits when the work returns and rolls back when it throws; the
            // checked SQLException is rethrown unchecked.
            TransactionManager.callInTransaction(cs, work);
        }
        catch (SQLException e)
        {
            throw new RuntimeException(e);
        }
    }
}
