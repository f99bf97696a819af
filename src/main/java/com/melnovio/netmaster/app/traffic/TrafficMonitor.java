/*
 * Keeps a lazily created singleton that measures data usage in two ways. Connectivity records are
 * snapshots of the device byte counters with network type, state and boot time. They are kept for
 * the current month in memory and in TrafficDatabase, and queryTotalUsage and queryMonthUsage turn
 * them into per-boot counter differences for today or the month. Per-app usage is counted while
 * mobile data is active: recordStart stores a baseline of per-uid counters, refreshUsage adds the
 * growth since that baseline to each app's stored cost, and END_COUNT or the midnight alarm closes
 * the baseline. Record changes, queries and counting actions are queued on one single-thread
 * executor and run in submission order; getAppTraffic refreshes on the caller's thread instead.
 */
package com.melnovio.netmaster.app.traffic;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.melnovio.netmaster.analytics.Analytics;
import com.melnovio.netmaster.util.DebugLog;
import com.melnovio.netmaster.util.PackageUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TrafficMonitor {

    /**
     * Created on the first getInstance call, which also runs init.
     */
    private static TrafficMonitor instance;
    /**
     * Application context, so the long-lived singleton holds no Activity.
     */
    private Context context;

    private BroadcastReceiver receiver;
    private TrafficDatabase database;
    private UsageListener listener;
    /**
     * Connectivity records of the current month in insertion order; null until the queued load has
     * run.
     */
    private List<TrafficRecord> records;

    /**
     * Per-app baseline counters plus carried cost; null when not counting, that is before a
     * START_COUNT or after a day end.
     */
    private List<AppTraffic> startSnapshot;

    /**
     * Single worker thread; tasks that touch records and startSnapshot run on it one after
     * another.
     */
    private ExecutorService executor;


    private TrafficMonitor(Context context) {
        this.context = context.getApplicationContext();
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Adds each app's cost, not its raw counter; a null or empty list gives 0.
     */
    public static long sumTraffic(List<AppTraffic> list) {
        long sum = 0;
        if (list != null && !list.isEmpty()) {
            for (AppTraffic traffic : list) {
                sum += traffic.getCostBytes();
            }
        }
        return sum;
    }

    /**
     * The first call builds the instance from the given context's application context and runs
     * init, which registers the receiver and schedules the midnight alarm.
     */
    public static TrafficMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new TrafficMonitor(context);
            instance.init();
        }
        return instance;
    }

    public static void openUsageSettings(Activity activity) {
        Intent intent = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
        activity.startActivity(intent);
    }

    public static void requestPhoneStatePermission(Fragment fragment) {
        // The result arrives in the fragment's permission callback with this request code.
        int REQ_CODE = 11;
        String permission = Manifest.permission.READ_PHONE_STATE;
        fragment.requestPermissions(new String[]{permission}, REQ_CODE);
    }

    /**
     * Rescans per-app counters and, for each app also in the baseline, stores end counter minus
     * start counter plus the cost already carried. For example, start 5,000 bytes with cost 1,000
     * and end 8,000 gives cost 4,000. Apps new since the baseline keep the cost AppTraffic starts
     * with, and baseline apps missing from the scan are left out of the save. Returns true without
     * saving when there is no baseline, otherwise the database result.
     */
    private boolean refreshUsage(Date date, boolean endDay) {
        DebugLog.trace();
        if (startSnapshot == null) {
            DebugLog.debug("not init, do nothing...");
            return true;
        }
        List<AppTraffic> endSnapshot = scanInternetApps();
        for (AppTraffic endItem : endSnapshot) {
            for (AppTraffic startItem : startSnapshot) {
                if (endItem.getPackageName().equals(startItem.getPackageName())) {
                    long costBytes = endItem.getTotalBytes() - startItem.getTotalBytes();
                    // A negative difference is only reported; it is still added to the cost below.
                    if (costBytes < 0) {
                        DebugLog.error("invalid costBytes: " + costBytes + " of package: " + endItem.getPackageName());
                        Analytics.getInstance().logEvent("Exception", "costBytes: " + costBytes + ", package: " + endItem.getPackageName());
                    }

                    endItem.setCostBytes(costBytes + startItem.getCostBytes());
                    break;
                }
            }
        }

        // A day end drops the baseline so the next START_COUNT builds a fresh one. Otherwise this
        // scan, with its summed costs, becomes the baseline, so the next refresh adds only growth
        // after it.
        if (endDay) {
            // if end
            startSnapshot = null;
        } else {
            startSnapshot = endSnapshot;
        }

        return database.saveAppTraffic(endSnapshot, date);
    }

    /**
     * Runs on whatever thread calls it; dispatchAction routes it through the executor.
     */
    private void handleAction(TrafficAction type) {
        DebugLog.debug("traffic type: " + type);

        switch (type) {
            case START_COUNT:
                recordStart();
                break;
            case UPDATE:
                refreshUsage(new Date(), false);
                break;
            case END_COUNT:
                refreshUsage(new Date(), true);
                break;
            default:
                break;
        }
    }

    /**
     * Before Android M this reports access without checking; from M on it asks AppOpsManager
     * whether the usage-stats op is allowed for this app's uid.
     */
    public static boolean hasUsageAccess(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            AppOpsManager appOps = (AppOpsManager) context
                    .getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOps.checkOpNoThrow("android:get_usage_stats",
                    android.os.Process.myUid(), context.getPackageName());
            return (mode == AppOpsManager.MODE_ALLOWED);
        }
    }

    /**
     * Spans local midnight of the given day to one 24-hour interval later minus 1 ms, e.g.
     * 00:00:00.000 to 23:59:59.999 on a day with no clock shift.
     */
    public static long[] dayRange(Date day) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(day);
        calendar.set(Calendar.HOUR_OF_DAY, 00);
        calendar.set(Calendar.MINUTE, 00);
        calendar.set(Calendar.SECOND, 00);
        calendar.set(Calendar.MILLISECOND, 00);
        long first = calendar.getTimeInMillis();
        long last = first + AlarmManager.INTERVAL_DAY - 1;
        return new long[]{first, last};
    }

    public static boolean hasPhoneStatePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * @return from 1st day of current month to current timestamp in millis
     */
    public static long[] monthRange() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        long end = calendar.getTimeInMillis();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 00);
        calendar.set(Calendar.MINUTE, 00);
        calendar.set(Calendar.SECOND, 00);
        calendar.set(Calendar.MILLISECOND, 00);
        long start = calendar.getTimeInMillis();
        return new long[]{start, end};
    }

    /**
     * Runs once per instance, guarded by receiver. The load task queues the real load behind
     * itself, so a START_COUNT dispatched below runs before records are loaded.
     */
    private void init() {
        if (receiver == null) {

            receiver = TrafficBroadCastReceiver.register(context);

            database = new TrafficDatabase(context);

            execute(new Runnable() {
                @Override
                public void run() {
                    loadRecordsAsync();
                }
            });

            if (isMobileConnected()) {
                dispatchAction(TrafficAction.START_COUNT);
            }

            // first alarm fires at the next midnight
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // Adding one to DAY_OF_WEEK moves to the next calendar day, so a call at 15:30 gives
            // 00:00 tomorrow.
            calendar.add(Calendar.DAY_OF_WEEK, 1);
            TrafficBroadCastReceiver.scheduleAlarm(context, TrafficBroadCastReceiver.ACTION_END_DAY_COUNT,
                    calendar.getTimeInMillis());
        }
    }

    private void loadRecordsAsync() {
        execute(new Runnable() {
            @Override
            public void run() {
                // Runs as a second queued task; rows removed by clearOldRecords are not loaded.
                database.clearOldRecords();

                records = database.loadRecords();
            }
        });
    }

    /**
     * Reads the device-wide counters now. With no active network the type is -1 and the state
     * UNKNOWN, which the usage queries treat as no network and do not store.
     */
    public TrafficRecord currentSnapshot() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        int type = -1;
        NetworkInfo.State state = NetworkInfo.State.UNKNOWN;
        if (activeNetwork != null) {
            type = activeNetwork.getType();
            state = activeNetwork.getState();
        }
        Calendar calendar = Calendar.getInstance();
        long currentTimeMillis = System.currentTimeMillis();
        long elapsedMillis = SystemClock.elapsedRealtime();
        // Same boot-time derivation as the connectivity record, so both kinds of record group into
        // one segment.
        calendar.setTimeInMillis(currentTimeMillis - elapsedMillis);
        return new TrafficRecord(
                type, state.name(),
                TrafficStats.getTotalRxBytes(), TrafficStats.getTotalTxBytes(),
                TrafficStats.getMobileRxBytes(), TrafficStats.getMobileTxBytes(),
                calendar.getTimeInMillis(), currentTimeMillis
        );
    }

    /**
     * When on mobile, refreshes per-app costs synchronously on the caller's thread before reading
     * the stored rows for the date.
     */
    public List<AppTraffic> getAppTraffic(Date date) {

        if (isMobileConnected()) {
            handleAction(TrafficAction.UPDATE);
        }

        return loadAppsForDate(date);
    }

    /**
     * Schedules the notify alarm for 22:00 of the current day, which is tomorrow's midnight minus
     * two hours. Called at 15:00, it first fires at 22:00 today; called after 22:00, the time has
     * passed, so AlarmManager fires it at once and then daily.
     */
    public void setUsageListener(UsageListener listener) {
        this.listener = listener;

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.add(Calendar.DAY_OF_WEEK, 1);
        calendar.add(Calendar.HOUR_OF_DAY, -2);
        TrafficBroadCastReceiver.scheduleAlarm(context, TrafficBroadCastReceiver.ACTION_END_DAY_NOTIFY,
                calendar.getTimeInMillis());
    }

    /**
     * Runs on the executor. When the first record is from a different month than now (first record
     * in March, now April), the list and old rows are cleared first, so records covers one month.
     * Before the queued load has run, the record is only stored, and the load then reads it.
     */
    public void addRecord(final TrafficRecord record) {

        execute(new Runnable() {
            @Override
            public void run() {
                if (records != null && records.size() > 0) {
                    Calendar firstCalendar = Calendar.getInstance();
                    firstCalendar.setTimeInMillis(records.get(0).getTime());
                    int firstMonth = firstCalendar.get(Calendar.MONTH);

                    Calendar nowCalendar = Calendar.getInstance();
                    nowCalendar.setTimeInMillis(System.currentTimeMillis());
                    int currentMonth = nowCalendar.get(Calendar.MONTH);
                    if (firstMonth != currentMonth) {
                        records.clear();
                        database.clearOldRecords();
                    }
                }
                if (records != null) {
                    records.add(record);
                }
                database.insertRecord(record);
            }
        });
    }

    /**
     * Queues the action so it runs after any record or query tasks already submitted.
     */
    public void dispatchAction(final TrafficAction type) {
        execute(new Runnable() {
            @Override
            public void run() {
                handleAction(type);
            }
        });
    }

    /**
     * Computes today's usage on the executor and delivers it as total and mobile bytes; with no
     * records both are 0.
     */
    public void queryTotalUsage(final UsageCallback callback) {
        if (callback == null) {
            return;
        }

        execute(new Runnable() {
            @Override
            public void run() {
                if (records == null || records.size() == 0) {
                    callback.onTotalUsage(0, 0);
                    return;
                }

                long totalSum = 0;
                long mobileSum = 0;
                long bootTime = 0;
                long startTotalBytes = 0;
                long startMobileBytes = 0;
                long endTotalBytes = 0;
                long endMobileBytes = 0;

                final int lastIndex = records.size() - 1;
                // The live counters are added so that usage up to now counts.
                TrafficRecord currentRecord = currentSnapshot();

                // With one stored record, the live snapshot is simply appended. Otherwise it is
                // appended only when its type and state equal the newest record's. If the newest
                // and the one before it also match, the newest is replaced, so a run on one
                // network keeps its first and latest records.
                if (currentRecord.getType() != -1) {
                    if (records.size() == 1) {
                        records.add(currentRecord);
                        database.insertRecord(currentRecord);
                    } else {
                        TrafficRecord newestRecord = records.get(lastIndex);
                        TrafficRecord previousRecord = records.get(lastIndex - 1);
                        if (currentRecord.getType() != newestRecord.getType()
                                || currentRecord.getState() != newestRecord.getState()) {
                            Analytics.getInstance().logError("DailyUsage", "last data not matched");
                            DebugLog.error("last data not matched!!");
                        } else {
                            if (newestRecord.getType() == previousRecord.getType()
                                    && newestRecord.getState() == previousRecord.getState()) {
                                records.remove(lastIndex);
                                database.removeLastRecord();
                            }
                            records.add(currentRecord);
                            database.insertRecord(currentRecord);
                        }
                    }
                }

                // Records before today's local midnight are skipped below.
                long[] range = dayRange(new Date());

                final int size = records.size();
                for (int i = 0; i < size; i++) {
                    TrafficRecord record = records.get(i);
                    if (record.getTime() < range[0]) {
                        continue;
                    }

                    long totalBytes = record.getTotalRxBytes() + record.getTotalTxBytes();
                    long mobileBytes = record.getMobileTxBytes() + record.getMobileRxBytes();

                    // Records of one boot share a boot time, but it comes from two clock reads and
                    // can shift a little, so differences up to 10,000 ms count as the same boot.
                    // bootTime starts at 0, so the first record in range opens a segment.
                    if (Math.abs(record.getBootTime() - bootTime) > 10000L) {
                        // new segment
                        bootTime = record.getBootTime();

                        // Closing the previous segment adds its growth to the sums, never a
                        // negative amount. Before the first segment, start and end are both 0 and
                        // add nothing.
                        if (endMobileBytes <= startMobileBytes) {
                            endMobileBytes = startMobileBytes;
                        }
                        if (endTotalBytes <= startTotalBytes) {
                            endTotalBytes = startTotalBytes;
                        }
                        totalSum += endTotalBytes - startTotalBytes;
                        mobileSum += endMobileBytes - startMobileBytes;

                        // A boot after the range start means the counters began at zero inside the
                        // range, so the whole reading counts. The baseline is 1, not 0, because 0
                        // marks an unset start in the branch below. Example: readings of 1,000
                        // then 4,000 under a boot before midnight, then a reboot with 500 and
                        // 1,500, give 3,000 + 1,499 = 4,499 total bytes.
                        if (record.getBootTime() > range[0]) {
                            startTotalBytes = 1;
                            startMobileBytes = 1;
                        } else {
                            startMobileBytes = mobileBytes;
                            startTotalBytes = totalBytes;
                        }
                        // The new segment ends at its first record until a later one comes.
                        endTotalBytes = totalBytes;
                        endMobileBytes = mobileBytes;
                    } else {

                        // same segment
                        if (startTotalBytes == 0) {
                            endTotalBytes = totalBytes;
                            startTotalBytes = totalBytes;
                        } else {
                            endTotalBytes = totalBytes;
                        }
                        if (startMobileBytes == 0) {
                            endMobileBytes = mobileBytes;
                            startMobileBytes = mobileBytes;
                        } else if (mobileBytes > startMobileBytes) {
                            endMobileBytes = mobileBytes;
                        } else {
                            endMobileBytes = startMobileBytes;
                        }
                    }

                }

                // Closes the last segment the same way: its growth clamped at 0, plus the earlier
                // segments.
                long totalUsage = (endTotalBytes <= startTotalBytes ? startTotalBytes : endTotalBytes) - startTotalBytes + totalSum;
                long mobileUsage = (endMobileBytes <= startMobileBytes ? startMobileBytes : endMobileBytes) - startMobileBytes + mobileSum;

                DebugLog.debug("totalUsage: " + totalUsage + ", totalMobile: " + mobileUsage + ", " + records.size());
                callback.onTotalUsage(totalUsage, mobileUsage);
            }
        });
    }

    /**
     * Commands are dropped, not run inline, when there is no executor.
     */
    public void execute(Runnable command) {
        if (executor != null) {
            executor.execute(command);
        }
    }

    /**
     * Changes the given items in place and returns the same list. For each installed package
     * requesting INTERNET that matches an item, the item's total becomes the uid's current counter
     * minus its stored total. For example, 12,500 now and 10,000 stored gives 2,500; a negative
     * result leaves the item unchanged. The list is then ordered by total bytes, largest first.
     */
    public List<AppTraffic> sortByTraffic(List<AppTraffic> appTraffic) {

        List<PackageInfo> packages = PackageUtils.getInstalledPackages(context, PackageManager.GET_PERMISSIONS);
        for (PackageInfo packageInfo : packages) {
            String[] permissions = packageInfo.requestedPermissions;
            if (permissions != null && permissions.length > 0) {
                for (String str : permissions) {
                    if (Manifest.permission.INTERNET.equals(str)) {

                        // refresh
                        for (AppTraffic item : appTraffic) {
                            if (item.getPackageName().equals(packageInfo.packageName)) {
                                int uid = packageInfo.applicationInfo.uid;
                                long allTraffic = TrafficStats.getUidRxBytes(uid) + TrafficStats.getUidTxBytes(uid);
                                long costBytes = allTraffic - item.getTotalBytes();
                                if (costBytes >= 0) {
                                    item.setTotalBytes(costBytes);
                                }
                                break;
                            }
                        }
                        break;
                    }
                }
            }
        }


        Collections.sort(appTraffic, new Comparator<AppTraffic>() {
            @Override
            public int compare(AppTraffic lhs, AppTraffic rhs) {
                return compareTraffic(lhs, rhs);
            }

            private int compareTraffic(AppTraffic lhs, AppTraffic rhs) {
                if (lhs.getTotalBytes() > rhs.getTotalBytes()) {
                    return -1;
                } else if (lhs.getTotalBytes() < rhs.getTotalBytes()) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
        return appTraffic;
    }

    /**
     * Cancels the notify alarm; the matching PendingIntent is rebuilt from the same action and
     * request code.
     */
    public void stopListening() {
        TrafficBroadCastReceiver.cancelAlarm(context, TrafficBroadCastReceiver.ACTION_END_DAY_NOTIFY);
        listener = null;
    }

    /**
     * Uses the same walk as queryTotalUsage, over records since the 1st of the month, with two
     * differences. Records before the range are logged as they are skipped, and within a boot the
     * mobile end keeps the largest reading seen rather than the latest.
     */
    public void queryMonthUsage(final UsageCallback callback) {
        if (callback == null) {
            return;
        }
        execute(new Runnable() {
            @Override
            public void run() {
                if (records == null || records.size() == 0) {
                    callback.onMonthUsage(0, 0);
                    return;
                }


                long[] range = monthRange();
                long totalSum = 0;
                long mobileSum = 0;
                long bootTime = 0;
                long startTotalBytes = 0;
                long startMobileBytes = 0;
                long endTotalBytes = 0;
                long endMobileBytes = 0;

                final int lastIndex = records.size() - 1;
                TrafficRecord currentRecord = currentSnapshot();

                // Appends or replaces the live snapshot under the same rules as the daily query.
                if (currentRecord.getType() != -1) {
                    if (records.size() == 1) {
                        records.add(currentRecord);
                        database.insertRecord(currentRecord);
                    } else {

                        TrafficRecord newestRecord = records.get(lastIndex);
                        TrafficRecord previousRecord = records.get(lastIndex - 1);

                        if (currentRecord.getType() == newestRecord.getType()
                                && currentRecord.getState() == newestRecord.getState()) {

                            if (newestRecord.getType() == previousRecord.getType()
                                    && newestRecord.getState() == previousRecord.getState()) {
                                records.remove(lastIndex);
                                database.removeLastRecord();
                            }
                            records.add(currentRecord);
                            database.insertRecord(currentRecord);
                        } else {
                            Analytics.getInstance().logError("CurMonthWifiUsage", "last data not matched");
                            DebugLog.error("last data not matched!!");
                        }
                    }
                }

                final int size = records.size();
                for (int i = 0; i < size; i++) {
                    TrafficRecord record = records.get(i);
                    if (record.getTime() < range[0]) {
                        Analytics.getInstance().logError("MonthlyUsage", "");
                        continue;
                    }
                    long totalBytes = record.getTotalRxBytes() + record.getTotalTxBytes();
                    long mobileBytes = record.getMobileTxBytes() + record.getMobileRxBytes();
                    if (Math.abs(record.getBootTime() - bootTime) > 10000L) {
                        // new segment
                        bootTime = record.getBootTime();

                        if (endMobileBytes <= startMobileBytes) {
                            endMobileBytes = startMobileBytes;
                        }
                        if (endTotalBytes <= startTotalBytes) {
                            endTotalBytes = startTotalBytes;
                        }
                        totalSum += endTotalBytes - startTotalBytes;
                        mobileSum += endMobileBytes - startMobileBytes;

                        // Same baseline rule as the daily walk: 1 marks a boot inside the month.
                        if (record.getBootTime() > range[0]) {
                            startTotalBytes = 1;
                            startMobileBytes = 1;
                        } else {
                            startMobileBytes = mobileBytes;
                            startTotalBytes = totalBytes;
                        }
                        endTotalBytes = totalBytes;
                        endMobileBytes = mobileBytes;

                    } else {
                        // same segment
                        if (startTotalBytes == 0) {
                            endTotalBytes = totalBytes;
                            startTotalBytes = totalBytes;
                        } else {
                            endTotalBytes = totalBytes;
                        }


                        if (startMobileBytes == 0) {
                            endMobileBytes = mobileBytes;
                            startMobileBytes = mobileBytes;
                        } else if (mobileBytes > endMobileBytes) {
                            endMobileBytes = mobileBytes;
                        }
                    }
                }

                long totalUsage = (endTotalBytes <= startTotalBytes ? startTotalBytes : endTotalBytes) - startTotalBytes + totalSum;
                long mobileUsage = (endMobileBytes <= startMobileBytes ? startMobileBytes : endMobileBytes) - startMobileBytes + mobileSum;
                DebugLog.debug("totalUsage: " + totalUsage + ", totalMobile: " + mobileUsage + ", " + records.size());
                callback.onMonthUsage(totalUsage, mobileUsage);
            }
        });
    }

    /**
     * Builds the baseline from a fresh per-app scan and today's stored costs, so counting resumes
     * where today's saved totals stopped. Does nothing if a baseline already exists.
     */
    public void recordStart() {
        DebugLog.trace();
        if (startSnapshot != null) {
            DebugLog.error("null mStartTrafficList");
            return;
        }

        // take a snapshot of current app data usage
        List<AppTraffic> snapshot = scanInternetApps();
        List<AppTraffic> apps = database.queryAppTraffic(new Date());
        // Each stored app matched in the scan carries its cost into the baseline and is removed
        // from apps. The break right after the removal stops the loop from going on over the
        // changed list, which would throw.
        if (apps.size() > 0) {
            for (AppTraffic snapItem : snapshot) {
                for (AppTraffic app : apps) {
                    if (snapItem.getPackageName().equals(app.getPackageName())) {
                        snapItem.setCostBytes(app.getCostBytes());
                        apps.remove(app);
                        break;
                    }
                }
            }
        }
        // A stored app left unmatched has no bytes now, as after a reboot. It joins the baseline at
        // 0 with its stored cost, so the next save adds to that cost instead of replacing it.
        for (AppTraffic app : apps) {
            app.setTotalBytes(0);
        }
        snapshot.addAll(apps);
        startSnapshot = snapshot;
    }

    /**
     * Queued from the midnight alarm after a counter snapshot. The closing save is dated one day
     * back, to the day that just ended. A new baseline is then built at once so counting
     * continues; off mobile, nothing happens.
     */
    public void finishPreviousDay() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.DAY_OF_WEEK, -1);
        if (isMobileConnected()) {
            refreshUsage(calendar.getTime(), true);
            recordStart();
        }
    }

    /**
     * Refreshes and loads today's apps with a positive cost, takes the icons of up to three of
     * them in list order, and sends their summed cost. With no listener the refresh still runs.
     */
    public void notifyListener() {
        List<AppTraffic> items = getAppTraffic(new Date());
        Drawable[] drawable = new Drawable[3];
        for (int i = 0; i < items.size() && i < drawable.length; i++) {
            drawable[i] = items.get(i).getIcon();
        }

        if (listener != null) {
            listener.onUsageNotify(sumTraffic(items), drawable);
        }
    }

    /**
     * True when the active network's type is mobile, whatever its connection state.
     */
    public boolean isMobileConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Keeps only rows with a positive cost and fills in icon and label. A package no longer
     * installed gets the default activity icon and the label invalid.
     */
    private List<AppTraffic> loadAppsForDate(Date date) {
        List<AppTraffic> list = database.queryAppTraffic(date);

        PackageManager packageManager = context.getPackageManager();
        List<AppTraffic> rets = new ArrayList<>();
        for (AppTraffic item : list) {
            if (item.getCostBytes() > 0) {
                rets.add(item);
                try {
                    PackageInfo packageInfo = packageManager.getPackageInfo(item.getPackageName(), 0);
                    item.setIcon(packageInfo.applicationInfo.loadIcon(packageManager));
                    item.setLabel((String) packageInfo.applicationInfo.loadLabel(packageManager));
                } catch (PackageManager.NameNotFoundException e) {
                    item.setIcon(packageManager.getDefaultActivityIcon());
                    item.setLabel("invalid");
                    DebugLog.error("", "NameNotFoundException " + item.getPackageName());
                }
            }
        }
        return rets;
    }

    public List<Date> getRecordDates() {
        return database.queryRecordDates();
    }

    /**
     * Returns current per-uid byte counters for every installed package, other than this app, that
     * requests INTERNET. TrafficStats returns UNSUPPORTED (-1) for unavailable counters, so such
     * sums and zero traffic are left out by the greater-than-zero test.
     */
    public List<AppTraffic> scanInternetApps() {
        List<AppTraffic> appTraffics = new ArrayList<>();
        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> packages = PackageUtils.getInstalledPackages(context, PackageManager.GET_PERMISSIONS);

        for (PackageInfo info : packages) {
            // ignore current app
            if (context.getPackageName().equals(info.applicationInfo.packageName)) {
                DebugLog.debug("ignore self package.");
                continue;
            }

            String[] permissions = info.requestedPermissions;
            if (permissions != null && permissions.length > 0) {
                for (String str : permissions) {
                    if (Manifest.permission.INTERNET.equals(str)) {
                        int uid = info.applicationInfo.uid;
                        long trafficBytes = TrafficStats.getUidRxBytes(uid) + TrafficStats.getUidTxBytes(uid);
                        if (trafficBytes > 0) {
                            AppTraffic appTraffic = new AppTraffic(info.packageName);
                            appTraffic.setLabel((String) info.applicationInfo.loadLabel(packageManager));
                            appTraffic.setIcon(info.applicationInfo.loadIcon(packageManager));
                            appTraffic.setTotalBytes(trafficBytes);
                            appTraffics.add(appTraffic);
                        }
                        // Only the first INTERNET entry matters, so scanning of the permission
                        // list stops here.
                        break;
                    }
                }

            }
        }
        return appTraffics;
    }

    /**
     * handleAction maps these to recordStart, a non-closing refresh and a closing refresh.
     */
    public enum TrafficAction {
        START_COUNT, UPDATE, END_COUNT
    }

    /**
     * Both methods are empty, so a caller overrides only the result it needs.
     */
    public static class UsageCallback {

        public void onTotalUsage(long usageTotal, long usageMobile) {

        }

        public void onMonthUsage(long usageTotal, long usageMobile) {

        }
    }
}
