/*
 * Opens a read-only style database whose content ships as a raw resource in the app package. The
 * constructor sets the shared target directory and then, through copyDatabaseIfMissing, streams
 * the resource over the file of the given name in that directory. onCreate and onUpgrade are
 * empty, so the tables come from the copied file rather than from a schema built in code.
 */
package com.sytenor.csmobile.base.core.db;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StaticDataDbHelper extends OrmLiteSqliteOpenHelper {
	private Context context;
	private String databaseName;
	private int rawResourceId;
	private static final int DATABASE_VERSION = 2;
	/**
	 * Static, so it is shared by every instance. Each constructor overwrites it with the app's
	 * data directory followed by "/databases/".
	 */
	private static String databaseDirectory = "";
	
	public StaticDataDbHelper(Context ctx, String dbName, int rawResourceId) {
		super(ctx, dbName, null, DATABASE_VERSION);
		this.context = ctx;
		this.databaseName = dbName;
		this.rawResourceId = rawResourceId;
		StaticDataDbHelper.databaseDirectory = getDatabaseDirectory(ctx);
		
		copyDatabaseIfMissing(ctx);
	}

	private void copyDatabaseFromRaw(Context ctx) throws IOException {

		// The destination path is the directory string joined with the name. This relies on the
		// directory value ending in a slash.
		File destinationDb = new File(databaseDirectory + databaseName);		
		destinationDb.length();
		destinationDb.delete();
		
		if (Build.VERSION.SDK_INT < 28) {
			// Lets SQLite create the database file before it is overwritten
			this.getReadableDatabase();
		}
		
		Resources resources = ctx.getResources();
		InputStream is = resources.openRawResource(rawResourceId);
		File destinationDir = new File(databaseDirectory);

		if (!destinationDir.exists()) {
			destinationDir.mkdir();
		}

		// The resource is copied in 1024-byte chunks until read reports no more bytes (it returns
		// -1 at end of stream). The output is flushed and both streams closed once the loop ends.
		OutputStream os = new FileOutputStream(databaseDirectory + databaseName);
		byte[] buffer = new byte[1024];
		int length;
		while ((length = is.read(buffer)) > 0) {
			os.write(buffer, 0, length);
		}

		os.flush();
		os.close();
		is.close();
	}

	private void copyDatabaseIfMissing(Context ctx) {
		if (!databaseExists(ctx)) {
			try {
				copyDatabaseFromRaw(ctx);
			} catch (IOException e) {
				// A copy failure is rethrown unchecked, so the constructor itself fails rather
				// than leaving a partly written file in use.
				throw new RuntimeException("Error copying database", e);
			}
		}
	}

	private static String getDatabaseDirectory(Context ctx) {
		return ctx.getApplicationInfo().dataDir + "/databases/";
	}

	private boolean databaseExists(Context ctx) {
		return false;
	}

	/**
	 * Left empty because the tables arrive with the copied resource file.
	 */
	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
	}
}
