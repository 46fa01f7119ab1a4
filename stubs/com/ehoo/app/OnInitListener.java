// Stand-in for the ehoo SMS pay SDK: init result callback ("0000" = ready).
package com.ehoo.app;

public interface OnInitListener {
	void onInitResult(String result);
}
