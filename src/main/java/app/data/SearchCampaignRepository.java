/*
 * Keeps the app's search campaigns in memory and in step with storage. load reads every campaign
 * with its settings, property list and listings; createCampaign and duplicate save through
 * CampaignStorage before adding to the list; remove drops, disposes and deletes. The other members
 * are synchronized on the instance and hand out copies or single entries. load appends to the list
 * and takes no lock.
 */
package app.data;

import com.sytenor.csmobile.base.core.Listing;
import com.sytenor.csmobile.base.core.SearchCampaign;
import com.sytenor.csmobile.base.core.SearchSettings;
import com.sytenor.csmobile.base.core.properties.PropertyBase;
import com.sytenor.csmobile.base.core.properties.PropertyGroupList;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import app.db.DaoUtils;
import app.resources.CsMobileApp;
import app.storage.CampaignStorage;

public class SearchCampaignRepository {

    private List<SearchCampaign> campaigns = new ArrayList<>();

    public synchronized void remove(SearchCampaign searchCampaign) {
        // A campaign that is not in the list is still disposed and deleted from storage.
        campaigns.remove(searchCampaign);
        searchCampaign.dispose();
        CampaignStorage.delete(searchCampaign);
    }

    public synchronized void duplicate(SearchCampaign campaign, String name, boolean includeListings) throws SQLException {
        Dao dao = DaoManager.createDao(CsMobileApp.getInstance().getConnectionSource(), SearchCampaign.class);

        // The copy is built from the stored row, not from the campaign object passed in.
        SearchCampaign copy = (SearchCampaign) dao.queryForId(campaign.getId());
        // Ids are reset here, before the loops below read copy.getId() and settings.getId(), so
        // properties and listings take the reset ids.
        copy.resetId();
        copy.setName(name);

        SearchSettings settings = DaoUtils.queryForId(CsMobileApp.getInstance().getConnectionSource(), SearchSettings.class, campaign.getSettingsId());
        settings.resetId();

        List<?> propertiesRaw = DaoUtils.queryForEq(CsMobileApp.getInstance().getConnectionSource(), PropertyBase.class, "searchSettingsId", campaign.getSettingsId());
        PropertyGroupList properties = new PropertyGroupList();

        for (Object propertyRaw : propertiesRaw) {
            PropertyBase property = (PropertyBase) propertyRaw;
            // Each property gets a fresh id and the copied settings' id before it is copied into
            // the new group list.
            property.generateId();
            property.setSearchSettingsId(settings.getId());
            properties.addProperty(property.copy());
        }

        settings.setProperties(properties);
        settings.setCampaign(copy);

        copy.setSettings(settings);

        if (includeListings) {
            // Listings are looked up by the original campaign's id and then re-keyed to the copy.
            List<?> listingsRaw = DaoUtils.queryForEq(CsMobileApp.getInstance().getConnectionSource(), Listing.class, "campaignId", campaign.getId());

            for (Object listingRaw : listingsRaw) {
                Listing listing = (Listing) listingRaw;
                listing.assignNewId();
                listing.setCampaignId(copy.getId());
                listing.markModified();
            }

            // The loaded list itself, with its updated listings, becomes the copy's list.
            copy.setListings((List)listingsRaw);
        }
        else {
            copy.setListings(new ArrayList<>());
            copy.clearDeletedKeys();
        }

        // The copy is saved before it joins the in-memory list, so if save throws, the list is
        // unchanged.
        CampaignStorage.save(copy);

        campaigns.add(copy);
    }

    public synchronized List<SearchCampaign> getCampaigns() {
        return new ArrayList<>(campaigns);
    }

    public synchronized SearchCampaign findById(String campaignId) {
        // Uses a linear search through indexOf and returns null when no campaign has that id.
        int index = indexOf(campaignId);
        if (index >= 0) {
            return campaigns.get(index);
        }
        return null;
    }

    public synchronized SearchCampaign getCampaign(int index) {
        // There is no bounds check here; a bad index throws from the list.
        return campaigns.get(index);
    }

    public synchronized int indexOf(String campaignId) {
        // Returns the index of the first campaign whose id equals campaignId, or -1.
        for (int i = 0; i < campaigns.size(); i++) {
            if (campaigns.get(i).getId().equals(campaignId)) {
                return i;
            }
        }

        return -1;
    }

    public synchronized int size() {
        return campaigns.size();
    }

    /**
     * The number of listings held by all campaigns.
     */
    public synchronized long getCreditCount() {
        // The sum is kept in a long and is 0 when there are no campaigns.
        long count = 0;
        for (SearchCampaign campaign : campaigns)
            count += campaign.getListingCount();
        return count;
    }

    public synchronized boolean hasEnabled() {
        // True as soon as one campaign has auto search enabled; false for an empty list.
        for (SearchCampaign campaign : campaigns) {
            if (campaign.isAutoSearchEnabled()) {
                return true;
            }
        }

        return false;
    }

    public void load(ConnectionSource connectionSource) throws SQLException {
        Dao dao = DaoManager.createDao(connectionSource, SearchCampaign.class);

        campaigns.addAll(dao.queryForAll());

        for (SearchCampaign campaign : campaigns) {
            // The per-campaign queries use the application's connection source, not the one passed
            // in.
            SearchSettings settings = DaoUtils.queryForId(CsMobileApp.getInstance().getConnectionSource(), SearchSettings.class, campaign.getSettingsId());

            List<?> propertiesRaw = DaoUtils.queryForEq(CsMobileApp.getInstance().getConnectionSource(), PropertyBase.class, "searchSettingsId", settings.getId());
            PropertyGroupList properties = new PropertyGroupList();

            for (Object propertyRaw : propertiesRaw) {
                // Each stored property is copied into a fresh group list.
                properties.addProperty(((PropertyBase)propertyRaw).copy());
            }

            settings.setProperties(properties);

            campaign.setSettings(settings);

            List<?> listingsRaw = DaoUtils.queryForEq(CsMobileApp.getInstance().getConnectionSource(), Listing.class, "campaignId", campaign.getId());

            campaign.setListings((List)listingsRaw);
        }
    }

    public synchronized SearchCampaign createCampaign() {
        SearchCampaign campaign = new SearchCampaign();
        campaign.setName(campaign.getName());
        // The campaign is saved before it is added, in the same order as duplicate.
        CampaignStorage.save(campaign);
        campaigns.add(campaign);
        return campaign;
    }
}
