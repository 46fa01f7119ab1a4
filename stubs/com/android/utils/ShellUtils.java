// Stand-in for the ShellUtils of a small Android utility library (com.android.utils): only the
// root check the hall calls, run for real through Runtime.exec.
package com.android.utils;

import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

public class ShellUtils {
	private static final long TIMEOUT_SECONDS = 3;

	/**
	 * true when "su" can be started and exits with 0 within a few seconds.
	 */
	public static boolean hasRooted() {
		Process process = null;
		try {
			process = Runtime.getRuntime().exec("su");
			OutputStream os = process.getOutputStream();
			os.write("exit 0\n".getBytes("UTF-8"));
			os.flush();
			os.close();
			if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
				return false;
			}
			return process.exitValue() == 0;
		} catch (Exception e) {
			return false;
		} finally {
			if (process != null) {
				process.destroy();
			}
		}
	}
}
