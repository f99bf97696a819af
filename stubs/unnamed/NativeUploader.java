package unnamed;

import android.content.Context;

/**
 * Stand-in for the ad network SDK's native placement upload: it logs the payload it is given.
 */
public final class NativeUploader
{
	private NativeUploader()
	{
	}

	public static void upload(Context context, String payload)
	{
		AdLog.log("NativeUploader", "upload: " + payload);
	}
}
