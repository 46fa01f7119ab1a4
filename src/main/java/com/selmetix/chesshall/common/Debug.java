/*
 * Logging switches derived from the build flag; error logging stays on regardless.
 */
package com.selmetix.chesshall.common;

import com.selmetix.chesshall.BuildConfig;

public final class Debug {
	
	public static final boolean DEBUG = BuildConfig.DEBUG;
	public static final boolean LOGD = DEBUG && true;
	public static final boolean LOGE = true;

}
