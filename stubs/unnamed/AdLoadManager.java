package unnamed;

import android.content.Context;

/**
 * Stand-in for the ad SDK's AdLoadManager (no ad service is reached): it logs each call.
 */
public class AdLoadManager
{
	private static AdLoadManager instance;

	public static synchronized AdLoadManager getInstance()
	{
		if (instance == null)
		{
			instance = new AdLoadManager();
		}
		return instance;
	}

	public void init(Context context)
	{
		AdLog.log("AdLoadManager", "init");
	}

	public void startLoading()
	{
		AdLog.log("AdLoadManager", "startLoading");
	}
}
