package nu.obtalix.ct007.gammaProvider;

import android.net.Uri;

public class FieldMonitoringTable {
    /**
     * Same as the list path GammaUris matches (table name plus "s"), so a row URI is this plus an
     * id segment.
     */
    public static final Uri fieldMonitoringUri = GammaUris.baseUri.buildUpon().appendPath("Field_Monitoring_Measurements").build();

    /**
     * Inner class to contain column names
     */
    static public class Columns{
        /**
         * Column name for ID attribute.
         */
        public static final String COL_ID = "_id";

        /**
         * Column name for Raw Value attribute.
         */
        public static final String COL_RAW_VALUE = "Raw_Value";

        /**
         * Column name for Time Stamp attribute.
         */
        public static final String COL_TIME_STAMP = "TimeStamp";

        /**
         * Column name for Latitude attribute.
         */
        public static final String COL_LATITUDE = "Latitude";

        /**
         * Column name for Longitude attribute.
         */
        public static final String COL_LONGITUDE = "Longitude";

        /**
         * Column name for Serial Number attribute.
         */
        public static final String COL_SERIAL_NUMBER = "Serial_Number";

        /**
         * Column name for Measurement Unit attribute.
         */
        public static final String COL_MEASUREMENT_UNIT = "Measurement_Unit";

        /**
         * Column name for Measurement Type attribute.
         */
        public static final String COL_MEASUREMENT_TYPE = "Measurement_Type";

        /**
         * Column name for Device Version attribute.
         */
        public static final String COL_DEVICE_VERSION = "Device_Version";

        /**
         * Column name for Device Type attribute.
         */
        public static final String COL_DEVICE_TYPE = "Device_Type";
    }
    /**
     * Renaming this changes the SQLite table and the URI paths built from it. Existing databases
     * keep the old table name.
     */
    static String getTableName(){
        return "Field_Monitoring_Measurement";
    }

    /**
     * Time stamp, unit, type and raw value are NOT NULL, so inserts without them fail. Latitude
     * and longitude are stored as TEXT. CREATE TABLE fails if the table already exists.
     */
    static String createTableSql(){
        return "CREATE TABLE " + getTableName() + " ( "
                + Columns.COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Columns.COL_LATITUDE + " TEXT NULL, "
                + Columns.COL_LONGITUDE + " TEXT NULL, "
                + Columns.COL_TIME_STAMP + " DATETIME NOT NULL, "
                + Columns.COL_MEASUREMENT_UNIT + " TEXT NOT NULL, "
                + Columns.COL_MEASUREMENT_TYPE + " TEXT NOT NULL, "
                + Columns.COL_SERIAL_NUMBER + " TEXT NULL, "
                + Columns.COL_DEVICE_VERSION + " TEXT NULL, "
                + Columns.COL_DEVICE_TYPE + " TEXT NULL, "
                + Columns.COL_RAW_VALUE + " REAL NOT NULL "
                + ");";
    }
}
