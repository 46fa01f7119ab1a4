// Stand-in for the Brinetec bank-card plugin's web page bridge: the call the PIN keyboard makes to
// hand its result to the page's JavaScript callback.
package com.brinetec.android.plugin.bridge;

public interface JsBridge {

	void exeJsMethodFromFuncs(String callbackId, int code, String msg, int length, String data);
}
