package unnamed;

/**
 * Stand-in for the ad SDK's ChargingManager (no ad service is reached): it logs that it started.
 */
public class ChargingManager
{
	private static ChargingManager instance;

	public static synchronized ChargingManager getInstance()
	{
		if (instance == null)
		{
			instance = new ChargingManager();
		}
		return instance;
	}

	public void start()
	{
		AdLog.log("ChargingManager", "start");
	}
}
