/*
 * Describes the stored readings table: the six field monitoring columns plus three nullable text
 * columns, with its own provider path, URI and match codes. CameraDbHelper runs its SQL both on a
 * new database and on an upgrade from version 1. ReadingStore fills it directly.
 */
package nu.obtalix.ct007.cameraProvider;

import android.net.Uri;

/**
 * Defines the StoredReadings table in the camera.db database.
 */
public class StoredReadingsTable {

	public static final String path = "StoredReadings_Measurements";
	/**
	 * Codes 101 and 201 must stay distinct from the field monitoring codes 100 and 200 inside the
	 * shared matcher.
	 */
	public static final int tableId = 101;
	public static final int rowId = 201;
	public static final Uri contentUri = CameraUris.baseUri.buildUpon()
			.appendPath(path).build();

	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.ct007.app";
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.ct007.app";

	public static final String TABLE_NAME = "StoredReadings_Measurement";

	public static final String COLUMN_ID = "_id"; // Long, PK, Auto increment
	public static final String COLUMN_LATITUDE = "Latitude"; // text
	public static final String COLUMN_LONGITUDE = "Longitude"; // text
	public static final String COLUMN_TIMESTAMP = "TimeStamp"; // Date/Time measured
	public static final String COLUMN_MEASUREMENT_TYPE = "Measurement_Type"; // text
	public static final String COLUMN_RAW_VALUE = "Raw_Value"; // double

	/**
	 * Declared TEXT, and ReadingStore passes it in as a String, so the elapsed seconds are stored
	 * as text, not as a number.
	 */
	public static final String COLUMN_CHECK_IN_SECONDS = "Check_in_seconds"; // elapsed time in seconds
	public static final String COLUMN_PHONE_TYPE = "Phone_Type"; // phone type
	public static final String COLUMN_OPERATING_SYSTEM = "Operating_System"; // operating system version

	public static String createTableSql() {

		// The first six columns match FieldMonitoringTable.createTableSql in name, type and
		// nullability, so code that reads only those columns works on either table.
		String sql = "CREATE TABLE " + TABLE_NAME + " ( " + COLUMN_ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_LATITUDE
				+ " TEXT NULL, " + COLUMN_LONGITUDE + " TEXT NULL, "
				+ COLUMN_TIMESTAMP + " DATETIME NOT NULL, "
				+ COLUMN_MEASUREMENT_TYPE + " TEXT NOT NULL, "
				+ COLUMN_RAW_VALUE + " REAL NOT NULL, "
				+ COLUMN_CHECK_IN_SECONDS + " TEXT NULL, " + COLUMN_PHONE_TYPE
				+ " TEXT NULL, " + COLUMN_OPERATING_SYSTEM + " TEXT NULL );";

		return sql;

	}

}
