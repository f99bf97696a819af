/*
 * A lazily created singleton whose two maps DefaultConfigLoader fills in place during init. The
 * getters hand out these same map objects, so every caller sees, and can change, one shared set of
 * settings and pid lists.
 */
package unnamed;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

/**
 * Holds the ad settings and pid lists. With no config server here they come from
 * DefaultConfigLoader.
 */
public class ConfigManager
{
	private static ConfigManager instance;
	private final HashMap<String, ConfigEntry> settings = new HashMap<String, ConfigEntry>();
	private final HashMap<String, List<PidEntry>> pidLists = new HashMap<String, List<PidEntry>>();

	public static synchronized ConfigManager getInstance()
	{
		if (instance == null)
		{
			instance = new ConfigManager();
		}
		return instance;
	}

	/**
	 * The context argument is not read; each call runs the loader again on the same two maps.
	 */
	public void init(Context context)
	{
		DefaultConfigLoader loader = new DefaultConfigLoader();
		loader.loadDefaultSettings(settings);
		loader.loadDefaultPidLists(pidLists);
		AdLog.log("ConfigManager", "loaded default settings " + settings.keySet() + ", pid lists " + pidLists.keySet());
	}

	public HashMap<String, ConfigEntry> getSettings()
	{
		return settings;
	}

	public HashMap<String, List<PidEntry>> getPidLists()
	{
		return pidLists;
	}
}
