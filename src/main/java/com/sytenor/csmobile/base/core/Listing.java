/*
 * Represents one found listing as a row of the listings table, plus pinned, hidden, marked and
 * memo values kept only in memory. It tracks unsaved edits with two counters: dbVersion is the
 * stored version and modCount the local one. Most setters of stored fields call markModified to
 * raise modCount. hasUnsavedChanges compares the two counters and commitVersion makes them equal,
 * so a caller saves the row and then commits. The place is held as an id and loaded lazily from
 * the app's place repository, and the picture bytes live in a ListingImage row under the same id.
 */
package com.sytenor.csmobile.base.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.UUID;

import app.db.DaoUtils;
import app.resources.CsMobileApp;

@DatabaseTable(tableName = "listings")
public class Listing {

	@DatabaseField(columnName = "campaignId", index = true)
	private String campaignId;

	/**
	 * The stored version of the row. modCount below is the in-memory version, and 0 there means it
	 * has not yet been copied from this field.
	 */
	@DatabaseField(columnName = "version")
	private int dbVersion;
	private int modCount;

	@DatabaseField(columnName = "currency")
	private String currency;

	@DatabaseField(columnName = "date")
	private Date date;

	@DatabaseField(columnName = "isFavorite")
	private boolean isFavorite;

	@DatabaseField(columnName = "foundAt")
	private Date foundAt;

	@DatabaseField(columnName = "_id", id = true)
	private String id;

	@DatabaseField(columnName = "isFromAutoSearch")
	private boolean isFromAutoSearch;

	@DatabaseField(columnName = "imageId")
	private String imageId;

	@DatabaseField(columnName = "isNew")
	private boolean isNew;

	@DatabaseField(columnName = "placeId")
	private int placeId;
	private Place place;

	@DatabaseField(columnName = "price")
	private int price;

	@DatabaseField(columnName = "isEmailed")
	private boolean isEmailed;

	@DatabaseField(columnName = "searchUrl")
	private String searchUrl;

	@DatabaseField(columnName = "specificCategory")
	private String specificCategory;

	@DatabaseField(columnName = "specificLocation")
	private String specificLocation;

	@DatabaseField(columnName = "title")
	private String title;

	@DatabaseField(columnName = "url")
	private String url;

	@DatabaseField(columnName = "isVisited")
	private boolean isVisited;

	/**
	 * These are not database fields, so they are lost when the object is reloaded, and their
	 * setters don't count as modifications.
	 */
	private boolean pinned;

	private boolean hidden;

	private boolean marked;

	private String memo;

	/**
	 * Each new listing gets a random UUID as its key, and the currency defaults to a dollar sign.
	 */
	public Listing() {
		assignNewId();
		campaignId = null;
		dbVersion = 0;
		modCount = 0;
		currency = "$";
		isFavorite = false;
		isFromAutoSearch = false;
		imageId = null;
		isNew = false;
		place = null;
		isVisited = false;
		pinned = false;
		hidden = false;
		marked = false;
		memo = null;
	}

	// The local version starts from the stored one
	private synchronized int ensureLocalVersion() {
		// modCount stays 0 until first used, so a row loaded with version 3 counts on from 3
		// rather than from 0. A stored version of 0 leaves it at 0.
		if (modCount == 0)
			modCount = dbVersion;
		return modCount;
	}

	public synchronized boolean isVisited() {
		return isVisited;
	}

	/**
	 * Call this after the row is saved. It copies the local version into the stored one, so
	 * hasUnsavedChanges turns false.
	 */
	public synchronized void commitVersion() {
		dbVersion = ensureLocalVersion();
	}

	public synchronized void assignNewId() {
		id = UUID.randomUUID().toString();
	}

	public synchronized void setCampaignId(String campaignId) {
		this.campaignId = campaignId;
	}

	public synchronized void setPinned(boolean pinned) {
		this.pinned = pinned;
	}

	public synchronized void setCurrency(String currency) {
		this.currency = currency;
		markModified();
	}

	public synchronized void setDate(Date date) {
		this.date = date;
		markModified();
	}

	public synchronized void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public void setMarked(boolean marked) {
		this.marked = marked;
	}

	public synchronized void setEmailed(boolean isEmailed) {
		this.isEmailed = isEmailed;
		markModified();
	}

	public synchronized void setFavorite(boolean isFavorite) {
		this.isFavorite = isFavorite;
		markModified();
	}

