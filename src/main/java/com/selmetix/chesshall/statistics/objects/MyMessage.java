package com.selmetix.chesshall.statistics.objects;

/**
 * Outcome of one post to the statistics server: flag is true for an HTTP 200, msg holds the
 * reply body (or the failure text).
 */
public class MyMessage {
	private boolean flag;
	private String msg;

	public boolean isFlag() {
		return flag;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
