/*
 * Checks the cache ContentProvider through the app's ContentResolver: the "devicelist" path under
 * CONTENT_URI reaches the table of devices. Rows go in by bulk insert, one is deleted by id, and a
 * query shows what remains.
 */
package com.galdador.aopR2.iotmodule.data;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheProviderTest {

    /**
     * One device row: its id, its name and a STATUS of 1.
     */
    private static ContentValues device(long id, String name) {
        ContentValues values = new ContentValues();
        values.put(CacheProvider.DevicelistsTable.Column.ID, id);
        values.put(CacheProvider.DevicelistsTable.Column.DEVICE_NAME, name);
        values.put(CacheProvider.DevicelistsTable.Column.STATUS, 1);
        return values;
    }

    @Test
    public void cachesTheDeviceListThroughTheManifestsProvider() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri devices = Uri.withAppendedPath(CacheProvider.CONTENT_URI, "devicelist");
        // Three entries yield a count of 2, so the null entry is passed over and not counted.
        assertEquals(2, resolver.bulkInsert(devices, new ContentValues[]{device(5, "AM100"), null, device(6, "AM110")}));
        // Deleting by _id removes the row with id 5 and reports one row gone.
        assertEquals(1, resolver.delete(devices, "_id=?", new String[]{"5"}));

        Cursor cursor = resolver.query(devices, null, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        // Columns are read by their ColumnIdx positions, and the one row left is AM110's.
        assertEquals("AM110", cursor.getString(CacheProvider.DevicelistsTable.ColumnIdx.DEVICE_NAME));
        cursor.close();
    }
}
