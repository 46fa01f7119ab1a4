/*
 * Runs a payment through an external plugin activity and turns its broadcast reply into a listener
 * callback. onPay registers a one-shot receiver for a fixed action, then starts the plugin's
 * loading activity. The activity gets the order's server-supplied request string and the action
 * name it must answer on. The nested receiver unregisters itself on the first broadcast and parses
 * the JSON reply. It maps respCode and Status onto the listener's cancel, failure and success
 * calls, and hands success to server validation when needValidate is set. Both methods check the
 * inherited mIsCancelled flag, so after cancel() no further callback reaches the listener.
 */
package com.selmetix.qfsdk.payment.channel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

import com.selmetix.qfsdk.payment.QFPaymentListener;
import com.selmetix.qfsdk.payment.QFPaymentOrder;
import com.brinetec.android.plugin.BrinetecPluginLoadingActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class QFBrinetec extends QFPaymentChannel {
    private static final String TERMINAL_NO = "02028828";
    /**
     * The plugin learns this action through the Broadcast extra, and the receiver filters on the
     * same constant, so both ends always agree on it.
     */
    private static final String ACTION_BROADCAST_RECEIVER = "com.selmetix.chesshall.UP_BROADCAST";

    @Override
    public void onPay(Context context, QFPaymentOrder order, QFPaymentListener listener, boolean needValidate, boolean isQuickly) {
        // If the channel was cancelled between the get_order reply and this call, no receiver is
        // registered and no activity starts, so the listener hears nothing more.
        if (!mIsCancelled) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_BROADCAST_RECEIVER);
            // Every category on an incoming intent must appear in the filter, so declaring the
            // default category lets a reply that carries it still match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // A fresh receiver captures this call's order, listener and validate choice, so the
            // reply can be routed without any other shared state.
            BrinetecBroadcastReceiver receiver = new BrinetecBroadcastReceiver(this, order, listener, needValidate);
            // The receiver is registered before the activity starts, so a reply sent back quickly
            // is not missed.
            context.registerReceiver(receiver, filter);

            Intent intent = new Intent(context, BrinetecPluginLoadingActivity.class);
            try {
                // serverExtraParams was filled from the get_order reply before onPay was called,
                // and it reaches the plugin unchanged under the upPay.Req key.
                intent.putExtra("upPay.Req", order.serverExtraParams);
                intent.putExtra("Broadcast", ACTION_BROADCAST_RECEIVER);
                intent.putExtra("Environment", "01");
                context.startActivity(intent);
            } catch (Exception e) {
                // If building or starting the activity throws, no reply will ever come, so the
                // receiver is released here and the listener gets -203, the same code that
                // get_order results 4 and 5 produce.
                context.unregisterReceiver(receiver);
                if (listener != null) {
                    listener.onFailed(-203, order);
                }
            }
        }
    }
    /**
     * Static nested class, so it keeps its own reference to the channel and reads the channel's
     * cancel flag through it.
     */
    public static class BrinetecBroadcastReceiver extends BroadcastReceiver {
        private QFBrinetec mBrinetec;
        private QFPaymentOrder mOrder;
        private QFPaymentListener mListener;
        private boolean mNeedValidate;

        public BrinetecBroadcastReceiver(QFBrinetec brinetec, QFPaymentOrder order, QFPaymentListener listener, boolean needValidate) {
            mBrinetec = brinetec;
            mOrder = order;
            mListener = listener;
            mNeedValidate = needValidate;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // 一次性的广播接收器，收到结果后就解注册
            context.unregisterReceiver(this);

            // The cancel check comes after unregistering, so a cancelled payment still frees the
            // receiver but reports nothing.
            if (!mBrinetec.mIsCancelled) {
                String action = intent.getAction();
                if (ACTION_BROADCAST_RECEIVER.equals(action)) {
                    // The reply is a JSON string in the upPay.Rsp extra. A string that is not
                    // valid JSON lands in the JSONException branch and becomes failure -1.
                    String message = intent.getExtras().getString("upPay.Rsp");
                    try {
                        JSONObject jsonObject = new JSONObject(message);
                        String errorCode = "";
                        // respCode is checked before Status. When it is present and not 0000,
                        // handling ends here: W101 as a cancel, anything else as a failure. A 0000
                        // code or a missing respCode falls through to the Status checks.
                        if (jsonObject.has("respCode")) {
                            errorCode = jsonObject.getString("respCode");
                            if ("W101".equals(errorCode)){
                                if (mListener != null) {
                                    mListener.onCancel();
                                }
                                return;
                            } else if (!"0000".equals(errorCode)) {
                                // 支付失败
                                String errorMsg = jsonObject.getString("respDesc");
                                // Both toasts are shown before failure -1 is reported. If respDesc
                                // is absent, getString throws first and the catch reports the same
                                // -1 without any toast.
                                Toast.makeText(context, "错误码=" + errorCode, Toast.LENGTH_LONG).show();
                                Toast.makeText(context, "错误消息=" + errorMsg, Toast.LENGTH_LONG).show();
                                if (mListener != null) {
                                    mListener.onFailed(-1, mOrder);
                                }
                                return;
                            }
                        }

                        // Each Status code is compared in turn. Codes 03, 06, 07 and 12, and any
                        // code not listed, only set the toast label and call no listener method. A
                        // reply with neither a failing respCode nor a Status calls no listener at
                        // all.
                        if (jsonObject.has("Status")) {
                            String statusName = "";
                            if ("01".equals(jsonObject.getString("Status"))) {
                                // 用户支付未完成时返回的状态码为“01”，当前状态为未支付
                                statusName = "未支付";

                                // 没有支付到商户
                                if (mListener != null) {
                                    mListener.onFailed(-1, mOrder);
                                }
                            }

                            // With needValidate set, validateOrderWithServer delivers the final
                            // onSuccess or onFailed itself, after check_order polling.
                            if ("02".equals(jsonObject.getString("Status"))) {
                                // 支付成功后返回的状态码为“02”，交易状态为已支付
                                statusName = "已支付";
                                // 已经支付到商户，按需交由服务器校验订单
                                if (mNeedValidate) {
                                    mBrinetec.validateOrderWithServer(mOrder, mListener);
                                } else {
                                    if (mListener != null) {
                                        mListener.onSuccess(mOrder);
                                    }
                                }
                            }

                            if ("03".equals(jsonObject.getString("Status"))) {
                                statusName = "已退款(全额撤销/冲正)";
                            }

                            if ("04".equals(jsonObject.getString("Status"))) {
                                statusName = "已过期";
                                // 没有支付到商户
                                if (mListener != null) {
                                    mListener.onFailed(-1, mOrder);
                                }
                            }

                            if ("05".equals(jsonObject.getString("Status"))) {
                                statusName = "已作废";
                                // 没有支付到商户
                                if (mListener != null) {
                                    mListener.onFailed(-1, mOrder);
                                }
                            }

                            if ("06".equals(jsonObject.getString("Status"))) {
                                statusName = "支付中";
                            }

                            if ("07".equals(jsonObject.getString("Status"))) {
                                statusName = "退款中";
                            }

                            // Codes 08 and 09 both end as onCancel, the same outcome as respCode
                            // W101.
                            if ("08".equals(jsonObject.getString("Status"))) {
                                statusName = "已被商户撤销";
                                if (mListener != null) {
                                    mListener.onCancel();
                                }
                            }

                            if ("09".equals(jsonObject.getString("Status"))) {
                                statusName = "已被持卡人撤销";
                                if (mListener != null) {
                                    mListener.onCancel();
                                }
                            }

                            // Codes 10 and 11 take the same success path as 02: server validation
                            // when needValidate is set, otherwise onSuccess at once.
                            if ("10".equals(jsonObject.getString("Status"))) {
                                statusName = "调账-支付成功";
                                if (mNeedValidate) {
                                    mBrinetec.validateOrderWithServer(mOrder, mListener);
                                } else {
                                    if (mListener != null) {
                                        mListener.onSuccess(mOrder);
                                    }
                                }
                            }

                            if ("11".equals(jsonObject.getString("Status"))) {
                                statusName = "调账-退款成功";
                                if (mNeedValidate) {
                                    mBrinetec.validateOrderWithServer(mOrder, mListener);
                                } else {
                                    if (mListener != null) {
                                        mListener.onSuccess(mOrder);
                                    }
                                }
                            }

                            if ("12".equals(jsonObject.getString("Status"))) {
                                statusName = "已退货";
                            }
                            // The toast shows the label of the matched code, or an empty label
                            // when none matched. For example, Status 99 shows the bare prefix.
                            Toast.makeText(context, "交易状态:" + statusName, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        // This branch is reached by any reply that is not JSON, and by any
                        // respDesc or Status read with getString while that field is missing. Each
                        // ends as failure -1.
                        e.printStackTrace();
                        if (mListener != null) {
                            mListener.onFailed(-1, mOrder);
                        }
                    }
                }
            }
        }
    }
}
