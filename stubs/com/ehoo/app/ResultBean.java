// Stand-in for the ehoo SMS pay SDK: the result of one payment. The stand-in's unpaid answer is
// success=false, hideMessage=false, detailCode 0, type 0 (the caller's "failed" branch).
package com.ehoo.app;

public class ResultBean {
	private final boolean mSuccess;
	private final boolean mHideMessage;
	private final int mDetailCode;
	private final int mType;

	public ResultBean(boolean success, boolean hideMessage, int detailCode, int type) {
		mSuccess = success;
		mHideMessage = hideMessage;
		mDetailCode = detailCode;
		mType = type;
	}

	public boolean isSuccess() {
		return mSuccess;
	}

	public boolean isHideMessage() {
		return mHideMessage;
	}

	public int getDetailCode() {
		return mDetailCode;
	}

	public int getType() {
		return mType;
	}
}
