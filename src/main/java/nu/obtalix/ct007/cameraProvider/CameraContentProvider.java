/*
 * Exposes the two camera.db tables through a ContentProvider, routing every call through
 * CameraUris.uriMatcher, whose integer codes come from FieldMonitoringTable and
 * StoredReadingsTable. Only whole-table URIs reach the database: queries and deletes act on a
 * table, while row URIs are matched only by getType. onCreate must run first, because every other
 * method takes its database from the CameraDbHelper it builds. Three static flags, shared by every
 * instance in the process, decide which writes go ahead. With the values set here, inserts throw,
 * updates return 0 and deletes run.
 */
package nu.obtalix.ct007.cameraProvider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

/**
 * Provides access to the camera data via a Content Provider.
 */
public class CameraContentProvider extends ContentProvider {

	/**
	 * Built in onCreate, so a call that arrives before onCreate finds it null.
	 */
	private CameraDbHelper dbHelper;

	/** Restrict inserts. */
	private static boolean insertBlocked = true;

	/** Restrict deletes. */
	private static boolean deleteBlocked = false;

	/** Restrict updates. */
	private static boolean updateBlocked = true;

	/**
	 * Only the two table URIs delete anything. Row URIs and unknown URIs fall to default, and 0 is
	 * returned.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		int rowsAffected = 0;

		if (!deleteBlocked) {

			SQLiteDatabase db = dbHelper.getReadableDatabase();

			switch (CameraUris.uriMatcher.match(uri)) {
			// Support deletes of the whole table.
			case FieldMonitoringTable.tableId:

				// A null selection is handed unchanged to SQLiteDatabase.delete, which then
				// removes every row in the table and returns how many rows went.
				rowsAffected = db.delete(FieldMonitoringTable.TABLE_NAME,
						selection, selectionArgs);

				break;
			case StoredReadingsTable.tableId:

				rowsAffected = db.delete(StoredReadingsTable.TABLE_NAME,
						selection, selectionArgs);

				break;

			// Do nothing for all other URI.
			default:
			}
		}

		return rowsAffected;
	}

	/**
	 * Both tables share the same dir and item MIME strings, so the type tells a list from a single
	 * row but not one table from the other.
	 */
	@Override
	public String getType(Uri uri) {

		String mimeType = null;

		switch (CameraUris.uriMatcher.match(uri)) {
		// Return the mime type for the tables.
		case FieldMonitoringTable.tableId:
			mimeType = FieldMonitoringTable.CONTENT_TYPE;
			break;
		case StoredReadingsTable.tableId:
			mimeType = StoredReadingsTable.CONTENT_TYPE;
			break;

		// Return the mime type for the rows.
		case FieldMonitoringTable.rowId:

			mimeType = FieldMonitoringTable.CONTENT_ITEM_TYPE;
			break;
		case StoredReadingsTable.rowId:

			mimeType = StoredReadingsTable.CONTENT_ITEM_TYPE;
			break;

		// An unmatched URI throws here instead of returning null.
		default:
			throw new UnsupportedOperationException("URI " + uri
					+ " is not supported.");
		}

		return mimeType;

	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {

		Uri returnUri = null;

		// While insertBlocked is true, every call throws here, before the URI is matched or the
		// database is opened.
		if (insertBlocked) {
			throw new UnsupportedOperationException("URI:" + uri
					+ " Inserts not supported with this API.");
		}

		SQLiteDatabase db = dbHelper.getWritableDatabase();

		long id = 0;

		switch (CameraUris.uriMatcher.match(uri)) {
		case FieldMonitoringTable.tableId:

			id = db.insert(FieldMonitoringTable.TABLE_NAME, null, values);
			// Observers are notified on the table URI that was passed in, not on the new row's
			// URI.
			getContext().getContentResolver().notifyChange(uri, null);
			returnUri = FieldMonitoringTable.contentUri.buildUpon()
					.appendPath(String.valueOf(id)).build();
			break;

		case StoredReadingsTable.tableId:

			id = db.insert(StoredReadingsTable.TABLE_NAME, null, values);
			getContext().getContentResolver().notifyChange(uri, null);
			returnUri = StoredReadingsTable.contentUri.buildUpon()
					.appendPath(String.valueOf(id)).build();

			break;

		default:
			throw new UnsupportedOperationException("URI: " + uri
					+ " not supported.");
		}

		return returnUri;
	}

	@Override
	public boolean onCreate() {

		Context context = getContext();
		dbHelper = new CameraDbHelper(context);
		return true;
	}

	/**
	 * Every column and row of the matched table comes back, because projection, selection,
	 * arguments and sort order are not passed to the builder. Any other URI, row URIs included,
	 * gets a null cursor.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;

		SQLiteDatabase db = dbHelper.getReadableDatabase();

		switch (CameraUris.uriMatcher.match(uri)) {
		// Return all the rows in the table.
		case FieldMonitoringTable.tableId:

			SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
			queryBuilder.setTables(FieldMonitoringTable.TABLE_NAME);

			cursor = queryBuilder.query(db, null, null, null, null, null, null);
			break;

		case StoredReadingsTable.tableId:

			queryBuilder = new SQLiteQueryBuilder();
			queryBuilder.setTables(StoredReadingsTable.TABLE_NAME);

			cursor = queryBuilder.query(db, null, null, null, null, null, null);
			break;

		}
		return cursor;
	}

	/**
	 * numRowsAffected is never changed, so 0 is returned for every flag value and URI.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {

		int numRowsAffected = 0;

		if (!updateBlocked) {

			SQLiteDatabase db = dbHelper.getReadableDatabase();
			switch (CameraUris.uriMatcher.match(uri)) {
			// Do nothing for all other URI.
			default:
				db.close();
			}
		}

		return numRowsAffected;
	}

}
