/*
 * Room database with three abstract DAO accessors; AppDatabase_Impl supplies each as a lazily
 * created, cached instance.
 */
package nu.obtalix.ct007.room;

import android.arch.persistence.room.RoomDatabase;

public abstract class AppDatabase extends RoomDatabase {

    public abstract DataSetStructDao getDataSetStructDao();
    public abstract DataPointDao getDataPointDao();
    public abstract DataPointEnviroDao getDataPointEnviroDao();
}
