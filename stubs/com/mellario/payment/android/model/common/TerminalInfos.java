// Stand-in for the mellario pay server's device-info model: the fields PhoneInfos fills and Gson
// copies into a CardOrders.
package com.mellario.payment.android.model.common;

public class TerminalInfos {
	protected String cap;
	protected String haman;
	protected String hstype;
	protected String sdk;
	protected String imsi;
	protected String imei;
	protected String networkType;
	protected String appPackageName;
	protected String smsc;
	protected String readAppName;
	protected String charPackageName;
	protected String thirdPayChannelVer;
	protected long totalRomSize;
	protected long availRomSize;
	protected long totalSdcardSize;
	protected long availSdcardSize;
	protected int height;
	protected int width;
	protected int cellId;
	protected int lac;
	protected int charver;
	protected int readAppVersion;
	protected int charmodelid;
	protected boolean isNetworkRoaming;
	protected boolean surpportAuth;
}
