package com.unicom.unicomallsmspayment.utiltools;

import android.content.Context;

/**
 * Converts the dp sizes of the pay screens, which are built in code, to pixels.
 */
public class DensityUtil {

	public static int dipToPx(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
}
