/*
 * Immutable record of one ad type's display limits, held by ad type in the settings map that
 * ConfigManager fills through DefaultConfigLoader.
 */
package unnamed;

/**
 * How often one ad type may show: after runningTime, at most limit times, interval apart.
 */
public class ConfigEntry
{
	public final String adType;
	public final int runningTime;
	public final int limit;
	public final int interval;

	public ConfigEntry(String adType, int runningTime, int limit, int interval)
	{
		this.adType = adType;
		this.runningTime = runningTime;
		this.limit = limit;
		this.interval = interval;
	}
}
