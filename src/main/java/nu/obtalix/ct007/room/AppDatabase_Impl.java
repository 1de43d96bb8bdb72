/*
 * Concrete Room database that builds the SQLite open helper, tracks changes to the DataSetStruct,
 * DataPoint and DataPointEnviro tables, and hands out one DAO per type. Each getter creates its
 * DAO on first use and caches it in a volatile field, so later calls return the same object.
 */
package nu.obtalix.ct007.room;

import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;

public class AppDatabase_Impl extends AppDatabase {
  private volatile DataSetStructDao _dataSetStructDao;

  private volatile DataPointDao _dataPointDao;

  private volatile DataPointEnviroDao _dataPointEnviroDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The delegate with version 2 and the two hash strings go to RoomOpenHelper, which is
    // registered below as the SQLite callback so its create and open hooks run.
    final RoomOpenHelper _openHelper = new RoomOpenHelper(config, new OpenHelperDelegate(this, 2), "233447bfc03007887b267a4b4372d30a", "f83d261db0620f704e16400e27a74629");
    final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.builder(config.context);
    _sqliteConfigBuilder.name(config.name);
    _sqliteConfigBuilder.callback(_openHelper);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = _sqliteConfigBuilder.build();
    final SupportSQLiteOpenHelper _db = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _db;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    return new InvalidationTracker(this, "DataSetStruct","DataPoint","DataPointEnviro");
  }

  @Override
  public DataSetStructDao getDataSetStructDao() {
    // Double-checked locking: the unlocked read is the fast path, and the second null check inside
    // the lock stops two racing threads from each creating a DAO; volatile makes the finished
    // object visible to other threads.
    if (_dataSetStructDao != null) {
      return _dataSetStructDao;
    } else {
      synchronized(this) {
        if(_dataSetStructDao == null) {
          _dataSetStructDao = new DataSetStructDaoImpl(this);
        }
        return _dataSetStructDao;
      }
    }
  }

  @Override
  public DataPointDao getDataPointDao() {
    if (_dataPointDao != null) {
      return _dataPointDao;
    } else {
      synchronized(this) {
        if(_dataPointDao == null) {
          _dataPointDao = new DataPointDaoImpl(this);
        }
        return _dataPointDao;
      }
    }
  }

  @Override
  public DataPointEnviroDao getDataPointEnviroDao() {
    if (_dataPointEnviroDao != null) {
      return _dataPointEnviroDao;
    } else {
      synchronized(this) {
        if(_dataPointEnviroDao == null) {
          _dataPointEnviroDao = new DataPointEnviroDaoImpl(this);
        }
        return _dataPointEnviroDao;
      }
    }
  }
}
