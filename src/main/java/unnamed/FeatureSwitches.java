/*
 * Reads and writes boolean flags in one private SharedPreferences file; a flag whose key was never
 * stored reads false. Writes use apply, so the in-memory value changes at once and reaches disk in
 * the background. Each instance opens the same file by name, so all instances see one set of
 * values.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's feature flags, kept in SharedPreferences; each is false until set.
 */
public class FeatureSwitches
{
	static final String PREFS = "wemob_feature_switches";
	static final String SWITCH_FLAG = "switch_flag";
	static final String SWITCH_RECEIVER = "switch_receiver_enabled";
	static final String CHARGING_FLAG = "charging_flag";
	static final String LOCK_SCREEN = "lock_screen_enabled";

	private final SharedPreferences prefs;

	public FeatureSwitches(Context context)
	{
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public boolean isSwitchFlagSet()
	{
		return prefs.getBoolean(SWITCH_FLAG, false);
	}

	public void setSwitchFlag(boolean value)
	{
		prefs.edit().putBoolean(SWITCH_FLAG, value).apply();
	}

	public boolean isSwitchReceiverEnabled()
	{
		return prefs.getBoolean(SWITCH_RECEIVER, false);
	}

	public boolean isChargingFlagSet()
	{
		return prefs.getBoolean(CHARGING_FLAG, false);
	}

	public void setChargingFlag(boolean value)
	{
		prefs.edit().putBoolean(CHARGING_FLAG, value).apply();
	}

	public boolean isLockScreenEnabled()
	{
		return prefs.getBoolean(LOCK_SCREEN, false);
	}
}
