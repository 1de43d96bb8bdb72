/*
 * Holds the name, columns, provider path, URI, match codes and CREATE TABLE text for the field
 * monitoring table, which CameraDbHelper, CameraUris and CameraContentProvider read.
 */
package nu.obtalix.ct007.cameraProvider;

import android.net.Uri;

/**
 * Defines the Field Monitoring Table in the camera.db database.
 */
public class FieldMonitoringTable {

	public static final String path = "Field_Monitoring_Measurements";
	/**
	 * Codes 100 and 200 must differ from every other code added to CameraUris.uriMatcher, or the
	 * provider cannot tell the URIs apart.
	 */
	public static final int tableId = 100;
	public static final int rowId = 200;
	public static final Uri contentUri = CameraUris.baseUri.buildUpon()
			.appendPath(path).build();

	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.ct007.app";
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.ct007.app";

	public static final String TABLE_NAME = "Field_Monitoring_Measurement";

	public static final String COLUMN_ID = "_id"; // Long, PK, Auto increment
	public static final String COLUMN_LATITUDE = "Latitude"; // text
	public static final String COLUMN_LONGITUDE = "Longitude"; // text
	public static final String COLUMN_TIMESTAMP = "TimeStamp"; // Date/Time measured
	public static final String COLUMN_MEASUREMENT_TYPE = "Measurement_Type"; // text
	public static final String COLUMN_RAW_VALUE = "Raw_Value"; // double

	public static String createTableSql() {

		// Latitude and longitude may be null, while timestamp, type and raw value are required on
		// every row.
		String sql = "CREATE TABLE " + TABLE_NAME + " ( " + COLUMN_ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_LATITUDE
				+ " TEXT NULL, " + COLUMN_LONGITUDE + " TEXT NULL, "
				+ COLUMN_TIMESTAMP + " DATETIME NOT NULL, "
				+ COLUMN_MEASUREMENT_TYPE + " TEXT NOT NULL, "
				+ COLUMN_RAW_VALUE + " REAL NOT NULL );";

		return sql;
	}

}
