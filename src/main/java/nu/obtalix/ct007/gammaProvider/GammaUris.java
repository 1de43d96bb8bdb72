/*
 * Holds the provider authority, its base content URI and the shared UriMatcher that maps
 * table-name paths to the four request codes GammaContentProvider switches on.
 */
package nu.obtalix.ct007.gammaProvider;

import android.content.UriMatcher;
import android.net.Uri;

public class GammaUris {
    static final String AUTHORITY = "nu.obtalix.ct007.gammaProvider";
    static final Uri baseUri = Uri.parse("content://" + AUTHORITY);
    /**
     * Built before the int fields below in textual order, but those are compile-time constants
     * inlined into buildUriMatcher, so the matcher registers their real values.
     */
    public static final UriMatcher uriMatcher = buildUriMatcher();
    static final int FIELD_MONITORING_LIST_REQUEST = 100;
    static final int FIELD_MONITORING_ITEM_REQUEST = 200;
    static final int STORED_READINGS_LIST_REQUEST = 101;
    static final int STORED_READINGS_ITEM_REQUEST = 201;

    /**
     * Matches a URI to 4 different URI types.
     * @return {@link android.content.UriMatcher}
     */
    private static UriMatcher buildUriMatcher(){
        // With NO_MATCH as the root code, unknown URIs match as -1 and reach the provider's
        // default branches.
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(AUTHORITY, FieldMonitoringTable.getTableName() + "s", FIELD_MONITORING_LIST_REQUEST);
        // The * segment accepts any single path segment, so .../Field_Monitoring_Measurements/42
        // and .../Field_Monitoring_Measurements/abc both give 200.
        matcher.addURI(AUTHORITY, FieldMonitoringTable.getTableName() + "s/*", FIELD_MONITORING_ITEM_REQUEST);
        matcher.addURI(AUTHORITY, StoredReadingsTable.getTableName() + "s", STORED_READINGS_LIST_REQUEST);
        matcher.addURI(AUTHORITY, StoredReadingsTable.getTableName() + "s/*", STORED_READINGS_ITEM_REQUEST);
        return matcher;
    }
}
