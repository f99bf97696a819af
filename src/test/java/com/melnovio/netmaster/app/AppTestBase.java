/*
 * Shared base for the Robolectric tests of the traffic monitor. It swaps TrafficStats' per-uid
 * counters for a settable map and offers helpers that install apps, set device counters, switch
 * the active network, send broadcasts and wait for the monitor's background executor. Tests read
 * results only after drain, because the monitor does its work on that executor. After each test
 * the monitor is shut down and unregistered and the SDK instance cleared, so the next application
 * start builds both again.
 */
package com.melnovio.netmaster.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.Manifest;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Looper;

import com.melnovio.netmaster.app.traffic.TrafficMonitor;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import unnamed.SdkCore;

/**
 * Robolectric starts NetMasterApp from the manifest before each test. The singletons outlive a
 * test, so they are reset after it; restart() starts the traffic monitor again as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.UidTrafficStats.class)
public abstract class AppTestBase {
    /**
     * The same application object whose onCreate started the monitor; restart calls onCreate on it
     * again.
     */
    protected final Application app = RuntimeEnvironment.getApplication();

    /** ShadowTrafficStats with settable per-uid counters. */
    @Implements(TrafficStats.class)
    public static class UidTrafficStats extends ShadowTrafficStats {
        /**
         * Static and shared by all tests, so resetSingletons clears it; a uid with no entry reads
         * 0 bytes.
         */
        public static final Map<Integer, Long> uidBytes = new HashMap<>();

        @Implementation
        protected static long getUidRxBytes(int uid) {
            return uidBytes.getOrDefault(uid, 0L);
        }

        @Implementation
        protected static long getUidTxBytes(int uid) {
            // Transmit is always 0, so an app's traffic is just its receive count and each uid
            // needs only one number.
            return 0;
        }
    }

    /** Lets the start's queued work finish, as it does before the system's first broadcast. */
    @Before
    public void started() throws InterruptedException {
        drain();
    }

    @After
    public void resetSingletons() throws Exception {
        // The monitor is stopped first and the SDK instance cleared next, so the next test's
        // NetMasterApp.onCreate builds both again; the uid map is cleared last so this test's
        // counters do not carry over.
        resetMonitor();
        setStatic(SdkCore.class, "instance", null);
        UidTrafficStats.uidBytes.clear();
    }

    protected TrafficMonitor monitor() {
        return TrafficMonitor.getInstance(app);
    }

    /** Starts the app again on its stored data, as a new process does. */
    protected TrafficMonitor restart() throws Exception {
        // The first drain lets the old monitor's pending work finish before its executor is shut
        // down, so its writes reach the database.
        drain();
        resetMonitor();
        // onCreate runs SdkCore init and TrafficMonitor.getInstance again; with the instance field
        // nulled, getInstance builds a fresh monitor on the stored data.
        app.onCreate();
        drain();
        return monitor();
    }

    /** Waits until the monitor's executor has run what was queued, and what that queued. */
    protected void drain() throws InterruptedException {
        // Three rounds let work that earlier work queued also run before this returns; await's
        // result is ignored, so a round waits at most 10 seconds and then moves on.
        for (int i = 0; i < 3; i++) {
            CountDownLatch latch = new CountDownLatch(1);
            monitor().execute(latch::countDown);
            latch.await(10, TimeUnit.SECONDS);
        }
    }

    protected static NetworkInfo network(int type) {
        // A connected, available network of the given type, with subtype 0.
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
    }

    /** Makes network the active one and broadcasts the change as the system does. */
    protected void connect(NetworkInfo network) throws InterruptedException {
        setActiveNetwork(network);
        // "networkInfo" is the key of ConnectivityManager.EXTRA_NETWORK_INFO; a null network
        // travels as a null extra, as connect(null) uses.
        send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("networkInfo", network));
    }

    /** Changes the active network without a broadcast. */
    protected void setActiveNetwork(NetworkInfo network) {
        // Only the shadow ConnectivityManager changes, so code that asks it for the active network
        // sees the new one, while no receiver is told.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
    }

    protected void send(Intent intent) throws InterruptedException {
        app.sendBroadcast(intent);
        // The broadcast waits on the paused main looper, so idle runs the receivers; drain then
        // waits for the work they queued on the executor.
        shadowOf(Looper.getMainLooper()).idle();
        drain();
    }

    protected static void counters(int totalRx, int mobileRx) {
        // Transmit counters are 0, so totals are receive only; for example, counters(5000, 3000)
        // means 5000 bytes overall, 3000 of them mobile.
        ShadowTrafficStats.setTotalRxBytes(totalRx);
        ShadowTrafficStats.setTotalTxBytes(0);
        ShadowTrafficStats.setMobileRxBytes(mobileRx);
        ShadowTrafficStats.setMobileTxBytes(0);
    }

    /** Installs an app that requests INTERNET, with its uid's byte counter. */
    protected void install(String packageName, int uid, long bytes) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.requestedPermissions = new String[]{Manifest.permission.INTERNET};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        // Gives the label the tests expect back from getAppTraffic: "Label of " plus the package
        // name.
        info.applicationInfo.nonLocalizedLabel = "Label of " + packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        // The uid counter starts at bytes; raising it later stands for traffic, so 1000 then 1600
        // is 600 bytes used.
        UidTrafficStats.uidBytes.put(uid, bytes);
    }

    private void resetMonitor() throws Exception {
        // Private fields are reached by reflection, so renaming instance, executor or receiver in
        // TrafficMonitor breaks these tests only at run time.
        Field field = TrafficMonitor.class.getDeclaredField("instance");
        field.setAccessible(true);
        TrafficMonitor old = (TrafficMonitor) field.get(null);
        if (old != null) {
            // shutdown lets queued tasks finish but accepts no new ones.
            Field executor = TrafficMonitor.class.getDeclaredField("executor");
            executor.setAccessible(true);
            ((ExecutorService) executor.get(old)).shutdown();
            Field receiver = TrafficMonitor.class.getDeclaredField("receiver");
            receiver.setAccessible(true);
            // Unregistering keeps later broadcasts from reaching the old monitor as well as the
            // new one.
            app.unregisterReceiver((android.content.BroadcastReceiver) receiver.get(old));
            // Nulling instance is what makes the next getInstance create a new monitor.
            field.set(null, null);
        }
    }

    /**
     * Sets a static field by name, private ones included; used to clear SdkCore's instance.
     */
    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
