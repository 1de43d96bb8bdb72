package nu.obtalix.ct007.cameraProvider;

import android.content.UriMatcher;
import android.net.Uri;

/**
 * Defines the top level URI variables for the Camera Content Provider.
 */
public class CameraUris {

	/**
	 * Content URIs built from baseUri reach the provider only while this matches its registered
	 * authority.
	 */
	static final String authority = "nu.obtalix.ct007.cameraProvider";
	static final Uri baseUri = Uri.parse("content://" + authority);

	/** An object that compares specified Uri strings with desired Uri patterns. */
	public static final UriMatcher uriMatcher = buildUriMatcher();

	/**
	 * Creates the static UriMatcher object for the camera content provider.
	 * 
	 * @return UriMatcher
	 */
	private static UriMatcher buildUriMatcher() {
		// URIs that match no pattern return NO_MATCH, which lands in each switch's default branch.
		UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

		uriMatcher.addURI(authority, FieldMonitoringTable.path,
				FieldMonitoringTable.tableId);
		// The "*" wildcard matches any single segment, so the id in a row URI is not checked to be
		// numeric.
		uriMatcher.addURI(authority, FieldMonitoringTable.path + "/*",
				FieldMonitoringTable.rowId);
		uriMatcher.addURI(authority, StoredReadingsTable.path,
				StoredReadingsTable.tableId);
		uriMatcher.addURI(authority, StoredReadingsTable.path + "/*",
				StoredReadingsTable.rowId);

		return uriMatcher;

	}
}
