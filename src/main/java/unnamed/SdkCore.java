/*
 * Singleton that sets up the SDK once per process. init stores the application context and fills
 * in a missing key and channel id from manifest meta-data. It then uses FeatureSwitches to decide
 * which of two broadcast receivers to register, before starting the config, statistics, report,
 * timer and ad-loading managers in a fixed order. A non-null context marks that setup has begun,
 * so later init calls do nothing.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

public final class SdkCore {
	private static SdkCore instance;
	private Context context;
	private String wemobKey;
	private String channelId;
	private boolean initialized = false;
	
	private boolean switchFlag = false;
	private BroadcastReceiver switchReceiver = null;
	private BroadcastReceiver lockScreenReceiver = null;
	private boolean chargingFlag = false;

	private SdkCore() {
		// Private constructor prevents instantiation from other classes.
	}

	/**
	 * Lazily creates the shared instance.
	 * @return The singleton.
	 */
	public static SdkCore getInstance() {
		if (instance == null) {
			instance = new SdkCore();
		}
		return instance;
	}
	
	private void readMetaData() {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (ai.metaData != null) {
				// Only null fields are filled, so values passed to the setters before init take
				// precedence over the manifest.
				if (wemobKey == null) {
					wemobKey = ai.metaData.getString("wemob_key");
				}
				if (channelId == null) {
					channelId = ai.metaData.getString("wemob_channel_id");
				}
			}
			AdLog.log("SdkCore", "readMetaData() wemob_key:" + wemobKey + ", wemob_channel_id:" + channelId);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			AdLog.log("SdkCore", "readMetaData() wemob_key or wemob_channel_id not set in Manifest.xml, e:" + e.getMessage());
		}
	}
	
	private void registerSwitchReceiver() {
		if (context != null) {
			try {
				// The receiver instance is created once and reused if registration is attempted
				// again.
				if (switchReceiver == null) {
					// The receiver is loaded by class name; if the class or its no-argument
					// constructor is absent, the exception is swallowed and nothing is registered.
					Class<?> clazz = Class.forName("com.wemob.ads.ooa.OOASwitchReceiver");
					switchReceiver = (BroadcastReceiver) clazz.getConstructor().newInstance();
				}
				IntentFilter filter = new IntentFilter();
				filter.addAction("com.wemob.ads.switchConfigLoaded");
				filter.addAction(Intent.ACTION_SCREEN_ON);
				filter.addAction(Intent.ACTION_USER_PRESENT);
				filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
				context.registerReceiver(switchReceiver, filter);
			} catch (Exception e) {
			}
		}
	}
	
	
	private void registerLockScreenReceiver() {
		if (context != null) {
			try {
				if (lockScreenReceiver == null) {
					Class<?> clazz = Class.forName("com.wemob.ads.charging.battery.LockScreenReceiver");
					lockScreenReceiver = (BroadcastReceiver) clazz.getConstructor().newInstance();
					
				}
				IntentFilter filter = new IntentFilter();
				filter.addAction(Intent.ACTION_SCREEN_ON);
				filter.addAction(Intent.ACTION_SCREEN_OFF);
				context.registerReceiver(lockScreenReceiver, filter);
				AdLog.log("SdkCore", "registerClsReceiver success.");
			} catch (Exception e) {
				AdLog.log("SdkCore", "registerClsReceiver failed.");
			}
		}
	}

	public void init(Context appContext) {
		// Storing the application context keeps the singleton from referencing a shorter-lived
		// context such as an Activity.
		if(appContext != null && context == null) {
			context = appContext.getApplicationContext();
			
			SdkInitializer.init(appContext);
		
			// Meta-data is read only when at least one value has not already been supplied.
			if(wemobKey == null || channelId == null) {
				readMetaData();
			}
			
			
			FeatureSwitches switches = new FeatureSwitches(appContext);
			if (switches.isSwitchFlagSet()) {
				// Writes this instance's switchFlag, which stays false within this class.
				switches.setSwitchFlag(switchFlag);
			}
			if (switches.isSwitchReceiverEnabled()) {
				registerSwitchReceiver();
			}
			if (switches.isChargingFlagSet()) {
				switches.setChargingFlag(chargingFlag);
			}
			if (switches.isLockScreenEnabled()) {
				registerLockScreenReceiver();
			}
			
			// NativeInitHelper only posts a message here; its upload runs later on the main
			// thread.
			NativeInitHelper.init(appContext);

			ConfigManager.getInstance().init(appContext);
			StatisticsManager.getInstance().init(appContext);
			ReportManager.getInstance().init(appContext);
			TimerManager.getInstance().start();
			ChargingManager.getInstance().start();
			NetworkManager.getInstance().start();
			PowerManager.getInstance().start();
			LifecycleManager.getInstance().start();
			AdLoadManager.getInstance().init(appContext);
			AdLoadManager.getInstance().startLoading();
			// Set only after every manager call returns. If one throws, context stays set but this
			// stays false, and later init calls skip setup because context is non-null.
			initialized = true;
		}
	}

	public void setWemobKey(String key) {
		wemobKey = key;
	}

	public String getWemobKey() {
		return wemobKey;
	}
	
	public void setChannelId(String channel) {
		channelId = channel;
	}

	public String getChannelId() {
		return channelId;
	}

	public boolean isInitialized() {
		return initialized;
	}

}
