/*
 * Manages the app's main SQLite database through ORMLite and moves its file to and from a backup
 * copy in the public Downloads folder. onCreate builds the full current schema from the entity
 * classes in one pass. onUpgrade brings an older schema forward inside one transaction, running
 * each step whose threshold is above the stored version. The static backup and restore helpers
 * work on the raw database file rather than through a connection.
 */
package com.sytenor.csmobile.base.core.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.sytenor.csmobile.base.core.GlobalSettings;
import com.sytenor.csmobile.base.core.Listing;
import com.sytenor.csmobile.base.core.SearchCampaign;
import com.sytenor.csmobile.base.core.SearchSettings;
import com.sytenor.csmobile.base.core.properties.PropertyBase;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

import org.apache.commons.io.FileUtils;

public class CsMobileDbHelper extends OrmLiteSqliteOpenHelper {

	/**
	 * Overwrites any earlier backup, then copies the live database file byte for byte and returns
	 * the backup's location.
	 */
	public static File backupDatabase(Context context) throws IOException {
		File databaseFile = getDatabaseFile(context);
		File backupFile = getBackupFile();
		// The old backup is made writable for all users before deletion, so a read-only leftover
		// copy can still be removed and replaced.
		if (backupFile.exists()) {
			backupFile.setWritable(true, false);
			backupFile.delete();
		}
		FileUtils.copyFile(databaseFile, backupFile);
		return backupFile;
	}

