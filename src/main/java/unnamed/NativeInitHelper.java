/*
 * Builds a JSON payload of two fixed native placement ids and passes it, with a stored context, to
 * NativeUploader on the main thread. init saves the context and posts message 957 to a handler
 * bound to the main looper. The handler then builds the payload and uploads it, so the context
 * must be set before the message is handled.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.json.JSONArray;
import org.json.JSONObject;

public class NativeInitHelper
{
	private static Context context;
	private static Handler handler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			// Build the default native placement payload and hand it over
			case 957:
				String pidsString = NativeInitHelper.buildPidPayload();
				NativeUploader.upload(context, pidsString);
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	public static void init(Context c)
	{
		context = c;

		// Posting instead of calling directly defers the build and upload to the main thread's
		// message loop, even when init runs on another thread.
		handler.sendEmptyMessage(957);
	}

	private static String buildPidPayload()
	{
		JSONObject json = new JSONObject();
		JSONArray nativeArray = new JSONArray();

		try
		{
			// The result looks like
			// {"native":[{"pid":"134752","fbids":[...]},{"pid":"134753","fbids":[...]}]}.
			String[] pids = { "134752", "134753" };

			for (String pid : pids)
			{
				JSONObject o = new JSONObject();

				o.put("pid", pid);
				JSONArray fbidsArray = new JSONArray();
				fbidsArray.put("");
				o.put("fbids", fbidsArray);
				nativeArray.put(o);
			}

			json.put("native", nativeArray);
		} catch (Exception e)
		{
			// If a put throws, whatever was built so far is still returned, which is "{}" when the
			// array was never attached.
			e.printStackTrace();
		}

		return json.toString();
	}

}
