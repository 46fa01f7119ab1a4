// Stand-in for the Brinetec bank-card plugin's string helper.
package com.brinetec.android.plugin.util.text;

public class StringUtils {

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}
}
