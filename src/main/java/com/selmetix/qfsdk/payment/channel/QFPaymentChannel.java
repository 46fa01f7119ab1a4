/*
 * Base class for payment channels, driving a fixed two-step flow around each subclass's onPay. pay
 * stores the context in a static field and posts the order's fields to the get_order endpoint. A
 * result of 1 copies the returned order id, extra parameters and SMS pay type into the order and
 * calls onPay; other results become negative failure codes. Subclasses needing confirmation call
 * validateOrderWithServer, which polls check_order at the waits in DELAY_TIMES until the server
 * confirms, rejects, or the table runs out. cancel sets mIsCancelled, which each network callback
 * here checks before calling the listener.
 */
package com.selmetix.qfsdk.payment.channel;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.selmetix.qfsdk.common.Logger;
import com.selmetix.qfsdk.network.QFNetwork;
import com.selmetix.qfsdk.payment.QFPaymentListener;
import com.selmetix.qfsdk.payment.QFPaymentOrder;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class QFPaymentChannel {
    /**
     * Waits in milliseconds before each check_order attempt. Index 0 is the first wait, and each
     * unconfirmed reply moves one step on, so at most six checks run. The last one is sent after
     * 39,500 ms of waiting in total (500+2000+2000+5000+10000+20000), plus request time.
     */
    static final int[] DELAY_TIMES = new int[]{500, 2000, 2000, 5000, 10000, 20000};

    /**
     * Static, so onPay and dumpErrorMessage use the context from the most recent pay call, made on
     * any channel instance.
     */
    private static Context s_Context;
    /**
     * Nothing here ever clears the flag, so once cancelled an instance stays inert. A new payment
     * needs a new instance, which the factory returns on each call.
     */
    protected boolean mIsCancelled = false;
    /**
     * Bound to the looper of the constructing thread, so the channel must be built on a thread
     * that has one, and validation retries run on that thread.
     */
    private Handler mHandler = new Handler();

    public abstract void onPay(Context context, QFPaymentOrder order, QFPaymentListener listener, boolean needValidate, boolean isQuickly);

    /**
     * Empty hook; a subclass may override it to receive a cashier result code and tip.
     */
    public void onCashierActivityResult(int resultCode, String tip) {

    }

    /**
     * Entry point for a payment. onPay is not called here directly, only later, when get_order
     * answers with result 1.
     */
    public final void pay(Context context, QFPaymentOrder order, QFPaymentListener listener, boolean needValidate, boolean isQuickly) {
        s_Context = context;
        getOrderIdFromServer(order, listener, needValidate, isQuickly);
    }

    public final void cancel() {
        // Setting the flag makes later callbacks in this class and its subclasses return without
        // calling the listener, so the listener gets no further result from this instance.
        mIsCancelled = true;
        QFNetwork.getInstance().cancelAll();
    }

    private void getOrderIdFromServer(final QFPaymentOrder order, final QFPaymentListener listener, final boolean needValidate, final boolean isQuickly) {
        if (mIsCancelled) {
            return;
        }
        // 从服务器获取有关参数
        Logger.d("从服务器获取参数，服务器地址：");
        // put throws JSONException only for a null name or a non-finite number. An error therefore
        // leaves the keys after it unset, and the request is still sent.
        JSONObject object = new JSONObject();
        try {
            object.put("appId", order.appId);
            object.put("appKey", order.appKey);
            object.put("inSandbox", order.isInSandbox);
            object.put("paySdkVersion", order.sdkVersion);
            object.put("gameVersion", order.gameVersion);
            object.put("hallVersion", order.hallVersion);
            object.put("userId", order.userId);
            object.put("userName", order.userName);
            object.put("token", order.accessToken);
            object.put("product", order.productId);
            object.put("price", order.price);
            object.put("payChannelId", order.payChannelId);
            object.put("userChannelId", order.userChannelId);
            object.put("cardCode", order.cardCode);
            object.put("cardPwd", order.cardPwd);
            object.put("extra", order.transactionExtra);
            object.put("imei", order.imei);
            object.put("imsi", order.imsi);
            object.put("device", order.device);
            object.put("osVerson", order.osVersion);
        } catch (JSONException e) {

        }
        final String serverUrl = "http://pay.example:30002" + "/get_order";

        Logger.d("服务器地址：" + serverUrl);

        // The callback runs later and reads s_Context, not the context given to pay, so a second
        // pay call in between changes which context onPay receives.
        QFNetwork.getInstance().performRequestAsync(serverUrl, object.toString(), new QFNetwork.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (!mIsCancelled) {
                    int result = 0;
                    String orderId = null;
                    String extraParams = null;
                    // Stays 1 when the reply has no smsPayType key.
                    int smsPayType = 1;
                    JSONObject jsonObject = response;
                    try {
                        result = jsonObject.getInt("result");
                        orderId = jsonObject.getString("order");
                        extraParams = jsonObject.getString("extraParams");
                        Logger.d("收到服务器获消息result=" + result);
                        Logger.d("收到服务器获消息orderId=" + orderId);
                        Logger.d("收到服务器获消息extraParams=" + extraParams);

                        if (jsonObject.has("smsPayType")) {
                            smsPayType = jsonObject.getInt("smsPayType");
                        }
                        Logger.d("收到服务器获消息smsPayType=" + smsPayType);
                    } catch (JSONException e) {
                        Logger.e("解析服务器消息失败：" + e.getMessage());
                        // A parse failure after result was read as 1 is turned into 0, so the
                        // default branch reports -300 instead of starting a payment with a missing
                        // field. For example, {"result":1,"order":"A"} fails on extraParams,
                        // result becomes 0, and the listener gets -300.
                        if (result == 1) {
                            result = 0;
                        }
                    }
                    // Result mapping: 1 starts the channel's payment, 2 gives -302, 3 gives -301,
                    // 4 and 5 give -203, and any other value gives -300.
                    switch (result) {
                        case 1: {
                            // 启动第三方支付
                            order.id = orderId;
                            order.serverExtraParams = extraParams;
                            order.SMSPayType = smsPayType;
                            onPay(s_Context, order, listener, needValidate, isQuickly);
                            break;
                        }
                        case 2: {
                            if (listener != null) {
                                listener.onFailed(-302, order);
                            }
                            break;
                        }
                        case 3: {
                            if (listener != null) {
                                listener.onFailed(-301, order);
                            }
                            break;
                        }
                        case 4: {
                            if (listener != null) {
                                listener.onFailed(-203, order);
                            }
                            break;
                        }
                        case 5: {
                            if (listener != null) {
                                listener.onFailed(-203, order);
                            }
                            break;
                        }
                        default: {
                            Logger.e("获取订单发生错误！result=" + result);
                            // 服务器返回错误消息
                            if (listener != null) {
                                listener.onFailed(-300, order);
                            }
                            break;
                        }
                    }
                }
            }

            @Override
            public void onError() {
                // A transport failure is reported as -300, the same code as an unknown get_order
                // result.
                if (!mIsCancelled && listener != null) {
                    listener.onFailed(-300, order);
                }
            }
        });
    }

    /**
     * Package-private so channel subclasses can hand over a completed payment. The listener's
     * final result then comes from the polling task, not from this caller, and the first check
     * runs after DELAY_TIMES[0], 500 ms.
     */
    void validateOrderWithServer(QFPaymentOrder order, QFPaymentListener listener) {
        if (!mIsCancelled) {
            JSONObject requestData = new JSONObject();
            try {
                requestData.put("appId", order.appId);
                requestData.put("appKey", order.appKey);
                requestData.put("userId", order.userId);
                requestData.put("token", order.accessToken);
                requestData.put("order", order.id);
                requestData.put("price", order.price);
            } catch (JSONException e) {
            }

            // A new task per call keeps its own attempt counter, so separate validations never
            // share retries.
            ValidateOrderTask validateOrderTask = new ValidateOrderTask();
            validateOrderTask.requestBody = requestData.toString();
            validateOrderTask.order = order;
            validateOrderTask.listener = listener;
            validateOrderTask.handler = mHandler;
            validateOrderTask.channel = this;
            mHandler.postDelayed(validateOrderTask, DELAY_TIMES[validateOrderTask.times]);
        }
    }

    /**
     * One polling job. Each run posts requestBody to check_order, and the reply either ends with
     * exactly one listener call or reposts this same task after the next delay.
     */
    private static class ValidateOrderTask implements Runnable {
        QFPaymentListener listener;
        /**
         * Index into DELAY_TIMES for the wait before the current attempt. It is incremented after
         * each unconfirmed reply.
         */
        int times = 0;
        String requestBody;
        Handler handler;
        QFPaymentOrder order;
        QFPaymentChannel channel;

        public ValidateOrderTask() {

        }

        @Override
        public void run() {
            // A cancelled channel ends the loop here: nothing is requested and nothing is
            // reposted.
            if (!channel.mIsCancelled) {
                String serverUrl = "http://pay.example:30002" + "/check_order";
                QFNetwork.getInstance().performRequestAsync(serverUrl, requestBody, new QFNetwork.Callback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        if (!channel.mIsCancelled) {
                            // If a field is missing, the value read so far is kept. A missing
                            // result leaves 0 and yields -300. Result 1 with no status leaves
                            // status 0, which counts as unconfirmed and retries.
                            int result = 0;
                            int status = 0;
                            try {
                                JSONObject jsonObject = response;
                                result = jsonObject.getInt("result");
                                status = jsonObject.getInt("status");
                                Logger.d("result=" + result);
                                Logger.d("status=" + status);
                            } catch (JSONException e) {

                            }
                            switch (result) {
                                // Only result 1 looks at status: 1 confirms the payment, 0 keeps
                                // polling, and any other status fails with -1.
                                case 1: {
                                    switch (status) {
                                        case 1: {
                                            // 对单成功
                                            Logger.d("与服务器对单成功！");
                                            if (listener != null) {
                                                listener.onSuccess(order);
                                            }
                                            break;
                                        }
                                        case 0: {
                                            // 尚未确认，按延时表继续检查
                                            times++;
                                            Logger.e("times=" + times);
                                            // Worked example: the sixth unconfirmed reply raises
                                            // times to 6, equal to the table length, so the
                                            // listener gets -201 instead of a seventh check.
                                            if (times >= DELAY_TIMES.length) {
                                                Logger.d("对单超时，交易未确认！");
                                                dumpErrorMessage("对单超时，交易未确认！");
                                                // 超时，交易未确认
                                                if (listener != null) {
                                                    listener.onFailed(-201, order);
                                                }
                                            } else {
                                                Logger.d("第几次对单" + times);
                                                // Removing any queued copy first keeps at most one
                                                // pending run of this task.
                                                handler.removeCallbacks(ValidateOrderTask.this);
                                                handler.postDelayed(ValidateOrderTask.this, DELAY_TIMES[times]);
                                            }
                                            break;
                                        }
                                        default: {
                                            Logger.e("与服务器对单失败，交易失败！");
                                            dumpErrorMessage("与服务器对单失败，交易失败！");
                                            // 对单失败
                                            if (listener != null) {
                                                listener.onFailed(-1, order);
                                            }
                                            break;
                                        }
                                    }
                                    break;
                                }
                                // Results 2 and 3 map to -302 and -301, the same codes as in
                                // get_order.
                                case 2: {
                                    if (listener != null) {
                                        listener.onFailed(-302, order);
                                    }
                                    break;
                                }
                                case 3: {
                                    if (listener != null) {
                                        listener.onFailed(-301, order);
                                    }
                                    break;
                                }
                                default: {
                                    Logger.e("服务器返回错误！result=" + result);
                                    dumpErrorMessage("服务器返回错误！result=" + result);
                                    if (listener != null) {
                                        listener.onFailed(-300, order);
                                    }
                                    break;
                                }
                            }
                        }
                    }

                    @Override
                    public void onError() {
                        // A network error ends polling at once with -300; no retry is made.
                        if (!channel.mIsCancelled) {
                            if (listener != null) {
                                listener.onFailed(-300, order);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Logs the message, then shows a short toast using the static context from the last pay call,
     * so pay must have run before this is called.
     */
    static void dumpErrorMessage(String message) {
        Logger.e(message);
        Toast.makeText(s_Context, message, Toast.LENGTH_SHORT).show();
    }
}
