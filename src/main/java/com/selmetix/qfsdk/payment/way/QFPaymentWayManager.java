package com.selmetix.qfsdk.payment.way;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.selmetix.qfsdk.utils.JsonUtils;

import java.util.ArrayList;

/**
 * The cashier's payment ways, keyed by way id (0 Alipay, 1 bank card, 2 prepaid card, 3 WeChat,
 * 4 SMS, 5 pay later), as raw/qf_payment_ways lists them: name, icon, whether the way is on and
 * the highest price it takes (0 = any). A way is enabled when it is on, the hall allows it
 * (payAbility) and it can pay the price.
 */
public class QFPaymentWayManager {
    private static final String TAG = QFPaymentWayManager.class.getSimpleName();

    /** raw/qf_payment_ways */
    public static class Ways {
        ArrayList<Way> ways;
    }

    public static class Way {
        int id;
        String name;
        String icon;
        boolean enable;
        int maxPrice;
    }

    private static QFPaymentWayManager sInstance;

    private final Context mContext;
    private final SparseArray<Way> mWays = new SparseArray<Way>();
    private final SparseBooleanArray mAbilities = new SparseBooleanArray();

    private QFPaymentWayManager(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        int raw = mContext.getResources().getIdentifier("qf_payment_ways", "raw", mContext.getPackageName());
        Ways ways = JsonUtils.fromJson(mContext.getResources().openRawResource(raw), Ways.class);
        for (Way way : ways.ways) {
            mWays.put(way.id, way);
            mAbilities.put(way.id, way.enable);
        }
    }

    public static synchronized QFPaymentWayManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new QFPaymentWayManager(context);
        }
        return sInstance;
    }

    /**
     * Takes the hall's "payAbility": comma-separated way ids, each optionally followed by ":1"
     * (allowed) or ":0" (not allowed), e.g. "0:1,4:0". Entries that do not parse are skipped.
     */
    public synchronized void mergePayAbility(String payAbility) {
        if (payAbility == null) {
            return;
        }
        for (String entry : payAbility.split(",")) {
            String[] parts = entry.trim().split(":");
            try {
                int id = Integer.parseInt(parts[0].trim());
                boolean allowed = parts.length < 2 || !"0".equals(parts[1].trim());
                if (isWay(id)) {
                    mAbilities.put(id, allowed);
                }
            } catch (NumberFormatException e) {
                Log.e(TAG, "bad payAbility entry: " + entry);
            }
        }
    }

    public SparseArray<QFPaymentWayInfo> getPaymentWayInfos(int price) {
        SparseArray<QFPaymentWayInfo> infos = new SparseArray<QFPaymentWayInfo>();
        for (int i = 0; i < mWays.size(); i++) {
            infos.put(mWays.keyAt(i), makeInfo(mWays.keyAt(i), price));
        }
        return infos;
    }

    /**
     * Only the listed ways. Throws NumberFormatException / IllegalArgumentException for an id that
     * is not a number or not a way.
     */
    public SparseArray<QFPaymentWayInfo> getPaymentWayInfos(String[] ids, int price) {
        SparseArray<QFPaymentWayInfo> infos = new SparseArray<QFPaymentWayInfo>();
        for (String s : ids) {
            int id = Integer.parseInt(s.trim());
            if (!isWay(id)) {
                throw new IllegalArgumentException("unknown payment way " + id);
            }
            infos.put(id, makeInfo(id, price));
        }
        return infos;
    }

    private synchronized QFPaymentWayInfo makeInfo(int id, int price) {
        Way way = mWays.get(id);
        boolean enable = mAbilities.get(id) && price > 0 && (way.maxPrice == 0 || price <= way.maxPrice);
        return new QFPaymentWayInfo(mContext, id, way.name, way.icon, enable);
    }

    private boolean isWay(int id) {
        return mWays.get(id) != null;
    }
}
