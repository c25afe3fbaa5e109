/*
 * Holds one saved search: its settings, the listings found so far, lookups of those listings by
 * URL and by title, and a set of deleted URLs that is stored as one encoded blob. startSearch
 * checks the settings and records when the search started. It then hashes a clone of the settings
 * and, on a new thread, hands the requests built from that clone to the app's search scheduler.
 * Results come back through processListings, which filters them, merges them and fires events.
 * Most methods lock the instance, while processListings and deleteListings lock per item so that
 * saving and events run outside the lock.
 */
package com.sytenor.csmobile.base.core;

import android.util.Log;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.table.DatabaseTable;

import events.CampaignEvent;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import app.resources.CsMobileApp;

import app.data.AppException;
import app.data.EventLog;
import app.data.ListingSorter;

import app.craigslist.CraigslistSearchBuilder;
import app.craigslist.SearchTask;
import app.craigslist.Tally;

import app.db.DaoUtils;
import app.storage.CampaignStorage;
import codec.TextCodec;

@DatabaseTable(tableName = "campaigns")
public class SearchCampaign {
    /**
     * Primary key, a random UUID from resetId; equals and hashCode compare only this value.
     */
    @DatabaseField(id = true, columnName = "_id") private String id;
    @DatabaseField(columnName = "settingsId") private String settingsId;
    private List<Listing> listings;
    /**
     * Maps URL to listing; setListings, processListings and deleteListings keep it in step with
     * listings.
     */
    private HashMap<String, Listing> listingsByKey;
    /**
     * Maps title to listing; when two listings share a title, the one put later replaces the
     * earlier one.
     */
    private HashMap<String, Listing> listingsByTitle;
    @DatabaseField(columnName = "lastTimeSearched") private Date lastTimeSearched;
    private ListingSorter listingModel;
    /**
     * Fired when a search starts or stops, and on each whole-percent rise in progress.
     */
    private CampaignEvent<SearchCampaign> listingUpdates = new CampaignEvent<SearchCampaign>(this);
    private CampaignEvent<SearchCampaign> searchStateUpdates = new CampaignEvent<SearchCampaign>(this);
    private CampaignEvent<SearchCampaign> autoSearchUpdates = new CampaignEvent<SearchCampaign>(this);
    @DatabaseField(columnName = "name") private String name;
    private SearchSettings settings;
    private double progress;
    private boolean searching;
    /**
     * A new UUID for each startSearch call, returned by getSearchId.
     */
    private String currentSearchId;
    @DatabaseField(columnName = "isAutoSearchEnabled") private boolean isAutoSearchEnabled;
    @DatabaseField(columnName = "autoSearchIntervalSeconds") private long autoSearchIntervalSeconds;
    /**
     * Stored form of the deleted URLs, joined with CRLF and encoded; null when there are none;
     * only saveDeletedKeys writes it.
     */
    @DatabaseField(columnName = "deletedListingsRaw",  dataType = DataType.BYTE_ARRAY) private byte[] deletedListingsRaw;
    /**
     * Decoded cache of deletedListingsRaw; it stays null until the first loadDeletedKeys call.
     */
    private HashMap<String, Boolean> deletedListingKeys;
    /**
     * Whether the current or last search was started as an auto search; processListings reads it
     * to tag and count results.
     */
    private boolean autoSearch;
    @DatabaseField(columnName = "settingsHash") private String settingsHash;
    /**
     * Volatile because isDisposed reads it without taking the lock.
     */
    private volatile boolean disposed;

    public SearchCampaign() {
        // For serialization from ORM-lite
        resetId();
        name = "";
        deletedListingsRaw = null;

        setSettings(new SearchSettings());
        isAutoSearchEnabled = false;
        // Default interval is 15 minutes, stored as 900 seconds.
        autoSearchIntervalSeconds = TimeUnit.MINUTES.toSeconds(15);
        searching = false;
        currentSearchId = null;
        progress = 0;
        // The epoch means the campaign has never been searched.
        lastTimeSearched = new Date(0);
        autoSearch = false;
        listingModel = null;
        // setListings runs before the two maps exist; it skips clearing them while they are null,
        // and the list is empty, so nothing is put into a null map; the maps are created just
        // below.
        setListings(new ArrayList<Listing>());
        listingsByKey = new HashMap<String, Listing>();
        listingsByTitle = new HashMap<String, Listing>();
        deletedListingKeys = null;
        settingsHash = null;
    }

