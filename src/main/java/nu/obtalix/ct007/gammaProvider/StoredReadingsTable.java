package nu.obtalix.ct007.gammaProvider;

import android.net.Uri;

public class StoredReadingsTable {
    /**
     * Same as the list path GammaUris matches (table name plus "s"), so a row URI is this plus an
     * id segment.
     */
    public static final Uri storedReadingsUri = GammaUris.baseUri.buildUpon().appendPath("StoredReadings_Measurements").build();

    /**
     * The same ten columns as FieldMonitoringTable, plus check-in seconds, phone type, operating
     * system and battery level.
     */
    static public class Columns {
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
        /**
         * Column name for Check in Seconds attribute.
         */
        public static final String COL_CHECK_IN_SECONDS = "Check_in_seconds";
        /**
         * Column name for Phone Type attribute.
         */
        public static final String COL_PHONE_TYPE = "Phone_Type";
        /**
         * Column name for Operating System attribute.
         */
        public static final String COL_OPERATING_SYSTEM = "Operating_System";
        /**
         * Column name for Battery Level attribute.
         */
        public static final String COL_BATTERY_LEVEL = "Battery_Level";
    }

    /**
     * Renaming this changes the table, the URI paths built from it, and the table the version-1
     * upgrade creates.
     */
    static String getTableName(){
        return "StoredReadings_Measurement";
    }

    /**
     * Battery level is TEXT NOT NULL, so every insert must supply it. The other three added
     * columns accept null. There is no IF NOT EXISTS, so running this twice on one database fails.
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
                + Columns.COL_RAW_VALUE + " REAL NOT NULL, "
                + Columns.COL_CHECK_IN_SECONDS + " TEXT NULL, "
                + Columns.COL_PHONE_TYPE + " TEXT NULL, "
                + Columns.COL_OPERATING_SYSTEM + " TEXT NULL, "
                + Columns.COL_BATTERY_LEVEL + " TEXT NOT NULL "
                + ");";
    }
}
