package unnamed;

/**
 * Stand-in for the ad SDK's LifecycleManager (no ad service is reached): it logs that it started.
 */
public class LifecycleManager
{
	private static LifecycleManager instance;

	public static synchronized LifecycleManager getInstance()
	{
		if (instance == null)
		{
			instance = new LifecycleManager();
		}
		return instance;
	}

	public void start()
	{
		AdLog.log("LifecycleManager", "start");
	}
}
