// Stand-in for the mellario pay server's reply envelope (read by Gson): msgCode 200 means the
// order was accepted, responseData then holds the CardResults JSON.
package com.mellario.payment.android.model.common;

public class ResponseInfos {
	private int msgCode;
	private String responseData;

	public int getMsgCode() {
		return msgCode;
	}

	public String getResponseData() {
		return responseData;
	}
}
