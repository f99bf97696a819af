package unnamed;

import android.content.Context;

/**
 * Stand-in for the ad SDK's ReportManager (no ad service is reached): it logs each call.
 */
public class ReportManager
{
	private static ReportManager instance;

	public static synchronized ReportManager getInstance()
	{
		if (instance == null)
		{
			instance = new ReportManager();
		}
		return instance;
	}

	public void init(Context context)
	{
		AdLog.log("ReportManager", "init");
	}
}
