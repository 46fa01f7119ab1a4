// Stand-in for the ehoo SMS pay SDK: payment result callback.
package com.ehoo.app;

public interface OnPayListener {
	boolean onPostPayResult(ResultBean result);
}
