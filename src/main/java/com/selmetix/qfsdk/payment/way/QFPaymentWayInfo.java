package com.selmetix.qfsdk.payment.way;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * One payment way as the cashier shows it: name, text colours and icons (drawables looked up by
 * name, null when the app has none), and whether it can pay the current price.
 */
public class QFPaymentWayInfo {
    private static final String COLOR = "#333333";
    private static final String DISABLE_COLOR = "#B3B3B3";
    private static final String DISABLE_BACKGROUND = "qf_button_grey";

    private final Context mContext;
    private final int mId;
    private final String mName;
    private final String mIconName;
    private final boolean mEnable;

    QFPaymentWayInfo(Context context, int id, String name, String iconName, boolean enable) {
        mContext = context;
        mId = id;
        mName = name;
        mIconName = iconName;
        mEnable = enable;
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public boolean isEnable() {
        return mEnable;
    }

    public String getColor() {
        return COLOR;
    }

    public String getDisableColor() {
        return DISABLE_COLOR;
    }

    public Bitmap getIcon() {
        return decodeDrawable(mIconName);
    }

    /** The grey icon is the normal one's name with "_no". */
    public Bitmap getDisableIcon() {
        return decodeDrawable(mIconName + "_no");
    }

    public Bitmap getDisableBackground() {
        return decodeDrawable(DISABLE_BACKGROUND);
    }

    private Bitmap decodeDrawable(String name) {
        int id = mContext.getResources().getIdentifier(name, "drawable", mContext.getPackageName());
        if (id == 0) {
            return null;
        }
        return BitmapFactory.decodeResource(mContext.getResources(), id);
    }
}
