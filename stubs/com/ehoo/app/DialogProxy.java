// Stand-in for the ehoo SMS pay SDK: hook that lets the app draw the SDK's dialogs.
package com.ehoo.app;

import android.app.Dialog;
import android.content.Context;

public interface DialogProxy {
	Dialog create(Context context, Object uiOption);
}
