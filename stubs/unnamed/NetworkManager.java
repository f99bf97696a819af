package unnamed;

/**
 * Stand-in for the ad SDK's NetworkManager (no ad service is reached): it logs that it started.
 */
public class NetworkManager
{
	private static NetworkManager instance;

	public static synchronized NetworkManager getInstance()
	{
		if (instance == null)
		{
			instance = new NetworkManager();
		}
		return instance;
	}

	public void start()
	{
		AdLog.log("NetworkManager", "start");
	}
}
