/*
 * Checks what one application start sets up. The SDK is initialized, the traffic receiver is
 * registered for connectivity changes and the notify action, and two daily alarms are set: one at
 * the next midnight and one two hours before it. A restart on stored records then measures per-app
 * mobile use and month totals.
 */
package com.melnovio.netmaster.app.traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.melnovio.netmaster.app.AppTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import unnamed.SdkCore;

public class AppStartTest extends AppTestBase {

    /**
     * Maps each scheduled alarm's intent action to its trigger time; a second alarm with the same
     * action would overwrite the first in the map.
     */
    static Map<String, Long> alarms(Context context) {
        Map<String, Long> alarms = new HashMap<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            alarms.put(shadowOf(alarm.operation).getSavedIntent().getAction(), alarm.getTriggerAtMs());
        }
        return alarms;
    }

    @Test
    public void startRegistersReceiverSchedulesAlarmsLoadsRecordsAndCounts() throws Exception {
        assertTrue(SdkCore.getInstance().isInitialized());
        boolean registered = false;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            // |= keeps registered true once any one receiver matches all three conditions.
            registered |= wrapper.broadcastReceiver instanceof TrafficBroadCastReceiver
                    && wrapper.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION)
                    && wrapper.intentFilter.hasAction(TrafficBroadCastReceiver.ACTION_END_DAY_NOTIFY);
        }
        assertTrue(registered);

        // Today's midnight plus one calendar day is the next midnight, when the count alarm is
        // due.
        long midnight = TrafficMonitor.dayRange(new Date())[0];
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(midnight);
        next.add(Calendar.DAY_OF_MONTH, 1);
        Map<String, Long> alarms = alarms(app);
        assertEquals(Long.valueOf(next.getTimeInMillis()), alarms.get(TrafficBroadCastReceiver.ACTION_END_DAY_COUNT));
        // The notify alarm is two hours before the count alarm, for example 22:00 when the next
        // midnight is 00:00.
        next.add(Calendar.HOUR_OF_DAY, -2);
        assertEquals(Long.valueOf(next.getTimeInMillis()), alarms.get(TrafficBroadCastReceiver.ACTION_END_DAY_NOTIFY));

        // A new process start loads the stored records and, on mobile, takes a per-app baseline.
        long now = System.currentTimeMillis();
        // A boot time just before the month start makes both records belong to a boot that began
        // last month, so month usage counts from the first record's counters, not from zero.
        long boot = TrafficMonitor.monthRange()[0] - 1000;
        drain();
        TrafficDatabase database = new TrafficDatabase(app);
        // Records are written straight to the database before the restart, as an earlier process
        // would have left them.
        database.insertRecord(new TrafficRecord(0, "CONNECTED", 1000, 0, 100, 0, boot, now - 2000));
        database.insertRecord(new TrafficRecord(0, "CONNECTED", 1800, 0, 300, 0, boot, now - 1000));
        // The browser's uid counter reads 1000 when the restart takes its baseline.
        install("com.example.browser", 10001, 1000);
        restart();
        UidTrafficStats.uidBytes.put(10001, 1600L);
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        // 600 is the growth from the 1000 baseline to 1600, saved under today when the screen goes
        // off.
        assertEquals(600, database.queryAppTraffic(new Date()).get(0).getCostBytes());

        // No active network while the month query runs, so the totals come from the stored
        // records.
        connect(null);
        long[] month = new long[2];
        // The callback runs on the executor, so drain comes before the asserts; the array lets the
        // anonymous class hand back its results.
        monitor().queryMonthUsage(new TrafficMonitor.UsageCallback() {
            @Override
            public void onMonthUsage(long usageTotal, long usageMobile) {
                month[0] = usageTotal;
                month[1] = usageMobile;
            }
        });
        drain();
        // 1800 − 1000 = 800 overall and 300 − 100 = 200 mobile: the growth between the two stored
        // records of the boot that began before the month.
        assertEquals(800, month[0]);
        assertEquals(200, month[1]);
    }
}