	public static File getBackupFile() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "csmobile.backup");
	}

	public static File getDatabaseFile(Context context) {
		return new File(context.getDatabasePath(DATABASE_NAME).getAbsolutePath());
	}

	/**
	 * Deletes the live database file and puts a copy of the given backup in its place, so the next
	 * open of the database sees the backup's contents.
	 */
	public static void restoreDatabase(Context context, File backupFile) throws IOException {
		getDatabaseFile(context).delete();
		FileUtils.copyFile(backupFile, getDatabaseFile(context));
	}

	/**
	 * Raising this number makes Android call onUpgrade for existing installs, so each increase
	 * needs a matching oldVersion step below.
	 */
	private static final int DATABASE_VERSION = 88;
	private static final String DATABASE_NAME = "csmobile.cur";

	public CsMobileDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, SearchCampaign.class);
			TableUtils.createTable(connectionSource, SearchSettings.class);
			TableUtils.createTable(connectionSource, PropertyBase.class);
			TableUtils.createTable(connectionSource, Listing.class);
			// The extra imageRaw BLOB column is added by raw SQL, so this must run after the
			// Listing table has been created.
			database.execSQL("ALTER TABLE `listings` ADD COLUMN `imageRaw` BLOB;");
			TableUtils.createTable(connectionSource, GlobalSettings.class);
		}
		catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			// Every step runs inside this transaction. If any step throws,
			// setTransactionSuccessful is never reached and endTransaction in the finally block
			// rolls all of them back.
			database.beginTransaction();
			// The version checks are cumulative and run in ascending order. For example, with
			// oldVersion 80 only the steps for 81, 82, 83, 84, 85, 87 and 88 run.
			if (oldVersion < 66) {
				database.execSQL("ALTER TABLE `listings` ADD COLUMN `currency` TEXT;");
				database.execSQL("UPDATE `listings` SET `currency` = '$';");
			}
			if (oldVersion < 70) {
				database.execSQL("ALTER TABLE `campaignSettings` ADD COLUMN `dateRangeDays` NUMBER;");
				database.execSQL("ALTER TABLE `campaignSettings` ADD COLUMN `dateRangeDateFrom` NUMBER;");
				database.execSQL("ALTER TABLE `campaignSettings` ADD COLUMN `dateRangeDateUntil` NUMBER;");
				database.execSQL("UPDATE `campaignSettings` SET `dateRangeDays` = '0', `dateRangeDateFrom` = NULL, `dateRangeDateUntil` = NULL;");
			}
			if (oldVersion < 73) {
				database.execSQL("ALTER TABLE `settings` ADD COLUMN `isImagePreviewHQ` NUMBER;");
				database.execSQL("ALTER TABLE `settings` ADD COLUMN `notificationSoundUri` TEXT;");
			}
			if (oldVersion < 74) {
				// Stored minutes are turned into seconds before the copy below. For example, an
				// interval of 5 becomes 300.
				database.execSQL("update `campaigns` set `autoSearchIntervalMinutes` = `autoSearchIntervalMinutes` * 60;");
				database.execSQL("ALTER TABLE `campaigns` RENAME TO `tmp_campaigns`;");
				TableUtils.createTable(connectionSource, SearchCampaign.class);
				// The old table is renamed and a new one is created from the current
				// SearchCampaign mapping. The rows are then copied across, and the converted
				// minutes land in the autoSearchIntervalSeconds column.
				database.execSQL("INSERT INTO `campaigns` (_id, name, isAutoSearchEnabled, autoSearchIntervalSeconds, settingsId, deletedListingsRaw) select _id, name, isAutoSearchEnabled, autoSearchIntervalMinutes, settingsId, deletedListingsRaw from `tmp_campaigns`;");
				database.execSQL("DROP TABLE `tmp_campaigns`;");
			}
			if (oldVersion < 75) {
				database.execSQL("ALTER TABLE `listings` ADD COLUMN `isEmailed` NUMBER;");
				database.execSQL("UPDATE `listings` SET `isEmailed` = 0;");
			}
			if (oldVersion < 76) {
				database.execSQL("ALTER TABLE `settings` ADD COLUMN `isOnlyStartAutoSearchesOnWiFi` NUMBER;");
			}
			if (oldVersion < 77) {
				database.execSQL("ALTER TABLE `settings` ADD COLUMN `searchSpeedThrottle` NUMBER;");
			}
			if (oldVersion < 78) {
				database.execSQL("ALTER TABLE `listings` ADD COLUMN `placeId` NUMBER;");
			}
			if (oldVersion < 79) {
				database.execSQL("ALTER TABLE `settings` ADD COLUMN `isPromoDesktopClicked` NUMBER;");
			}
			if (oldVersion < 81) {
				database.execSQL("ALTER TABLE `settings` ADD COLUMN `proxyHost` TEXT;");
				database.execSQL("ALTER TABLE `settings` ADD COLUMN `proxyPort` NUMBER;");
				database.execSQL("ALTER TABLE `settings` ADD COLUMN `proxyUsername` TEXT;");
				database.execSQL("ALTER TABLE `settings` ADD COLUMN `proxyPassword` TEXT;");
				database.execSQL("UPDATE `settings` SET `proxyHost` = '', `proxyPort` = 8080, `proxyUsername` = '', `proxyPassword` = ''");
			}
			if (oldVersion < 82) {
				database.execSQL("ALTER TABLE `settings` ADD COLUMN `isDarkTheme` NUMBER;");
			}
			if (oldVersion < 83) {
				database.execSQL("ALTER TABLE `listings` ADD COLUMN `searchUrl` TEXT;");
			}
			if (oldVersion < 84) {
				database.execSQL("ALTER TABLE `campaigns` ADD COLUMN `settingsHash` TEXT;");
			}
			if (oldVersion < 85) {
				database.execSQL("ALTER TABLE `campaigns` ADD COLUMN `lastTimeSearched` NUMBER;");
			}
			if (oldVersion < 87) {
				database.execSQL("UPDATE `campaigns` SET `lastTimeSearched` = NULL;");
			}
			if (oldVersion < 88) {
				database.execSQL("ALTER TABLE `settings` ADD COLUMN `desktopServerUrl` TEXT;");
			}
			
			// Marks the whole upgrade as committed. This is reached only when every step above
			// succeeded.
			database.setTransactionSuccessful();
		}
		catch (SQLException e) {
			throw new RuntimeException(e);
		}
		finally {
			database.endTransaction();
		}
	}
}
