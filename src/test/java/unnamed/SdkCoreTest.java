/*
 * Tests SdkCore start-up against a Robolectric application, using the package's stub classes that
 * only log. Assertions read those logs back through ShadowLog, check receivers registered on the
 * shadow application, and check SharedPreferences values. SdkCore is a singleton, so newSdkCore
 * clears its static instance before each scenario that needs a fresh init. The main looper is
 * idled by hand so the test controls when posted work runs.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import com.melnovio.netmaster.app.AppTestBase;
import com.wemob.ads.charging.battery.LockScreenReceiver;
import com.wemob.ads.ooa.OOASwitchReceiver;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SdkCoreTest extends AppTestBase {
    /**
     * The two ad-type keys the default settings and pid lists are expected to hold, and nothing
     * else.
     */
    private static final Set<String> AD_TYPES = new HashSet<>(Arrays.asList("native_connect_success", "native_boost_success"));

    /**
     * Returns the messages logged under one tag, oldest first. The stubs log under their own class
     * name, so a tag here counts that class's calls.
     */
    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * True if any registered receiver is an instance of type; isInstance means a subclass also
     * counts.
     */
    private boolean registered(Class<?> type) {
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (type.isInstance(wrapper.broadcastReceiver)) {
                return true;
            }
        }
        return false;
    }

    private SdkCore newSdkCore() throws Exception {
        // Clears the singleton field so the next getInstance builds a new SdkCore whose init is
        // not skipped as already done.
        setStatic(SdkCore.class, "instance", null);
        return SdkCore.getInstance();
    }

    @Test
    public void initRunsOnceAndReadsMetaDataForValuesNotSetBefore() throws Exception {
        SdkCore core = SdkCore.getInstance();
        // The core is already initialized here, before this test calls init.
        assertTrue(core.isInitialized());
        assertEquals(AD_TYPES, ConfigManager.getInstance().getSettings().keySet());
        assertEquals(AD_TYPES, ConfigManager.getInstance().getPidLists().keySet());
        // A second init on the same core must not start the SDK again, so SdkInitializer logs
        // exactly once.
        core.init(app);
        assertEquals(1, logs("SdkInitializer").size());

        Bundle metaData = new Bundle();
        metaData.putString("wemob_key", "key-from-manifest");
        metaData.putString("wemob_channel_id", "channel-from-manifest");
        // Puts meta-data on the package's application info, where the next init reads manifest
        // values.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        core = newSdkCore();
        core.setWemobKey("key-set");
        core.init(app);
        // A key set before init wins over the manifest key, while the unset channel falls back to
        // the manifest value.
        assertEquals("key-set", core.getWemobKey());
        assertEquals("channel-from-manifest", core.getChannelId());

        core = newSdkCore();
        core.setWemobKey("key-set");
        core.setChannelId("channel-set");
        core.init(app);
        assertEquals("key-set", core.getWemobKey());
        assertEquals("channel-set", core.getChannelId());
        assertTrue(core.isInitialized());
    }

    @Test
    public void switchesDecideTheReceiversAndFlagsAreStoredOff() throws Exception {
        assertFalse(registered(OOASwitchReceiver.class));
        assertFalse(registered(LockScreenReceiver.class));

        SharedPreferences prefs = app.getSharedPreferences(FeatureSwitches.PREFS, Context.MODE_PRIVATE);
        // commit writes synchronously, so the fresh SdkCore below sees all four switches as true.
        prefs.edit().putBoolean(FeatureSwitches.SWITCH_RECEIVER, true).putBoolean(FeatureSwitches.LOCK_SCREEN, true)
                .putBoolean(FeatureSwitches.SWITCH_FLAG, true).putBoolean(FeatureSwitches.CHARGING_FLAG, true).commit();
        newSdkCore().init(app);
        assertTrue(registered(OOASwitchReceiver.class));
        assertTrue(registered(LockScreenReceiver.class));
        FeatureSwitches switches = new FeatureSwitches(app);
        // Both flags were written as true, but after init they read false, so init must store them
        // as off.
        assertFalse(switches.isSwitchFlagSet());
        assertFalse(switches.isChargingFlagSet());
    }

    @Test
    public void nativeInitHandsThePayloadToTheUploaderOnTheMainThread() throws Exception {
        // Drains tasks already queued on the main looper and drops old logs, so only this call's
        // output is counted.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowLog.clear();
        // Runs NativeInitHelper.init on a background thread; join waits until that thread is done.
        Thread caller = new Thread(() -> NativeInitHelper.init(app));
        caller.start();
        caller.join();
        // Nothing has been uploaded yet because the upload was posted to the main looper, which
        // has not run.
        assertTrue(logs("NativeUploader").isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        // Both pids go out in one payload, each with a single empty fbid.
        assertEquals(Arrays.asList("upload: {\"native\":[{\"pid\":\"134752\",\"fbids\":[\"\"]},{\"pid\":\"134753\",\"fbids\":[\"\"]}]}"),
                logs("NativeUploader"));
    }

    @Test
    public void defaultConfigLoaderReplacesTheMapWithTheTwoAdTypes() {
        HashMap<String, ConfigEntry> settings = new HashMap<>();
        // A stale key is added first to show the loader replaces the map's contents rather than
        // adding to them.
        settings.put("stale", new ConfigEntry("stale", 0, 0, 0));
        new DefaultConfigLoader().loadDefaultSettings(settings);
        assertEquals(AD_TYPES, settings.keySet());
        for (ConfigEntry entry : settings.values()) {
            // Every default entry has runningTime 1, limit 2 and interval 30.
            assertEquals(Arrays.asList(1, 2, 30), Arrays.asList(entry.runningTime, entry.limit, entry.interval));
        }

        HashMap<String, List<PidEntry>> pids = new HashMap<>();
        pids.put("stale", new ArrayList<>());
        new DefaultConfigLoader().loadDefaultPidLists(pids);
        assertEquals(AD_TYPES, pids.keySet());
        assertEquals("134752", pids.get("native_connect_success").get(0).pid);
        assertEquals("134753", pids.get("native_boost_success").get(0).pid);
        assertEquals("DU", pids.get("native_boost_success").get(0).adNetwork);
    }
}
