package nu.obtalix.gammaguard;

import android.content.ContentResolver;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nu.obtalix.ct007.cameraProvider.FieldMonitoringTable;
import nu.obtalix.ct007.cameraProvider.StoredReadingsTable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** J17: the readings the running app stores, read and deleted by another app through the content providers. */
@RunWith(RobolectricTestRunner.class)
public class StoredReadingsProviderTest {

    final AppHost host = new AppHost();

    @After
    public void close() {
        ShareHost.close(host);
    }

    @Test
    public void providersAnswerQueryAndDelete() {
        host.start();
        ContentResolver resolver = host.app.getContentResolver();
        // TimerService stores a reading every second; its first one creates the database (another
        // app asks later: two helpers creating camera.db at once collide, see the report).
        host.idle(2000);
        assertTrue("no stored readings", host.waitFor(5_000, () -> count(resolver, StoredReadingsTable.contentUri) >= 2));

        String first;
        try (Cursor rows = resolver.query(StoredReadingsTable.contentUri, null, null, null, null)) {
            rows.moveToFirst();
            first = rows.getString(rows.getColumnIndex(StoredReadingsTable.COLUMN_ID));
            assertEquals("Gamma", rows.getString(rows.getColumnIndex(StoredReadingsTable.COLUMN_MEASUREMENT_TYPE)));
            assertNotNull(rows.getString(rows.getColumnIndex(StoredReadingsTable.COLUMN_TIMESTAMP)));
        }
        // Another client's cursor, opened before the delete, still reads after it.
        try (Cursor open = resolver.query(StoredReadingsTable.contentUri, null, null, null, null)) {
            assertEquals(1, resolver.delete(StoredReadingsTable.contentUri, StoredReadingsTable.COLUMN_ID + " = ?", new String[] { first }));
            assertTrue(open.getCount() >= 1);
        }
        try (Cursor rows = resolver.query(StoredReadingsTable.contentUri, null, null, null, null)) {
            assertTrue(rows.getCount() >= 1);
            while (rows.moveToNext()) {
                assertTrue(!first.equals(rows.getString(rows.getColumnIndex(StoredReadingsTable.COLUMN_ID))));
            }
        }
        assertEquals(0, count(resolver, FieldMonitoringTable.contentUri));
        assertEquals(0, resolver.delete(FieldMonitoringTable.contentUri, null, null));

        // The other provider version answers on its own authority; nothing writes its tables.
        Uri gammaReadings = Uri.parse("content://nu.obtalix.ct007.gammaProvider/StoredReadings_Measurements");
        Uri gammaMonitoring = Uri.parse("content://nu.obtalix.ct007.gammaProvider/Field_Monitoring_Measurements");
        assertEquals(0, count(resolver, gammaReadings));
        assertEquals(0, count(resolver, gammaMonitoring));
        try (Cursor open = resolver.query(gammaReadings, null, null, null, null)) {
            assertEquals(0, resolver.delete(gammaReadings, null, null));
            assertEquals(0, open.getCount());
        }

        // Both are there for other apps: registered as exported.
        for (String authority : new String[] { "nu.obtalix.ct007.cameraProvider", "nu.obtalix.ct007.gammaProvider" }) {
            ProviderInfo info = host.app.getPackageManager().resolveContentProvider(authority, 0);
            assertTrue(authority, info != null && info.exported);
        }
    }

    static int count(ContentResolver resolver, Uri uri) {
        try (Cursor rows = resolver.query(uri, null, null, null, null)) {
            return rows.getCount();
        }
    }
}
