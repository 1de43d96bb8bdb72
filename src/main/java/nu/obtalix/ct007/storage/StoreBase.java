package nu.obtalix.ct007.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import nu.obtalix.ct007.cameraProvider.CameraDbHelper;

/**
 * Base class for storing data in the local sqlite database.
 * 
 * Holds various members for the database and handles opening and closing for
 * subclasses.
 * 
 */
abstract class StoreBase {

	/** The application context. */
	protected Context context = null;

	/** My database. */
	protected CameraDbHelper dbHelper = null;

	/** My writable sqlite database. */
	protected SQLiteDatabase database = null;

	/**
	 * Constructor.
	 */
	public StoreBase(Context con) {
		context = con;
		dbHelper = new CameraDbHelper(context);
	}

	/**
	 * Open the database.
	 */
	protected void openDatabase() {

		// Reuses a handle that is already open, so repeated calls keep only one database open.
		if (database == null) {
			database = dbHelper.getWritableDatabase();
		}

	}

	/**
	 * Close the database.
	 */
	protected void closeDatabase() {

		if (database != null) {
			database.close();
			// Cleared so the next openDatabase() asks the helper for a new handle instead of
			// reusing a closed one.
			database = null;
		}

	}

}