	public synchronized void setFoundAt(Date foundAt) {
		this.foundAt = foundAt;
		markModified();
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public synchronized void setFromAutoSearch(boolean isFromAutoSearch) {
		this.isFromAutoSearch = isFromAutoSearch;
		markModified();
	}

	public synchronized void setImageId(String imageId) {
		this.imageId = imageId;
		markModified();
	}

	public synchronized void setNew(boolean isNew) {
		this.isNew = isNew;
		markModified();
	}

	/**
	 * place must not be null, since its id is read first. Both the id and the object are kept, so
	 * getPlace needs no lookup afterwards.
	 */
	public synchronized void setPlace(Place place) {
		this.placeId = place.getId();
		this.place = place;
	}

	public synchronized void setPrice(int price) {
		this.price = price;
		markModified();
	}

	public synchronized void setSearchUrl(String searchUrl) {
		this.searchUrl = searchUrl;
		markModified();
	}

	public synchronized void setSpecificCategory(String specificCategory) {
		this.specificCategory = specificCategory;
		markModified();
	}

	public synchronized void setSpecificLocation(String specificLocation) {
		this.specificLocation = specificLocation;
		markModified();
	}

	public synchronized void setTitle(String title) {
		this.title = title;
		markModified();
	}

	public synchronized void setUrl(String url) {
		this.url = url;
		markModified();
	}

	public synchronized void setVisited(boolean isVisited) {
		this.isVisited = isVisited;
		markModified();
	}

	public synchronized String getCampaignId() {
		return campaignId;
	}

	public synchronized String getCurrency() {
		return currency;
	}

	public synchronized Date getDate() {
		// Returns a copy, so callers can't change the stored date through it.
		return date != null ? (Date) date.clone() : null;
	}

	public synchronized Date getFoundAt() {
		return foundAt != null ? (Date) foundAt.clone() : null;
	}

	public synchronized String getId() {
		return id;
	}

	public synchronized String getImageUrl() {
		// Builds the 300x300 image address from imageId, or returns null when there is no image;
		// getThumbnailUrl does the same for the 50x50 size.
		return imageId == null ? null : "https://images.craigslist.org/" + imageId + "_300x300.jpg";
	}
	
	public synchronized String getThumbnailUrl() {
		return imageId == null ? null : "https://images.craigslist.org/" + imageId + "_50x50c.jpg";
	}

	/**
	 * Joins the place's full name and the specific location, for example "Region -
	 * City(downtown)". With no place it returns an empty string.
	 */
	public synchronized String getLocationLabel() {
		if (getPlace() != null) {
			if (getSpecificLocation() != null) {
				return getPlace().getFullName() + "(" + getSpecificLocation() + ")";
			} else {
				return getPlace().getFullName();
			}
		} else
			return "";
	}

	public synchronized Place getPlace() {
		// Loads the place from the repository on first use and caches it. If the repository
		// returns null, the lookup runs again on the next call.
		if (place == null)
			place = CsMobileApp.getInstance().getPlaceRepository().getPlace(placeId);
		return place;
	}

	public synchronized int getPrice() {
		return price;
	}

	public synchronized String getSearchUrl() {
		return searchUrl;
	}

	public synchronized String getSpecificCategory() {
		return specificCategory;
	}

	public synchronized String getSpecificLocation() {
		return specificLocation;
	}

	/**
	 * Reads the ListingImage row with this listing's id and decodes its bytes. Returns null when
	 * there is no row, no bytes, or the bytes can't be decoded.
	 */
	public Bitmap getImageBitmap() {
		ListingImage image = DaoUtils.find(CsMobileApp.getInstance().getConnectionSource(), ListingImage.class, getId());
		if (image != null) {
			byte[] imageRaw = image.getImageRaw();
			if (imageRaw != null)
				return BitmapFactory.decodeByteArray(imageRaw, 0, imageRaw.length);
		}
		return null;
	}

	public synchronized String getTitle() {
		return title;
	}

	public synchronized String getUrl() {
		return url;
	}

	public synchronized void markModified() {
		// Starting from stored version 3 with modCount 0, the first change gives 4 and the next
		// gives 5. hasUnsavedChanges then stays true until commitVersion.
		int localVersion = ensureLocalVersion();
		modCount = localVersion + 1;
	}

	public synchronized boolean isPinned() {
		return pinned;
	}

	public synchronized boolean isHidden() {
		return hidden;
	}

	@Override
	public synchronized String toString() {
		return title;
	}

	public boolean isMarked() {
		return marked;
	}

	public synchronized boolean isEmailed() {
		return isEmailed;
	}

	public synchronized boolean isFavorite() {
		return isFavorite;
	}

	public synchronized boolean isFromAutoSearch() {
		return isFromAutoSearch;
	}

	public synchronized boolean isNew() {
		return isNew;
	}

	public synchronized boolean hasUnsavedChanges() {
		return ensureLocalVersion() > dbVersion;
	}
}
