/*
 * Drives the traffic monitor through broadcasts, alarms and restarts, then checks what lands in
 * TrafficDatabase and what the usage queries report. Device counters are set through the shadowed
 * TrafficStats and per-app counters through installed uids, and every read follows a drain so the
 * executor's work is finished. The usage cases store records as an earlier process would have,
 * restart off-line, and compare the results with totals worked out by hand from those records.
 */
package com.melnovio.netmaster.app.traffic;

import static android.net.ConnectivityManager.TYPE_MOBILE;
import static android.net.ConnectivityManager.TYPE_WIFI;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.melnovio.netmaster.app.AppTestBase;
import com.melnovio.netmaster.app.network.NetworkMonitor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class TrafficMonitorTest extends AppTestBase {
    /**
     * AlarmManager.INTERVAL_DAY is 24 hours in milliseconds, used to step a date one day back.
     */
    private static final long DAY = AlarmManager.INTERVAL_DAY;

    private final Date today = new Date();
    /**
     * Both dates are fixed when the test instance is created; the tests that move the clock
     * forward do not use them.
     */
    private final Date yesterday = new Date(today.getTime() - DAY);

    private TrafficDatabase database() throws InterruptedException {
        // Draining first makes rows written by queued work visible; the new helper opens the same
        // traffic.db the monitor writes.
        drain();
        return new TrafficDatabase(app);
    }

    private long cost(Date date, String packageName) throws InterruptedException {
        for (AppTraffic app : database().queryAppTraffic(date)) {
            if (app.getPackageName().equals(packageName)) {
                return app.getCostBytes();
            }
        }
        // -1 means the package has no row for that day.
        return -1;
    }

    private void fireAlarm(String action) throws InterruptedException {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (action.equals(intent.getAction())) {
                // Android hands the alarm's explicit broadcast to the manifest's receiver alone;
                // Robolectric would hand it to the registered receiver of that class too.
                new TrafficBroadCastReceiver().onReceive(app, intent);
            }
        }
        // drain lets the work the receiver queued finish before the caller reads anything.
        drain();
    }

    /**
     * month picks queryMonthUsage, otherwise queryTotalUsage; either way the result is {total,
     * mobile}.
     */
    private long[] usage(boolean month) throws InterruptedException {
        long[] usage = new long[2];
        TrafficMonitor.UsageCallback callback = new TrafficMonitor.UsageCallback() {
            @Override
            public void onTotalUsage(long usageTotal, long usageMobile) {
                usage[0] = usageTotal;
                usage[1] = usageMobile;
            }

            @Override
            public void onMonthUsage(long usageTotal, long usageMobile) {
                // Month results go through onTotalUsage, so both queries fill the same array.
                onTotalUsage(usageTotal, usageMobile);
            }
        };
        if (month) {
            monitor().queryMonthUsage(callback);
        } else {
            monitor().queryTotalUsage(callback);
        }
        drain();
        return usage;
    }

    /** Stores records as an earlier run of the app would have, and starts the monitor on them off-line. */
    private long[] usageOf(boolean month, TrafficRecord... records) throws Exception {
        TrafficDatabase database = database();
        // Clearing the table first leaves exactly the given records for the restart to load.
        database.getWritableDatabase().delete("records", null, null);
        for (TrafficRecord record : records) {
            database.insertRecord(record);
        }
        // Off-line at restart, so the figures come from the given records alone.
        setActiveNetwork(null);
        restart();
        return usage(month);
    }

    private static TrafficRecord record(long total, long mobile, long boot, long time) {
        // A connected mobile record with receive counters only; for example, record(1000, 1000,
        // before, t) is 1000 bytes, all of them mobile.
        return new TrafficRecord(TYPE_MOBILE, "CONNECTED", total, 0, mobile, 0, boot, time);
    }

    @Test
    public void connectivityStoresRecordHandsOnChangeAndStartsOrEndsCounting() throws Exception {
        install("com.example.a", 10001, 1000);
        // Counters before any connect: 5000 total, 3000 of them mobile.
        counters(5000, 3000);
        connect(network(TYPE_WIFI));
        // The connectivity broadcast is passed on to NetworkMonitor, which now holds wifi.
        assertEquals(TYPE_WIFI, NetworkMonitor.getInstance().getNetwork().getType());
        // Switching to mobile takes the per-app baseline, 1000 for uid 10001.
        connect(network(TYPE_MOBILE));
        assertEquals(TYPE_MOBILE, NetworkMonitor.getInstance().getNetwork().getType());
        UidTrafficStats.uidBytes.put(10001, 1700L);
        counters(6000, 3500);
        // Leaving mobile ends the count: 1700 − 1000 = 700 is saved as today's cost of
        // com.example.a.
        connect(network(TYPE_WIFI));

        assertEquals(700, cost(today, "com.example.a"));
        List<TrafficRecord> records = database().loadRecords();
        // One record per broadcast, for wifi, mobile and wifi; the last holds the counters at the
        // moment of that switch.
        assertEquals(3, records.size());
        assertEquals(TYPE_WIFI, records.get(2).getType());
        assertEquals(6000, records.get(2).getTotalRxBytes());
        assertEquals(3500, records.get(2).getMobileRxBytes());

        // A broadcast that comes before the start's queued load has run is stored too.
        Field loaded = TrafficMonitor.class.getDeclaredField("records");
        loaded.setAccessible(true);
        // With the private list set to null, the monitor is in the state it has before its
        // start-up load; the broadcast still adds a row, taking the count from 3 to 4.
        loaded.set(monitor(), null);
        connect(network(TYPE_MOBILE));
        assertEquals(4, database().loadRecords().size());
    }

    @Test
    public void screenOffOnMobileSavesUsageSinceBaseline() throws Exception {
        install("com.example.a", 10001, 1000);
        // The restart takes uid 10001's baseline of 1000 while the active network is mobile.
        restart();
        UidTrafficStats.uidBytes.put(10001, 1600L);
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        // Each screen off saves the growth since the baseline, not since the last save: 1600 and
        // then 1800 give 600 and then 800, replacing the day's row.
        assertEquals(600, cost(today, "com.example.a"));
        UidTrafficStats.uidBytes.put(10001, 1800L);
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        assertEquals(800, cost(today, "com.example.a"));

        setActiveNetwork(network(TYPE_WIFI));
        UidTrafficStats.uidBytes.put(10001, 2000L);
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        // On wifi the 2000 reading is not counted, so the cost stays 800.
        assertEquals(800, cost(today, "com.example.a"));

        // After a reboot the app's counter restarts at 0: today's stored cost is kept and grows.
        setActiveNetwork(network(TYPE_MOBILE));
        UidTrafficStats.uidBytes.put(10001, 0L);
        // Restarting with the uid counter at 0 takes 0 as the new baseline; 300 more is then added
        // to the stored 800, giving 1100.
        restart();
        UidTrafficStats.uidBytes.put(10001, 300L);
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        assertEquals(1100, cost(today, "com.example.a"));
    }

    @Test
    public void shutdownStoresCurrentCounters() throws Exception {
        counters(7000, 2000);
        // ACTION_SHUTDOWN stores one record of the counters as they are at that moment, so the
        // last values before power-off are kept.
        send(new Intent(Intent.ACTION_SHUTDOWN));
        List<TrafficRecord> records = database().loadRecords();
        assertEquals(1, records.size());
        assertEquals(7000, records.get(0).getTotalRxBytes());
        assertEquals(2000, records.get(0).getMobileRxBytes());
    }

    @Test
    public void midnightAlarmSavesSessionUnderPreviousDayAndTakesNewBaseline() throws Exception {
        install("com.example.a", 10001, 1000);
        restart();
        UidTrafficStats.uidBytes.put(10001, 1400L);
        counters(9000, 4000);
        // The count alarm fires at midnight, so the session's growth, 1400 − 1000 = 400, belongs
        // to the day that just ended.
        fireAlarm(TrafficBroadCastReceiver.ACTION_END_DAY_COUNT);

        assertEquals(400, cost(yesterday, "com.example.a"));
        // Nothing is saved for today yet, so cost returns its no-row value.
        assertEquals(-1, cost(today, "com.example.a"));
        // The alarm also stores a record of the device counters, 9000 total.
        assertEquals(9000, database().loadRecords().get(0).getTotalRxBytes());
        UidTrafficStats.uidBytes.put(10001, 1500L);
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        // The alarm took a new baseline of 1400, so 1500 gives 100 for the new day.
        assertEquals(100, cost(today, "com.example.a"));
    }

    @Test
    public void notifyAlarmShowsTodaysTotalAndStopListeningCancelsIt() throws Exception {
        install("com.example.a", 10001, 1000);
        restart();
        UidTrafficStats.uidBytes.put(10001, 1600L);
        // The notify alarm reports today's growth, 1600 − 1000 = 600 bytes, which Formatter writes
        // as "600 B" in UsageNotifier's title.
        fireAlarm(TrafficBroadCastReceiver.ACTION_END_DAY_NOTIFY);

        List<Notification> notifications = shadowOf((NotificationManager)
                app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, notifications.size());
        assertEquals("Mobile data today: 600 B", notifications.get(0).extras.getString(Notification.EXTRA_TITLE));

        // stopListening removes the notify alarm but leaves the midnight count alarm in place.
        monitor().stopListening();
        assertFalse(AppStartTest.alarms(app).containsKey(TrafficBroadCastReceiver.ACTION_END_DAY_NOTIFY));
        assertTrue(AppStartTest.alarms(app).containsKey(TrafficBroadCastReceiver.ACTION_END_DAY_COUNT));
    }

    @Test
    public void totalUsageIsTodaysGrowth() throws Exception {
        // Moving the clock 40 days ahead puts anything written during the start before today's
        // midnight, so only the records made from here on count.
        ShadowSystemClock.advanceBy(Duration.ofDays(40));
        counters(1000, 400);
        connect(network(TYPE_MOBILE));
        counters(4000, 1400);
        // The query adds the current counters: 4000 − 1000 = 3000 total and 1400 − 400 = 1000
        // mobile since the connect record.
        assertArrayEquals(new long[]{3000, 1000}, usage(false));
    }

    @Test
    public void monthUsageCountsFromZeroForBootsThisMonth() throws Exception {
        counters(1000, 400);
        connect(network(TYPE_MOBILE));
        counters(4000, 1400);
        // Without the clock jump the boot falls in this month, so it counts from zero; the result
        // is the current counters less one, 3999 and 1399.
        assertArrayEquals(new long[]{3999, 1399}, usage(true));
    }

    @Test
    public void appTrafficListsAppsWithUsageAndMarksRemovedOnes() throws Exception {
        install("com.example.a", 10001, 1000);
        install("com.example.b", 10002, 500);
        install("com.example.c", 10003, 300);
        restart();
        UidTrafficStats.uidBytes.put(10001, 1600L);
        UidTrafficStats.uidBytes.put(10002, 900L);
        // Screen off on mobile saves a at 1600 − 1000 = 600 and b at 900 − 500 = 400; c has not
        // moved from 300 and is not listed.
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        // b is removed after its row was saved, so getAppTraffic still returns it, labelled
        // "invalid" and still with an icon.
        shadowOf(app.getPackageManager()).removePackage("com.example.b");

        List<AppTraffic> apps = monitor().getAppTraffic(today);
        assertEquals(2, apps.size());
        for (AppTraffic traffic : apps) {
            boolean removed = traffic.getPackageName().equals("com.example.b");
            assertEquals(removed ? "invalid" : "Label of com.example.a", traffic.getLabel());
            assertEquals(removed ? 400 : 600, traffic.getCostBytes());
            assertNotNull(traffic.getIcon());
        }
    }

    @Test
    public void recordDatesAreTheDaysWithAppRows() throws Exception {
        TrafficDatabase database = database();
        List<AppTraffic> apps = new ArrayList<>(Arrays.asList(new AppTraffic("com.example.a")));
        assertTrue(database.saveAppTraffic(apps, today));
        assertTrue(database.saveAppTraffic(apps, yesterday));
        // Saving today twice still gives one date, and the list is ordered by day rather than by
        // save order, so yesterday comes first.
        assertTrue(database.saveAppTraffic(apps, today));
        // dayRange(...)[0] turns each date into the midnight key the database stores.
        assertEquals(Arrays.asList(new Date(TrafficMonitor.dayRange(yesterday)[0]),
                new Date(TrafficMonitor.dayRange(today)[0])), monitor().getRecordDates());
    }

    @Test
    public void sortByTrafficRemeasuresAndSortsLargestFirst() throws Exception {
        install("com.example.a", 10001, 5000);
        install("com.example.b", 10002, 9000);
        install("com.example.d", 10004, 50);
        List<AppTraffic> list = new ArrayList<>();
        for (String[] item : new String[][]{{"b", "8500"}, {"c", "100"}, {"d", "150"}, {"a", "1000"}}) {
            AppTraffic traffic = new AppTraffic("com.example." + item[0]);
            traffic.setTotalBytes(Long.parseLong(item[1]));
            list.add(traffic);
        }
        // Re-measuring subtracts each stored total from the current uid counter: a 5000 − 1000 =
        // 4000, b 9000 − 8500 = 500, while d's 50 − 150 would be −100.
        List<AppTraffic> sorted = monitor().sortByTraffic(list);
        StringBuilder order = new StringBuilder();
        for (AppTraffic traffic : sorted) {
            // substring(12) drops "com.example.", which is 12 characters, leaving the short name
            // followed by the bytes.
            order.append(traffic.getPackageName().substring(12)).append(traffic.getTotalBytes()).append(' ');
        }
        // a and b are re-measured; c is not installed and d would go negative, so both keep theirs.
        assertEquals("a4000 b500 d150 c100 ", order.toString());
    }

    @Test
    public void permissionsAreCheckedAndRequested() throws Exception {
        // MODE_DEFAULT reads as no access; only MODE_ALLOWED reads as access.
        for (int mode : new int[]{AppOpsManager.MODE_DEFAULT, AppOpsManager.MODE_ALLOWED}) {
            // "android:get_usage_stats" is the app-op string for usage access, set here for this
            // app's own uid and package.
            shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                    "android:get_usage_stats", android.os.Process.myUid(), app.getPackageName(), mode);
            assertEquals(mode == AppOpsManager.MODE_ALLOWED, TrafficMonitor.hasUsageAccess(app));
        }

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TrafficMonitor.openUsageSettings(activity);
        // openUsageSettings starts the system usage access screen from the given activity.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // READ_PHONE_STATE is not granted until the shadow application grants it, so the first
        // check is false.
        assertFalse(TrafficMonitor.hasPhoneStatePermission(app));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertTrue(TrafficMonitor.hasPhoneStatePermission(app));

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment fragment = new Fragment();
        // commitNow attaches the fragment at once, so its permission request can reach the host
        // activity.
        host.getSupportFragmentManager().beginTransaction().add(fragment, "f").commitNow();
        TrafficMonitor.requestPhoneStatePermission(fragment);
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE},
                shadowOf(host).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void bootSegmentsAreSummedAndEachBootAfterMidnightCountsFromZero() throws Exception {
        // Case one: the boot before midnight grows from 1000 to 1500, which is 500, and the boot
        // after midnight counts from zero, 600 − 1 = 599, for 1099 in all. Case two: 500 + (200 −
        // 1) = 699. Case three: the record at midnight − 1 is dropped, leaving 1500 − 1000 = 500.
        long midnight = TrafficMonitor.dayRange(today)[0];
        // A boot an hour before midnight.
        long before = midnight - 3600000;
        // A boot a minute after midnight; its records are timed just after it.
        long after = midnight + 60000;
        // The example of queryTotalUsage: 1,000 then 1,500 before a reboot, 200 then 600 after it.
        assertArrayEquals(new long[]{1099, 1099}, usageOf(false, record(1000, 1000, before, midnight + 1),
                record(1500, 1500, before, midnight + 2), record(200, 200, after, after + 1),
                record(600, 600, after, after + 2)));
        // A boot whose only record is 200 adds 199, not what the boot before it had reached.
        assertArrayEquals(new long[]{699, 699}, usageOf(false, record(1000, 1000, before, midnight + 1),
                record(1500, 1500, before, midnight + 2), record(200, 200, after, after + 1)));
        // Records from before midnight are left out.
        assertArrayEquals(new long[]{500, 500}, usageOf(false, record(1, 1, before, midnight - 1),
                record(1000, 1000, before, midnight + 1), record(1500, 1500, before, midnight + 2)));
    }

    @Test
    public void monthUsageStartsAtTheCountersOfBootsBeforeTheMonth() throws Exception {
        long monthStart = TrafficMonitor.monthRange()[0];
        long before = monthStart - DAY;
        long after = monthStart + 60000;
        // The boot before the month counts from its first record, 7000 − 5000 = 2000 total and 100
        // − 100 = 0 mobile; the boot inside the month counts from zero, 800 − 1 = 799 for both;
        // the sums are 2799 and 799.
        assertArrayEquals(new long[]{2799, 799}, usageOf(true, record(5000, 100, before, monthStart + 1),
                record(7000, 100, before, monthStart + 2), record(300, 300, after, after + 1),
                record(800, 800, after, after + 2)));
    }

    @Test
    public void recordOfANewMonthClearsTheOldMonthsRecords() throws Exception {
        drain();
        // A record from the day before the month started is added straight to the monitor; the
        // next record, made in this month, clears it and leaves only the 3000 one.
        monitor().addRecord(record(1000, 0, 0, TrafficMonitor.monthRange()[0] - DAY));
        counters(3000, 0);
        connect(network(TYPE_WIFI));
        List<TrafficRecord> records = database().loadRecords();
        assertEquals(1, records.size());
        assertEquals(3000, records.get(0).getTotalRxBytes());
    }

    @Test
    public void snapshotOfAnotherNetworkIsNotStored() throws Exception {
        // Forty days ahead, so only the records made below fall in today.
        ShadowSystemClock.advanceBy(Duration.ofDays(40));
        counters(1000, 0);
        connect(network(TYPE_WIFI));
        counters(1500, 0);
        // Two wifi records at 1000 and 1500 make today's total 500 so far.
        connect(network(TYPE_WIFI));
        setActiveNetwork(network(TYPE_MOBILE));
        counters(9000, 0);
        // The active network is mobile while the last record is wifi, so the 9000 reading is
        // neither counted nor stored and the total stays 500.
        assertEquals(500, usage(false)[0]);
        assertEquals(2, database().loadRecords().size());
        setActiveNetwork(network(TYPE_WIFI));
        // Back on wifi the current 9000 counts against the first record, 9000 − 1000 = 8000, still
        // without adding a row.
        assertEquals(8000, usage(false)[0]);
        assertEquals(2, database().loadRecords().size());
    }
}
