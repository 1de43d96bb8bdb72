/*
 * Opens camera.db at schema version 2. It creates both measurement tables when the database is
 * first made and adds the stored readings table when it upgrades a version 1 database.
 */
package nu.obtalix.ct007.cameraProvider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Manages the camera.db database.
 */
public class CameraDbHelper extends SQLiteOpenHelper {

	public CameraDbHelper(Context context) {

		super(context, "camera.db", null, 2);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		db.execSQL(FieldMonitoringTable.createTableSql());
		db.execSQL(StoredReadingsTable.createTableSql());

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Any other old version leaves the schema as it is.
		if (oldVersion == 1) {

			db.execSQL(StoredReadingsTable.createTableSql());

		}

	}

}
