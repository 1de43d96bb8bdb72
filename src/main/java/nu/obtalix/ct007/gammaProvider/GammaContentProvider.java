/*
 * Content provider over two SQLite tables, field monitoring and stored readings, reached through
 * GammaUris.uriMatcher. Each operation matches the URI to a list or item code and does its work
 * only for list codes, while item codes fall through doing nothing. Static flags gate the writes:
 * with their current values, inserts throw, updates return 0 and deletes run. onCreate must run
 * before any other method, since each of them uses the dbHelper it builds.
 */
package nu.obtalix.ct007.gammaProvider;

import static nu.obtalix.ct007.gammaProvider.GammaUris.FIELD_MONITORING_ITEM_REQUEST;
import static nu.obtalix.ct007.gammaProvider.GammaUris.FIELD_MONITORING_LIST_REQUEST;
import static nu.obtalix.ct007.gammaProvider.GammaUris.STORED_READINGS_ITEM_REQUEST;
import static nu.obtalix.ct007.gammaProvider.GammaUris.STORED_READINGS_LIST_REQUEST;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class GammaContentProvider extends ContentProvider {
    /**
     * Static, so shared by every instance; with these values, insert throws and update returns 0
     * before opening any database, while delete proceeds.
     */
    private static boolean insertDisabled = true;
    private static boolean deleteDisabled = false;
    private static boolean updateDisabled = true;
    private GammaDatabaseHelper dbHelper;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rowsDeleted = 0;
        if(deleteDisabled){
            return 0;
        }
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // The database stays open, as query's cursors and other callers still read from it. Item
        // URIs and unmatched URIs delete nothing and return 0.
        switch(GammaUris.uriMatcher.match(uri)){
            case FIELD_MONITORING_LIST_REQUEST:
                // selection and selectionArgs pass straight to SQLiteDatabase.delete, so a null
                // selection removes every row, and the count of removed rows is returned.
                rowsDeleted = db.delete(FieldMonitoringTable.getTableName(), selection, selectionArgs);
                break;
            case STORED_READINGS_LIST_REQUEST:
                rowsDeleted = db.delete(StoredReadingsTable.getTableName(), selection, selectionArgs);
                break;
            case FIELD_MONITORING_ITEM_REQUEST:
                break;
            case STORED_READINGS_ITEM_REQUEST:
                break;
            default:
                break;
        }
        return rowsDeleted;
    }

    @Override
    public String getType(Uri uri) {
        String type = null;
        // List codes map to a dir MIME type and item codes to an item type; any other URI throws
        // instead of returning null.
        switch(GammaUris.uriMatcher.match(uri)){
            case FIELD_MONITORING_LIST_REQUEST:
            case STORED_READINGS_LIST_REQUEST:
                type = "vnd.android.cursor.dir/vnd.ct007.app";
                break;
            case FIELD_MONITORING_ITEM_REQUEST:
            case STORED_READINGS_ITEM_REQUEST:
                type = "vnd.android.cursor.item/vnd.ct007.app";
                break;
            default: throw new UnsupportedOperationException("URI " + uri + " is not supported.");
        }
        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id;
        if(insertDisabled){
            throw new UnsupportedOperationException("URI:" + uri + " Inserts not supported with this API.");
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // On success each branch notifies observers of the list URI and returns that table's Uri
        // with the new row id appended; because each table Uri's path is its table name plus s, id
        // 7 gives .../Field_Monitoring_Measurements/7, which the matcher reads back as an item
        // request.
        switch(GammaUris.uriMatcher.match(uri)){
            case FIELD_MONITORING_LIST_REQUEST:
                id = db.insert(FieldMonitoringTable.getTableName(), null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                return FieldMonitoringTable.fieldMonitoringUri.buildUpon().appendPath(String.valueOf(id)).build();

            case STORED_READINGS_LIST_REQUEST:
                id = db.insert(StoredReadingsTable.getTableName(), null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                return StoredReadingsTable.storedReadingsUri.buildUpon().appendPath(String.valueOf(id)).build();
            default:
                throw new UnsupportedOperationException("URI: " + uri + " not supported.");
        }
    }

    @Override
    public boolean onCreate() {
        Context context = getContext();
        // Only builds the helper; SQLiteOpenHelper waits to open or create gamma.db until the
        // first getReadableDatabase or getWritableDatabase call.
        dbHelper = new GammaDatabaseHelper(context);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Item codes and unmatched URIs leave cursor null, so callers get null rather than an
        // empty cursor.
        switch (GammaUris.uriMatcher.match(uri)){
            case FIELD_MONITORING_LIST_REQUEST:
                // Returns the whole table; projection, selection and sort order are ignored.
                SQLiteQueryBuilder fieldBuilder = new SQLiteQueryBuilder();
                fieldBuilder.setTables(FieldMonitoringTable.getTableName());
                // The seven nulls after db mean all columns, no WHERE clause or arguments, no
                // grouping, no HAVING and the default order.
                cursor = fieldBuilder.query(db, null, null, null, null, null, null);
                break;
            case STORED_READINGS_LIST_REQUEST:
                // Returns the whole table; projection, selection and sort order are ignored.
                SQLiteQueryBuilder storedBuilder = new SQLiteQueryBuilder();
                storedBuilder.setTables(StoredReadingsTable.getTableName());
                cursor = storedBuilder.query(db, null, null, null, null, null, null);
                break;
            case FIELD_MONITORING_ITEM_REQUEST:
                break;
            case STORED_READINGS_ITEM_REQUEST:
                break;
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Returns 0 on every path: with updateDisabled it exits here, and otherwise the item cases
        // below change nothing.
        if(updateDisabled){
            return 0;
        }
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        switch(GammaUris.uriMatcher.match(uri)){
            case FIELD_MONITORING_ITEM_REQUEST:
                break;
            case STORED_READINGS_ITEM_REQUEST:
                break;
        }
        db.close();
        return 0;
    }
}
