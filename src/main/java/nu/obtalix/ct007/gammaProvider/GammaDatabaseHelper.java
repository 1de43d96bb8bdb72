/*
 * SQLiteOpenHelper for gamma.db at version 2: a new database gets both tables from their
 * createTableSql strings, and an upgrade from version 1 creates only the stored readings table,
 * while upgrades from other versions change nothing.
 */
package nu.obtalix.ct007.gammaProvider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class GammaDatabaseHelper extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "gamma.db";

    public GammaDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(FieldMonitoringTable.createTableSql());
        db.execSQL(StoredReadingsTable.createTableSql());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if(oldVersion == 1){
            db.execSQL(StoredReadingsTable.createTableSql());
        }
    }
}
