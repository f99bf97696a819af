/*
 * SQLite store with two tables: a log of device-wide counter snapshots, appended and read back in
 * insertion order, and per-app daily rows keyed by package and day. Day keys come from
 * TrafficMonitor.dayRange, so every time within a day maps to the same key, and a later save for
 * that day overwrites the earlier row. clearOldRecords trims the snapshot log at the start of the
 * current month. Each method opens the database through the helper when it is called.
 */
package com.melnovio.netmaster.app.traffic;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melnovio.netmaster.util.DebugLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Device counter records, and per-app usage by day (a day is stored as its local midnight).
 */
public class TrafficDatabase extends SQLiteOpenHelper {
    private static final String NAME = "traffic.db";
    private static final String RECORDS = "records";
    private static final String APPS = "app_traffic";

    public TrafficDatabase(Context context) {
        // Schema version 1; onUpgrade does nothing, so raising the version alone leaves both
        // tables as they are.
        super(context, NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The state column holds the enum's name, which TrafficRecord turns back into a constant
        // with valueOf; counters and times are stored as integers.
        db.execSQL("CREATE TABLE " + RECORDS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER,"
                + " state TEXT, total_rx INTEGER, total_tx INTEGER, mobile_rx INTEGER, mobile_tx INTEGER,"
                + " boot_time INTEGER, time INTEGER)");
        // The composite key (package, day) allows one row per app per day, which the
        // CONFLICT_REPLACE insert in saveAppTraffic relies on.
        db.execSQL("CREATE TABLE " + APPS + " (package TEXT, day INTEGER, total INTEGER, cost INTEGER,"
                + " PRIMARY KEY (package, day))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insertRecord(TrafficRecord record) {
        ContentValues values = new ContentValues();
        values.put("type", record.getType());
        // name() gives exactly the string that NetworkInfo.State.valueOf in TrafficRecord accepts
        // when the row is read back.
        values.put("state", record.getState().name());
        values.put("total_rx", record.getTotalRxBytes());
        values.put("total_tx", record.getTotalTxBytes());
        values.put("mobile_rx", record.getMobileRxBytes());
        values.put("mobile_tx", record.getMobileTxBytes());
        values.put("boot_time", record.getBootTime());
        values.put("time", record.getTime());
        getWritableDatabase().insert(RECORDS, null, values);
    }

    /**
     * Removes the newest record.
     */
    public void removeLastRecord() {
        // The subquery picks the highest _id, which AUTOINCREMENT gives to the latest insert; on
        // an empty table MAX is NULL, the comparison is never true and nothing is deleted.
        getWritableDatabase().delete(RECORDS, "_id = (SELECT MAX(_id) FROM " + RECORDS + ")", null);
    }

    /**
     * @return the stored records, oldest first
     */
    public List<TrafficRecord> loadRecords() {
        List<TrafficRecord> records = new ArrayList<>();
        // Ordering by _id rather than by time keeps insertion order even if the clock stepped back
        // between two inserts.
        try (Cursor c = getReadableDatabase().query(RECORDS, new String[]{"type", "state", "total_rx",
                "total_tx", "mobile_rx", "mobile_tx", "boot_time", "time"}, null, null, null, null, "_id")) {
            while (c.moveToNext()) {
                // Column indexes follow the projection order above; an unknown state name makes
                // valueOf throw IllegalArgumentException out of this method.
                records.add(new TrafficRecord(c.getInt(0), c.getString(1), c.getLong(2), c.getLong(3),
                        c.getLong(4), c.getLong(5), c.getLong(6), c.getLong(7)));
            }
        }
        return records;
    }

    /**
     * Drops the records from before the first of the current month.
     */
    public void clearOldRecords() {
        // Rows are compared by their time column against the start of the current month in
        // milliseconds; a record taken exactly at that instant is kept.
        getWritableDatabase().delete(RECORDS, "time < ?",
                new String[]{String.valueOf(TrafficMonitor.monthRange()[0])});
    }

    /**
     * Stores each app's total and cost under date, replacing that day's earlier row of the package.
     */
    public boolean saveAppTraffic(List<AppTraffic> list, Date date) {
        // Every row of this call gets the same key, the midnight that starts the day of date. For
        // example, saves at 09:00 and 21:00 on one day both land on that midnight, and the second
        // save replaces the first.
        long day = TrafficMonitor.dayRange(date)[0];
        SQLiteDatabase db = getWritableDatabase();
        // One transaction, so either the whole list is written or none of it is.
        db.beginTransaction();
        try {
            for (AppTraffic app : list) {
                ContentValues values = new ContentValues();
                values.put("package", app.getPackageName());
                values.put("day", day);
                values.put("total", app.getTotalBytes());
                values.put("cost", app.getCostBytes());
                // insertWithOnConflict returns -1 on failure; returning here skips
                // setTransactionSuccessful, so endTransaction in finally rolls back the rows
                // already written.
                if (db.insertWithOnConflict(APPS, null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1) {
                    return false;
                }
            }
            db.setTransactionSuccessful();
            return true;
        } catch (RuntimeException e) {
            DebugLog.error("saveAppTraffic: " + e);
            return false;
        } finally {
            db.endTransaction();
        }
    }

    public List<AppTraffic> queryAppTraffic(Date date) {
        List<AppTraffic> list = new ArrayList<>();
        // The lookup uses the same dayRange key as saving, so any time within the day finds its
        // rows. Rowid order lists rows first-inserted first, and a replaced row comes last because
        // REPLACE deletes the old row and inserts a new one.
        try (Cursor c = getReadableDatabase().query(APPS, new String[]{"package", "total", "cost"}, "day = ?",
                new String[]{String.valueOf(TrafficMonitor.dayRange(date)[0])}, null, null, "rowid")) {
            while (c.moveToNext()) {
                AppTraffic app = new AppTraffic(c.getString(0));
                app.setTotalBytes(c.getLong(1));
                app.setCostBytes(c.getLong(2));
                list.add(app);
            }
        }
        return list;
    }

    /**
     * @return the days that have per-app rows, oldest first
     */
    public List<Date> queryRecordDates() {
        List<Date> dates = new ArrayList<>();
        // distinct=true collapses the many package rows of one day into a single date; a day with
        // no app rows never appears.
        try (Cursor c = getReadableDatabase().query(true, APPS, new String[]{"day"}, null, null, null, null,
                "day", null)) {
            while (c.moveToNext()) {
                // Each date is the stored midnight, not the time that was passed to
                // saveAppTraffic.
                dates.add(new Date(c.getLong(0)));
            }
        }
        return dates;
    }
}
