/*
 * Adds one row to the stored readings table per call. It uses the CameraDbHelper and the open and
 * close helpers inherited from StoreBase rather than the content provider, so no change
 * notification is sent.
 */
package nu.obtalix.ct007.storage;

import android.content.ContentValues;
import android.content.Context;

import nu.obtalix.ct007.cameraProvider.StoredReadingsTable;

public class ReadingStore extends StoreBase {

	/**
	 * Constructor.
	 */
	public ReadingStore(Context con) {
		super(con);
	}

	/**
	 * Insert a value into the database.
	 */
	public void insertReading(String latitude, String longitude, String timestamp,
			String type, Double value, String elapsedTime, String modelNumber, String osVersion) {

		// Create a new map of values, where column names are the keys
		ContentValues values = new ContentValues();
		values.put(StoredReadingsTable.COLUMN_LATITUDE, latitude);
		values.put(StoredReadingsTable.COLUMN_LONGITUDE, longitude);
		values.put(StoredReadingsTable.COLUMN_TIMESTAMP, timestamp);
		values.put(StoredReadingsTable.COLUMN_MEASUREMENT_TYPE, type);
		// A null value breaks the NOT NULL constraint on Raw_Value. SQLiteDatabase.insert then
		// returns -1, which is discarded, so no row is stored and nothing is thrown to the caller.
		values.put(StoredReadingsTable.COLUMN_RAW_VALUE, value);
		values.put(StoredReadingsTable.COLUMN_CHECK_IN_SECONDS, elapsedTime);
		values.put(StoredReadingsTable.COLUMN_PHONE_TYPE, modelNumber);
		values.put(StoredReadingsTable.COLUMN_OPERATING_SYSTEM, osVersion);

		// openDatabase opens a writable database only when none is held. closeDatabase below
		// closes it and clears the field, so each call opens and releases its own connection.
		this.openDatabase();
		// Insert the new row
		database.insert(StoredReadingsTable.TABLE_NAME, null, values);
		this.closeDatabase();

	}

}
