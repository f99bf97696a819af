package unnamed;

import android.content.Context;

/**
 * Stand-in for the ad network SDK's own start-up: it logs that it was called.
 */
public final class SdkInitializer
{
	private SdkInitializer()
	{
	}

	public static void init(Context context)
	{
		AdLog.log("SdkInitializer", "init " + context.getPackageName());
	}
}
