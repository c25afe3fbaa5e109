/*
 * Stores the parameters of one search: keywords, flags, a page count, a date range and the chosen
 * places and categories. Places and categories are stored as ';'-joined id strings and turned into
 * objects lazily through the app's repositories, and every add, remove or clear rewrites the
 * matching id string. Option properties for the chosen categories live in a PropertyGroupList,
 * which syncProperties aligns with those categories. toJson and computeHash give a fingerprint
 * that a campaign compares between searches, and clone gives a detached copy with a new id.
 */
package com.sytenor.csmobile.base.core;

import com.sytenor.csmobile.base.core.properties.PropertyBase;
import com.sytenor.csmobile.base.core.properties.PropertyGroupList;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import app.resources.CsMobileApp;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "campaignSettings")
public class SearchSettings {
    @DatabaseField(id = true, columnName = "_id")
    private String id;
    @DatabaseField(columnName = "keywords") private String keywords;
    @DatabaseField(columnName = "isOnlyPostsWithImages") private boolean isOnlyPostsWithImages;
    @DatabaseField(columnName = "isOnlySearchTitles") private boolean isOnlySearchTitles;
    @DatabaseField(columnName = "isSkipIdenticalTitles") private boolean isSkipIdenticalTitles;
    /**
     * Ids each followed by ';', as in "3;7;"; an empty string means none, which the non-null
     * column needs.
     */
    @DatabaseField(canBeNull = false, columnName = "placeIds") private String placeIds;
    /**
     * Cache built by loadPlaces; null until first use.
     */
    private List<Place> places;
    @DatabaseField(canBeNull = false, columnName = "categoryIds") private String categoryIds;
    private List<Category> categories;
    /**
     * Back reference set by SearchCampaign.setSettings; isActive reads it.
     */
    private SearchCampaign campaign;
    private PropertyGroupList properties;
    @DatabaseField(columnName = "pagesToSearch") private int pagesToSearch;
    /**
     * Above 1 counts days back including today, 1 means no age limit, and 0 or less uses the from
     * and until dates.
     */
    @DatabaseField(columnName = "dateRangeDays") private int dateRangeDays;
    @DatabaseField(columnName = "dateRangeDateFrom") private Date dateRangeDateFrom;
    @DatabaseField(columnName = "dateRangeDateUntil") private Date dateRangeDateUntil;

    public SearchSettings() {
        // For serialization from ORM-lite
        resetId();
        keywords = "";
        isOnlyPostsWithImages = false;
        isOnlySearchTitles = false;
        isSkipIdenticalTitles = false;
        campaign = null;
        placeIds = "";
        places = null;
        categoryIds = "";
        categories = null;
        pagesToSearch = 1;
        dateRangeDays = 0;
        dateRangeDateFrom = null;
        dateRangeDateUntil = null;
        properties = new PropertyGroupList();
    }

    /**
     * "3;7;".split(";") gives "3" and "7", because the trailing empty part is dropped. Ids the
     * repository does not find are skipped, so the list can be shorter than the id string until
     * updateCategoryIds rewrites it.
     */
    private List<Category> loadCategories() {
        if (categories == null) {
            categories = new ArrayList<Category>();
            if (!categoryIds.isEmpty()) {
                for (String id : categoryIds.split(";")) {
                    Category category = CsMobileApp.getInstance().getCategoryRepository().getCategory(Integer.valueOf(id));
                    if (category != null)
                        categories.add(category);
                }
            }
        }
        return categories;
    }

    /**
     * Same lazy load as loadCategories, but for places.
     */
    private List<Place> loadPlaces() {
        if (places == null) {
            places = new ArrayList<Place>();
            if (!placeIds.isEmpty()) {
                for (String id : placeIds.split(";")) {
                    Place place = CsMobileApp.getInstance().getPlaceRepository().getPlace(Integer.valueOf(id));
                    if (place != null)
                        places.add(place);
                }
            }
        }
        return places;
    }