    /**
     * Inclusive check of the listing date against a window from midnight of the first day to
     * midnight after the last day; a value above 1 counts days back including today, and 0 or less
     * uses the from and until dates.
     */
    private synchronized boolean isInDateRange(Listing listing) {
        // Return true if there is no date info
        Date d = listing.getDate();
        if (d == null)
            return true;

        // Only 1 day means just fetch all new items, regardless of age
        int rangeDays = settings.getDateRangeDays();
        if (rangeDays == 1)
            return true;

        // Create calendar objects and set times to 0
        Calendar dayFrom = Calendar.getInstance();
        // Lower bound defaults to the epoch, so with no from date set, every past date passes.
        dayFrom.setTimeInMillis(0);
        Calendar dayTo = Calendar.getInstance();
        if (rangeDays > 0) {
            // Check days
            dayFrom = Calendar.getInstance();
            // Goes back rangeDays minus 1 days, so 3 covers today and the two days before it.
            dayFrom.add(Calendar.DATE, -(rangeDays - 1));
        } else {
            // Check by set dates
            if (settings.getDateRangeDateFrom() != null)
                dayFrom.setTime(settings.getDateRangeDateFrom());

            if (settings.getDateRangeDateUntil() != null)
                dayTo.setTime(settings.getDateRangeDateUntil());
        }

        dayFrom.set(Calendar.HOUR_OF_DAY, 0);
        dayFrom.set(Calendar.MINUTE, 0);
        dayFrom.set(Calendar.SECOND, 0);
        dayFrom.set(Calendar.MILLISECOND, 0);
        // Moves the upper bound to midnight after the until day, so the whole until day counts; an
        // until of the 10th at 09:00 becomes the 11th at 00:00.
        dayTo.add(Calendar.DATE, 1);
        dayTo.set(Calendar.HOUR_OF_DAY, 0);
        dayTo.set(Calendar.MINUTE, 0);
        dayTo.set(Calendar.SECOND, 0);
        dayTo.set(Calendar.MILLISECOND, 0);

        // Date of the listing
        Calendar dayListing = Calendar.getInstance();
        dayListing.setTime(listing.getDate());

        return (dayListing.after(dayFrom) || dayListing.equals(dayFrom)) &&
                (dayListing.before(dayTo) || dayListing.equals(dayTo));
    }

    private synchronized void deactivateListings() {
        for (Listing l : listings)
            l.setNew(false);
    }

