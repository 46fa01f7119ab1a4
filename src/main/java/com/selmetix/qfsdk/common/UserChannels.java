/*
 * User channel ids; DEFAULT and QIFAN share the value 20000.
 */
package com.selmetix.qfsdk.common;

public interface UserChannels {
	public static final int DEFAULT = 20000;
	public static final int QIFAN = 20000;
}
