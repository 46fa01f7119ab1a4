// Stand-in for the ShareSDK framework: the SDK start-up call the hall makes before sharing. There
// are no platform keys to load here; it only notes the call.
package cn.sharesdk.framework;

import android.content.Context;
import android.util.Log;

public class ShareSDK {
	private static final String TAG = ShareSDK.class.getSimpleName();

	public static void initSDK(Context context) {
		Log.d(TAG, "initSDK " + context.getPackageName());
	}
}
