/*
 * Holds the app-wide preferences as a single ORMLite row, with defaults set by the field
 * initialisers. The proxy fields and the search throttle have synchronized accessors, so reads and
 * writes of each of those fields are serialized on this object; the other fields use plain
 * accessors. The proxy strings are non-null columns that default to empty. An empty proxy host is
 * what the proxy settings screen reads as proxy off.
 */
package com.sytenor.csmobile.base.core;

import android.net.Uri;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "settings")
public class GlobalSettings {

	/**
	 * The key defaults to 1 and has no setter.
	 */
	@DatabaseField(columnName = "_id", id = true)
	private int id = 1;

	@DatabaseField(columnName = "searchSpeedThrottle")
	private int searchSpeedThrottle = 0;

	@DatabaseField(columnName = "isSoundAndVibrateOnAutoSearchResultsEnabled")
	private boolean isSoundAndVibrateOnAutoSearchResultsEnabled = true;

	/**
	 * Kept as text because the column stores a string. getNotificationSoundUri and
	 * setNotificationSoundUri convert it to and from Uri, with null kept as null.
	 */
	@DatabaseField(columnName = "notificationSoundUri")
	private String notificationSoundUri = null;

	@DatabaseField(columnName = "isImagePreviewHQ")
	private boolean isImagePreviewHQ = true;

	@DatabaseField(columnName = "isOnlyStartAutoSearchesOnWiFi")
	private boolean isOnlyStartAutoSearchesOnWiFi = false;

	/**
	 * Empty by default, and ProxySettingsActivity stores an empty host when the proxy box is
	 * unchecked.
	 */
	@DatabaseField(canBeNull = false, columnName = "proxyHost")
	private String proxyHost = "";

	/**
	 * Matches the fallback ProxySettingsActivity uses for a blank port field.
	 */
	@DatabaseField(canBeNull = false, columnName = "proxyPort")
	private int proxyPort = 8080;

	@DatabaseField(canBeNull = false, columnName = "proxyUsername")
	private String proxyUsername = "";

	@DatabaseField(canBeNull = false, columnName = "proxyPassword")
	private String proxyPassword = "";

	@DatabaseField(columnName = "isDarkTheme")
	private boolean isDarkTheme = false;
	
	@DatabaseField(columnName = "desktopServerUrl")
	private String desktopServerUrl = null;
	
	@DatabaseField(columnName = "isPromoDesktopClicked")
	private boolean isPromoDesktopClicked = false;

	public String getDesktopServerUrl() {
		return desktopServerUrl;
	}

	/**
	 * Returns null when no URI is stored; otherwise it parses the stored text.
	 */
	public Uri getNotificationSoundUri() {
		if (notificationSoundUri == null)
			return null;
		return Uri.parse(notificationSoundUri);
	}

	public synchronized String getProxyHost() {
		return proxyHost;
	}

	public synchronized String getProxyPassword() {
		return proxyPassword;
	}

	public synchronized int getProxyPort() {
		return proxyPort;
	}

	public synchronized String getProxyUsername() {
		return proxyUsername;
	}

	/**
	 * Synchronized like the proxy accessors, so a value set on one thread is seen by a reader on
	 * another.
	 */
	public synchronized int getSearchSpeedThrottle() {
		return searchSpeedThrottle;
	}

	/**
	 * No ad-free purchase exists in this build, so ads are never switched off
	 */
	public boolean isAdFree() {
		return false;
	}

	public boolean isDarkTheme() {
        return isDarkTheme;
    }

	public boolean isImagePreviewHq() {
		return isImagePreviewHQ;
	}

	public boolean isOnlyStartAutoSearchesOnWiFi() {
		return isOnlyStartAutoSearchesOnWiFi;
	}

	public boolean isPromoDesktopClicked()
	{
		return isPromoDesktopClicked;
	}

	public boolean isSoundAndVibrateOnAutoSearchResultsEnabled() {
		return isSoundAndVibrateOnAutoSearchResultsEnabled;
	}

	public void setDarkTheme(boolean isDarkTheme) {
        this.isDarkTheme = isDarkTheme;
    }

	public void setDesktopServerUrl(String desktopServerUrl) {
		this.desktopServerUrl = desktopServerUrl;
	}

	public void setImagePreviewHq(boolean isImagePreviewHQ) {
		this.isImagePreviewHQ = isImagePreviewHQ;
	}

	/**
	 * Stores the URI's string form so it can be written to the text column; null clears it.
	 */
	public void setNotificationSoundUri(Uri soundUri) {
		if (soundUri == null)
			notificationSoundUri = null;
		else
			notificationSoundUri = soundUri.toString();
	}

	public void setOnlyStartAutoSearchesOnWiFi(boolean isOnlyStartAutoSearchesOnWiFi) {
		this.isOnlyStartAutoSearchesOnWiFi = isOnlyStartAutoSearchesOnWiFi;
	}

	public void setPromoDesktopClicked(boolean isPromoDesktopClicked) {
		this.isPromoDesktopClicked = isPromoDesktopClicked;
	}

	public synchronized void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public synchronized void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}

	public synchronized void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	public synchronized void setProxyUsername(String proxyUsername) {
		this.proxyUsername = proxyUsername;
	}

	public synchronized void setSearchSpeedThrottle(int throttleSeconds) {
		this.searchSpeedThrottle = throttleSeconds;
	}

	public void setSoundAndVibrateOnAutoSearchResultsEnabled(boolean isSoundAndVibrateOnAutoSearchResultsEnabled) {
		this.isSoundAndVibrateOnAutoSearchResultsEnabled = isSoundAndVibrateOnAutoSearchResultsEnabled;
	}
}