    /**
     * Categories 3 and 7 give "3;7;", and an empty list gives "".
     */
    private void updateCategoryIds() {
        StringBuilder sb = new StringBuilder();
        for (Category category : loadCategories())
            sb.append(category.getId() + ";");
        categoryIds = sb.toString();
    }

    private void updatePlaceIds() {
        StringBuilder sb = new StringBuilder();
        for (Place place : loadPlaces())
            sb.append(place.getId() + ";");
        placeIds = sb.toString();
    }

    /**
     * Keeps an existing property when its name matches an option of a chosen category, creates one
     * for a new option, and drops properties whose option is no longer offered. The same list
     * object is cleared and refilled, so holders of it see the result.
     */
    public synchronized void syncProperties() {
        // Only make one property per option. If we get an option who is missing a property we will make it.
        PropertyGroupList newProperties = new PropertyGroupList();
        for (Category category : loadCategories()) {
            for (CategoryOption option : category.getAllOptions()) {
                PropertyBase property = properties.findProperty(option.getName());
                if (property != null) {
                    newProperties.addProperty(property);
                } else {
                    property = PropertyBase.fromCategoryOption(this.id, option);
                    newProperties.addProperty(property);
                }
            }
        }

        // Only keep matching properties
        properties.clear();
        properties.addAll(newProperties);
    }

    /**
     * The id string is rewritten so the stored column follows the list.
     */
    public synchronized void removeCategory(Category category) {
        loadCategories().remove(category);
        updateCategoryIds();
    }

    public synchronized void removePlace(Place place) {
        loadPlaces().remove(place);
        updatePlaceIds();
    }

    public synchronized void resetId() {
        id = UUID.randomUUID().toString();
    }

    public synchronized void setCampaign(SearchCampaign campaign) { this.campaign = campaign; }

    public synchronized void setDateRangeDateFrom(Date value) { dateRangeDateFrom = value; }

    public synchronized void setDateRangeDateUntil(Date value) { dateRangeDateUntil = value; }

    public synchronized void setDateRangeDays(int value) { dateRangeDays = value; }

    public synchronized void setKeywords(String value) {
        keywords = value;
    }

    public synchronized void setOnlyPostsWithImages(boolean value) {
        isOnlyPostsWithImages = value;
    }

    public synchronized void setOnlySearchTitles(boolean value) {
        isOnlySearchTitles = value;
    }

    public void setPagesToSearch(int value) {
        pagesToSearch = value;
    }

    public synchronized void setProperties(PropertyGroupList properties) {
        this.properties = properties;
    }

    public synchronized void setSkipIdenticalTitles(boolean value) {
        isSkipIdenticalTitles = value;
    }

    /**
     * Covers only the fields that define a search, not id or campaign, so a clone with a new id
     * hashes the same as its source.
     */
    public String toJson() throws JSONException {
        return new JSONObject()
                .put("keywords", keywords)
                .put("isOnlyPostsWithImages", isOnlyPostsWithImages)
                .put("isOnlySearchTitles", isOnlySearchTitles)
                .put("isSkipIdenticalTitles", isSkipIdenticalTitles)
                .put("placeIds", placeIds)
                .put("categoryIds", categoryIds)
                .put("pagesToSearch", pagesToSearch)
                .put("dateRangeDays", dateRangeDays)
                .put("dateRangeDateFrom", dateRangeDateFrom)
                .put("dateRangeDateUntil", dateRangeDateUntil)
                .put("properties", properties)
                .toString();
    }

    /**
     * Unlike addCategory, adds without a duplicate check.
     */
    public synchronized void addCategories(List<Category> categories) {
        loadCategories().addAll(categories);
        updateCategoryIds();
    }

    public synchronized void addCategory(Category category) {
        List<Category> categories = loadCategories();
        if (!categories.contains(category)) {
            categories.add(category);
            updateCategoryIds();
        }
    }

    public synchronized void addPlace(Place place) {
        List<Place> places = loadPlaces();
        if (!places.contains(place)) {
            places.add(place);
            updatePlaceIds();
        }
    }

