/*
 * Fills caller-supplied maps with built-in defaults for two native ad types,
 * "native_connect_success" and "native_boost_success". One method fills per-type settings and the
 * other fills per-type placement lists, both keyed by the same type strings. Each method clears
 * its map first, so prior contents are replaced rather than merged.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DefaultConfigLoader
{
	public DefaultConfigLoader()
	{

	}

	public void loadDefaultSettings(HashMap<String, ConfigEntry> settingsMap)
	{
		// After this clear the map holds exactly the two default keys, whatever it contained
		// before.
		settingsMap.clear();

		String adType = "native_connect_success";
		int runningTime = 1;
		int limit = 2;
		int interval = 30;
		ConfigEntry entry = new ConfigEntry(adType, runningTime, limit, interval);
		settingsMap.put(adType, entry);

		adType = "native_boost_success";
		runningTime = 1;
		limit = 2;
		interval = 30;
		entry = new ConfigEntry(adType, runningTime, limit, interval);
		settingsMap.put(adType, entry);
	}

	public void loadDefaultPidLists(HashMap<String, List<PidEntry>> pidsMap)
	{
		pidsMap.clear();

		String adType = "native_connect_success";
		List<PidEntry> list = new ArrayList<PidEntry>();
		String adNetwork = "DU";
		int adu = 3;
		String pid = "134752";
		int ecpm = 0;
		int bid = 0;
		// Each type's list gets a single DU placement with ecpm and bid both 0.
		PidEntry entry = new PidEntry(adNetwork, adu, pid, ecpm, bid);
		list.add(entry);

		pidsMap.put(adType, list);

		adType = "native_boost_success";
		list = new ArrayList<PidEntry>();
		adNetwork = "DU";
		adu = 3;
		pid = "134753";
		ecpm = 0;
		bid = 0;
		entry = new PidEntry(adNetwork, adu, pid, ecpm, bid);
		list.add(entry);

		pidsMap.put(adType, list);
	}
}
