package unnamed;

/**
 * Stand-in for the ad SDK's TimerManager (no ad service is reached): it logs that it started.
 */
public class TimerManager
{
	private static TimerManager instance;

	public static synchronized TimerManager getInstance()
	{
		if (instance == null)
		{
			instance = new TimerManager();
		}
		return instance;
	}

	public void start()
	{
		AdLog.log("TimerManager", "start");
	}
}
