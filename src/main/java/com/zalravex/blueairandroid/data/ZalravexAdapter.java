package com.zalravex.blueairandroid.data;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.zalravex.blueairandroid.utilities.Log;

public class ZalravexAdapter {
    final static String LOG_TAG = ZalravexAdapter.class.getSimpleName();

    /**
     * Returns date unchanged when it is positive. Otherwise it queries the largest dateColumn
     * value at uri, and falls back to defaultDate when the query returns no row or a NULL maximum. Query errors
     * are logged and rethrown, and the cursor is always closed.
     */
    private static long getLatestDataDate(ContentResolver cr, Uri uri, String dateColumn,
            long date, long defaultDate) {
        Log.d(LOG_TAG, "getLatestDataDate: lastDate = " + date + ", fallbackDate = "
            + defaultDate);

        if (date <= 0) {
            Cursor dbCursor = null;
            try {
                dbCursor = cr.query(uri, new String[]{"MAX(" + dateColumn + ")"}, null, null, null);

                Log.d(LOG_TAG, "getLatestDataDate: count() = " + dbCursor.getCount());
                // An empty cursor or a NULL maximum counts as "no data"; row 0 is read only after this check.
                if(dbCursor.getCount() > 0 && dbCursor.moveToPosition(0) && !dbCursor.isNull(0)) {
                    dbCursor.moveToPosition(0);
                    long latestDBStationDataRecordDate = dbCursor.getLong(0);
                    Log.d(LOG_TAG, "getLatestDataDate: latestDBStationDataDate: " + latestDBStationDataRecordDate);
                    date = latestDBStationDataRecordDate;
                } else {
                    Log.w(LOG_TAG, "getLatestDbDate: failed");

                    date = defaultDate;
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "getLatestDataDate: failed", e);
                throw e;
            } finally {
                if(dbCursor != null) {
                    dbCursor.close();
                }
            }
        }

        return date;
    }

    /**
     * Latest date in the location data table, which follows the current demo or default authority.
     */
    public static long getLatestStationDataDate(ContentResolver cr, long lastDate, long defaultDate) {
        return getLatestDataDate(cr, ZalravexContract.LocationDataEntry.getContentUri(),
            ZalravexContract.LocationDataEntry.COLUMN_DATE, lastDate, defaultDate);
    }

    /**
     * Same lookup against the device data table.
     */
    public static long getLatestDeviceDataDate(ContentResolver cr, long lastDate, long defaultDate) {
        return getLatestDataDate(cr, ZalravexContract.DeviceDataEntry.getContentUri(),
            ZalravexContract.DeviceDataEntry.COLUMN_DATE, lastDate, defaultDate);
    }

}
