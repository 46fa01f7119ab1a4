// Stand-in for the dralevan SDK's permission helper (com.dralevan.sdk, outside this tree): tells
// whether the app or its caller holds a permission.
package com.dralevan.sdk;

import android.content.Context;
import android.content.pm.PackageManager;

public final class PermissionHelper {

	private PermissionHelper() {
	}

	public static boolean hasPermission(Context context, String permission) {
		try {
			return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
		} catch (Exception e) {
			return false;
		}
	}
}
