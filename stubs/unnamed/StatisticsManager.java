package unnamed;

import android.content.Context;

/**
 * Stand-in for the ad SDK's StatisticsManager (no ad service is reached): it logs each call.
 */
public class StatisticsManager
{
	private static StatisticsManager instance;

	public static synchronized StatisticsManager getInstance()
	{
		if (instance == null)
		{
			instance = new StatisticsManager();
		}
		return instance;
	}

	public void init(Context context)
	{
		AdLog.log("StatisticsManager", "init");
	}
}