    /**
     * Callers hold the instance lock. If decoding throws IOException, the trace is printed and the
     * map stays empty, so no URL counts as deleted.
     */
    private HashMap<String, Boolean> loadDeletedKeys() {
        if (deletedListingKeys == null) {
            deletedListingKeys = new HashMap<>();
            if (deletedListingsRaw != null) {
                try {
                    String joinedKeys = TextCodec.decode(deletedListingsRaw);
                    // Matches the separator saveDeletedKeys writes; split drops the trailing empty
                    // string left by the final separator.
                    String[] keys = joinedKeys.split("\r\n");
                    for (String key : keys)
                        deletedListingKeys.put(key, true);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return deletedListingKeys;
    }

    /**
     * True as soon as one listing is new and not yet visited.
     */
    public synchronized boolean hasPendingListings() {
        for (Listing l : listings) {
            if (l.isNew() && !l.isVisited())
                return true;
        }
        return false;
    }

    public synchronized boolean isAutoSearchEnabled() { return isAutoSearchEnabled; }

    public synchronized boolean isSearching() {
        return searching;
    }

    public synchronized void notifyStateChanged(boolean moveToTop) {
        searchStateUpdates.fire(moveToTop);
    }

    /**
     * Does not touch the scheduler; stopSearch cancels the queued tasks and then calls this.
     * Repeated calls fire the event only once.
     */
    public synchronized void stopSearching() {
        // Ends the current search
        if (searching) {
            searching = false;
            listingUpdates.fire();
        }
    }

    /**
     * Ignored while not searching. Example: from 0.124 (12%) to 0.126 (13%) fires the event; from
     * 0.121 to 0.124 stays at 12% and does not.
     */
    public synchronized void setProgress(double value) {
        if (searching) {
            long oldPercent = Math.round(progress * 100);
            long newPercent = Math.round(value * 100);
            progress = value;

            // Notify only when the whole percent value has increased
            if (newPercent > oldPercent)
                listingUpdates.fire();
        }
    }

    /**
     * Merges one batch of results into this campaign. The lock is taken per item, not for the
     * whole batch. The tally counts items added, out of range and already present in added,
     * outOfRange and duplicates. Deleted URLs are skipped without being counted. Saving and events
     * happen outside the lock.
     */
    public Tally processListings(List<Listing> items, SearchTask task) {
        Log.d("SearchCampaign", "processListings: listings.size() == " + items.size());
        Tally tally = new Tally();
        boolean sortableChanged = false;
        for (Listing listing : items) {
            synchronized (SearchCampaign.this) {
                // Don't add deleted listings
                if (loadDeletedKeys().containsKey(listing.getUrl())) {
                    Log.d("SearchCampaign", "processListings: ignoring listing - deleted");
                    continue;
                }

                // Check date range
                if (!isInDateRange(listing)) {
                    tally.outOfRange++;
                    Log.d("SearchCampaign", "processListings: ignoring listing - not in date range");
                    continue;
                }

                // Link existing listings with search result
                Listing existing = listingsByKey.get(listing.getUrl());
                // In a manual search, a result whose URL is already held clears that listing's new
                // flag, and that change alone triggers the save below; auto searches leave the
                // flags as they are.
                if (existing != null && !autoSearch) {
                    if (existing.isNew()) {
                        existing.setNew(false);
                        sortableChanged = true;
                    }
                }

                // Reject duplicate listing titles if that setting is enabled
                if (existing == null && settings.isSkipIdenticalTitles()) {
                    existing = listingsByTitle.get(listing.getTitle());
                }

                if (existing != null) {
                    tally.duplicates++;
                    Log.d("SearchCampaign", "processListings: ignoring listing - already exists");
                    continue;
                }

                Log.d("SearchCampaign", "processListings: adding listing");
                listing.setCampaignId(id);
                listing.setFromAutoSearch(autoSearch);
                listing.setNew(true);
                listings.add(listing);
                listingsByKey.put(listing.getUrl(), listing);
                listingsByTitle.put(listing.getTitle(), listing);
                tally.added++;
                Log.d("SearchCampaign", "processListings: listing added");
            }
        }

        // Saving and the state event happen only when this batch changed something.
        if (tally.added > 0 || sortableChanged) {
            CampaignStorage.save(this);
            notifyStateChanged(true);
        }

        // The auto-search event fires only for auto searches that added at least one listing.
        if (tally.added > 0 && autoSearch)
            autoSearchUpdates.fire();

        return tally;
    }

    /**
     * Only refreshes a sorter that getListingModel has already created.
     */
    public synchronized void updateListingModel() {
        if (listingModel != null)
            listingModel.setListings(listings);
    }

    public synchronized void resetId() {
        this.id = UUID.randomUUID().toString();
    }

    public synchronized void setAutoSearchEnabled(boolean value) {
        isAutoSearchEnabled = value;
    }

    public synchronized void setAutoSearchIntervalSeconds(long autoSearchIntervalSeconds) {
        this.autoSearchIntervalSeconds = autoSearchIntervalSeconds;
    }

    /**
     * The given list itself becomes the campaign's list and is changed later by processListings
     * and deleteListings; both lookups are rebuilt from it.
     */
    public synchronized void setListings(List<Listing> listings) {
        this.listings = listings;
        if (this.listingsByKey != null)
            this.listingsByKey.clear();

        if (this.listingsByTitle != null)
            this.listingsByTitle.clear();

        for (Listing listing : this.listings) {
            this.listingsByKey.put(listing.getUrl(), listing);
            this.listingsByTitle.put(listing.getTitle(), listing);
        }

        notifyStateChanged(true);
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Links both ways, and keeps settingsId for the stored column.
     */
    public void setSettings(SearchSettings settings) {
        this.settingsId = settings.getId();
        this.settings = settings;
        settings.setCampaign(this);
    }

    /**
     * Returns quietly if a search is already running.
     */
    public synchronized void startSearch(final boolean autoSearch) throws AppException {
        if (searching)
            return;

        if (settings.isMissingTargets())
            throw new AppException("You have to choose at least one location and category to do a search.");

        searching = true;
        currentSearchId = UUID.randomUUID().toString();
        progress = 0;

        // Search from the beginning when nothing was found or deleted yet, else since the last search
        final Date since = getDeletedCount() == 0 && listings.size() == 0 ? new Date(0) : new Date(getLastTimeSearched().getTime());
        // Overwritten only after since has been computed, because since needs the previous value.
        lastTimeSearched = new Date();
        this.autoSearch = autoSearch;
        listingUpdates.fire();

        // Build search request object and pass to helper service
        final SearchSettings copy = settings.clone();
        final boolean changed;
        try {
            String oldHash = settingsHash;
            // On the first search settingsHash is null, so equals fails and changed is true.
            changed = !copy.computeHash().equals(oldHash);
            settingsHash = copy.computeHash();
        } catch (Exception e) {
            throw new AppException("Error when building settings hash. " + e.getMessage());
        }

        final SearchCampaign campaign = this;
        // Building the requests runs on its own thread, so the caller is not blocked.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Deactivate all listings before a manual search
                    if (!autoSearch)
                        deactivateListings();

                    List<SearchTask> tasks = CraigslistSearchBuilder.createSearchRequests(copy, changed, since);
                    // With no tasks built, searching is cleared at once and listeners are told.
                    if (tasks.isEmpty()) {
                        // Nothing to search
                        searching = false;
                        listingUpdates.fire();
                    }

                    CsMobileApp.getInstance().getSearchScheduler().enqueue(campaign, tasks);
                } catch (AppException e) {
                    searching = false;
                    listingUpdates.fire();
                    EventLog.getInstance().warning(e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Ends a running search: its queued tasks are dropped and the campaign stops searching.
     */
    public void stopSearch() {
        CsMobileApp.getInstance().getSearchScheduler().cancelCampaign(this);
        stopSearching();
    }

    /**
     * Same effect as stopSearch.
     */
    public void cancelSearch() {
        stopSearch();
    }

    /**
     * Called when the campaign is removed: its search stops and it is no longer saved.
     */
    public void dispose() {
        disposed = true;
        stopSearch();
    }

    public boolean isDisposed() {
        return disposed;
    }

    public synchronized void refresh() {
        CsMobileApp.getInstance().getSearchScheduler().refresh(this);
    }

    /**
     * Clears only the in-memory set; the stored blob keeps its value until saveDeletedKeys runs.
     */
    public synchronized void clearDeletedKeys() {
        loadDeletedKeys().clear();
    }

    /**
     * Each key is followed by CRLF, so keys a and b give "a\r\nb\r\n"; an empty set stores null.
     */
    public synchronized void saveDeletedKeys() {
        StringBuilder sb = new StringBuilder();
        for (String key : loadDeletedKeys().keySet())
            sb.append(key + "\r\n");

        try {
            deletedListingsRaw = sb.length() > 0 ? TextCodec.encode(sb.toString()) : null;
        } catch(IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized boolean equals(Object other) {
        // Equality depends only on the campaign id.
        return id.equals(((SearchCampaign)other).getId());
    }

    /**
     * Wraps the single listing in a list so the same delete path runs.
     */
    public synchronized void deleteListing(Listing listing) {
        List<Listing> l = new ArrayList<>();
        l.add(listing);
        deleteListings(l);
    }

    /**
     * Each listing is hidden, removed from the list and both lookups, and its URL is added to the
     * deleted set so later searches skip it. The rows are then deleted and the campaign is saved
     * in one transaction, and an SQLException is rethrown unchecked.
     */
    public void deleteListings(final List<Listing> listings) {
        for (final Listing listing : listings) {
            synchronized (SearchCampaign.this) {
                // Mark listing as hidden
                listing.setHidden(true);
                this.listings.remove(listing);
                listingsByKey.remove(listing.getUrl());
                listingsByTitle.remove(listing.getTitle());
                loadDeletedKeys().put(listing.getUrl(), true);
           }
        }

        // Delete from local repository
        try {
            final SearchCampaign campaign = this;
            TransactionManager.callInTransaction(CsMobileApp.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override public Void call() throws Exception {
                    // Iterates the parameter, which holds the listings deleted in this call, not
                    // the campaign's list.
                    for (Listing l : listings)
                        DaoUtils.delete(CsMobileApp.getInstance().getConnectionSource(), l);

                    // Save the campaign
                    CampaignStorage.save(campaign);
                    return null;
                }
            });
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        notifyStateChanged(true);
    }

    public synchronized long getAutoSearchIntervalSeconds() {
        return autoSearchIntervalSeconds;
    }

    @Override
    public synchronized int hashCode() {
        return id.hashCode();
    }

    public synchronized int getDeletedCount() { return loadDeletedKeys().keySet().size(); }

    public synchronized String getId() { return id; }

    public synchronized String getSearchId() {
        return currentSearchId;
    }

    public synchronized Date getLastTimeSearched() {
        return lastTimeSearched != null ? lastTimeSearched : new Date(0);
    }

    public synchronized Listing getListingByKey(String key) {
        return listingsByKey.get(key);
    }

    /**
     * Returns a copy, so callers can iterate without holding the lock.
     */
    public synchronized List<Listing> getListings() {
        return new ArrayList<>(listings);
    }

    /**
     * Looks the id up among all listings of the campaign, whatever the listing model filters.
     */
    public synchronized Listing getListingById(String listingId) {
        for (Listing listing : listings) {
            if (listing.getId().equals(listingId))
                return listing;
        }
        return null;
    }

    public synchronized int getListingCount() {
        return listings.size();
    }

    /**
     * Created on first use and filled with the current listings.
     */
    public synchronized ListingSorter getListingModel() {
        if (listingModel == null) {
            listingModel = new ListingSorter();
            listingModel.setListings(listings);
        }
        return listingModel;
    }

    public String getName() { return name; }

    /**
     * Shows a placeholder when the name is empty.
     */
    public String getDisplayName() { return name.isEmpty() ? "- no name -" : name; }

    /**
     * Counts new, unvisited listings, chosen by origin. With includeAuto true and includeManual
     * false, only pending listings from auto searches count.
     */
    public synchronized int countMatching(boolean includeAuto, boolean includeManual) {
        int n = 0;
        for(Listing l : listings)
            if (l.isNew() && !l.isVisited() && (l.isFromAutoSearch() ? includeAuto : includeManual))
                n++;

        return n;
    }

    public synchronized CampaignEvent<SearchCampaign> getSearchStateUpdates() {
        return searchStateUpdates;
    }

    public synchronized CampaignEvent<SearchCampaign> getAutoSearchUpdates() {
        return autoSearchUpdates;
    }

    public synchronized CampaignEvent<SearchCampaign> getListingUpdates() {
        return listingUpdates;
    }

    public synchronized long getProgressPercent() {
        // 0.456 gives 46.
        return Math.round(progress * 100);
    }

    public SearchSettings getSettings() {
        return settings;
    }

    public String getSettingsId() {
        return settingsId;
    }
}
