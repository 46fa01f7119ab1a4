// Stand-in for the Brinetec bank-card plugin's resource helper and PIN cipher. The plugin's key is
// not available, so encrypt() always fails (returns ""), and the keyboard reports "密码加密出错".
package com.brinetec.android.plugin;

import android.content.Context;

public class ResourceUtils {

	/** Resource id of name and type in the app's package, 0 when absent. */
	public static int getIdentifier(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static String encrypt(Context context, String plain) {
		return "";
	}
}
