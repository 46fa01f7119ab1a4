package com.selmetix.qfsdk.payment.way;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

/**
 * The cashier's payment ways, keyed by way id (0 Alipay, 1 bank card, 2 prepaid card, 3 WeChat,
 * 4 SMS, 5 pay later). A way is enabled when the hall allows it (payAbility) and it can pay the
 * price: SMS billing takes 1 to 30 yuan only.
 */
public class QFPaymentWayManager {
    private static final String TAG = QFPaymentWayManager.class.getSimpleName();

    private static final int SMS = 4;
    private static final int SMS_MAX_PRICE = 30;

    private static final String[] NAMES = {"支付宝", "银行卡", "充值卡", "微信", "短信", "打白条"};
    private static final String[] ICONS = {"qf_ic_zfb", "qf_ic_bank", "qf_ic_ppc", "qf_ic_wx", "qf_ic_sms", "qf_ic_bt"};

    private static QFPaymentWayManager sInstance;

    private final Context mContext;
    private final SparseBooleanArray mAbilities = new SparseBooleanArray();

    private QFPaymentWayManager(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        for (int id = 0; id < NAMES.length; id++) {
            mAbilities.put(id, true);
        }
        // the cashier has no channel for "pay later" until the hall turns it on
        mAbilities.put(5, false);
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
        for (int id = 0; id < NAMES.length; id++) {
            infos.put(id, makeInfo(id, price));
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
        boolean enable = mAbilities.get(id) && price > 0 && (id != SMS || price <= SMS_MAX_PRICE);
        return new QFPaymentWayInfo(mContext, id, NAMES[id], ICONS[id], enable);
    }

    private static boolean isWay(int id) {
        return id >= 0 && id < NAMES.length;
    }
}
