package unnamed;

/**
 * Stand-in for the ad SDK's PowerManager (no ad service is reached): it logs that it started.
 */
public class PowerManager
{
	private static PowerManager instance;

	public static synchronized PowerManager getInstance()
	{
		if (instance == null)
		{
			instance = new PowerManager();
		}
		return instance;
	}

	public void start()
	{
		AdLog.log("PowerManager", "start");
	}
}