    public synchronized void addPlaces(List<Place> places) {
        loadPlaces().addAll(places);
        updatePlaceIds();
    }

    public synchronized void clearCategories() {
        loadCategories().clear();
        updateCategoryIds();
    }

    public synchronized void clearPlaces() {
        loadPlaces().clear();
        updatePlaceIds();
    }

    /**
     * The constructor gives the copy a new id. Places and categories are copied as objects and
     * their id strings are rebuilt. The properties are cloned and assigned to the new id, and only
     * the campaign reference is shared.
     */
    @Override
    public synchronized SearchSettings clone() {
        SearchSettings newSettings = new SearchSettings();
        newSettings.setCampaign(campaign);
        newSettings.setKeywords(keywords);
        newSettings.addPlaces(loadPlaces());
        newSettings.addCategories(loadCategories());
        newSettings.setOnlyPostsWithImages(isOnlyPostsWithImages);
        newSettings.setOnlySearchTitles(isOnlySearchTitles);
        newSettings.setSkipIdenticalTitles(isSkipIdenticalTitles);
        newSettings.setPagesToSearch(pagesToSearch);
        newSettings.setDateRangeDays(dateRangeDays);
        newSettings.setDateRangeDateFrom(dateRangeDateFrom);
        newSettings.setDateRangeDateUntil(dateRangeDateUntil);

        // Dont forget the properties
        newSettings.setProperties(properties.clone());
        newSettings.getProperties().setSearchSettingsId(newSettings.getId());
        return newSettings;
    }

    public synchronized SearchCampaign getCampaign() {
        return campaign;
    }

    public synchronized List<Category> getCategories() {
        return new ArrayList<>(loadCategories());
    }

    public synchronized Date getDateRangeDateFrom() { return dateRangeDateFrom; }

    public synchronized Date getDateRangeDateUntil() { return dateRangeDateUntil; }

    public synchronized int getDateRangeDays() { return dateRangeDays; }

    /**
     * MD5 of the UTF-8 JSON. Signum 1 keeps the number positive, and toString(16) drops leading
     * zeros, so the loop pads back to 32 hex digits; a digest whose first byte is 0x0a yields 31
     * digits and gets one '0'.
     */
    public String computeHash() throws NoSuchAlgorithmException, JSONException, UnsupportedEncodingException {
        byte[] data = toJson().getBytes("UTF-8");
        MessageDigest md = MessageDigest.getInstance("MD5");
        String md5 = new BigInteger(1, md.digest(data)).toString(16);
        while (md5.length() < 32)
            md5 = "0" + md5;
        return md5;
    }

    public synchronized String getId() {
        return id;
    }

    public synchronized String getKeywords() {
        return keywords;
    }

    public int getPagesToSearch() {
        return pagesToSearch;
    }

    public synchronized List<Place> getPlaces() {
        return new ArrayList<>(loadPlaces());
    }

    public synchronized PropertyGroupList getProperties() {
        return properties;
    }

    /**
     * True when either list is empty; startSearch refuses to run in that case.
     */
    public synchronized boolean isMissingTargets() {
        return loadPlaces().isEmpty() || loadCategories().isEmpty();
    }

    public synchronized boolean isOnlyPostsWithImages() {
        return isOnlyPostsWithImages;
    }

    public synchronized boolean isOnlySearchTitles() {
        return isOnlySearchTitles;
    }

    public synchronized boolean isSkipIdenticalTitles() {
        return isSkipIdenticalTitles;
    }

    /**
     * Settings are loaded with their campaign, so they are never in a loading state.
     */
    public boolean isLoading() {
        return false;
    }

    /**
     * Active while the campaign of these settings is searching: its grid row shows the active
     * indicator with the progress instead of the auto-search and new-results labels.
     */
    public boolean isActive() {
        SearchCampaign owner = getCampaign();
        return owner != null && owner.isSearching();
    }
}
