/*
 * A singleton that coordinates one WeChat payment at a time. startPay records the pay info and
 * callback and opens WxPayActivity, whose onCreate calls checkPluginAndStart to check WeChat and
 * the companion plugin and to request the prepay order. Two results must both arrive before
 * launching: cardResults from PayResponseListener, and pluginReady from the checks or from
 * onPluginCheckResult after an install. Whichever arrives last calls startPaymentIfReady. All
 * dialogs are posted as codes to PayHandler, which reads and writes the fields here.
 */
package com.mellario.pay.wechat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.mellario.pay.wechat.util.DialogHelper;
import com.mellario.pay.wechat.util.PrepayRequester;
import com.mellario.pay.wechat.util.WeChatUtils;
import com.mellario.pay.wechat.util.WxPayCallBack;
import com.mellario.payment.android.model.third.CardResults;

/**
 * [微信支付类]
 */
public class WxPay {

    public static final int PAY_FAIL = 1;
    public static final int PAY_SUCC = 0;
    public static final String STARTPAY_ACTION = "startpay_action";
    public static final int PAY_VERSION = 0x3ea;
    public static final String tag = "[WxPay]";
    public static WxPay mWxPay = null;
    /**
     * 当前的PayActivity
     */
    WxPayActivity activity = null;
    /**
     * Handler对象，通过Message在主线程中对Dialog操作
     */
    Handler handler;
    /**
     * DialogHelper快捷操作Dialog
     */
    DialogHelper dialogHelper = null;
    /**
     * 订单信息请求器
     */
    private PrepayRequester prepayRequester = null;
    /**
     * Plugin加载完成后的启动和处理
     */
    private WxPayLauncher launcher = null;
    /**
     * 支付结果回调
     */
    WxPayCallBack callback = null;
    /**
     * 订单信息请求的返回值 用于启动Plugin支付
     */
    CardResults cardResults = null;
    /**
     * 支付过来的信息
     */
    private String payInfo = null;
    /**
     * 标志WxPlugin是否加载
     */
    private boolean pluginReady = false;
    /**
     * 上次启动支付的时间
     */
    private long lastPayTime = 0;
    /**
     * Activity暂停时未显示的消息<what,obj>
     */
    int pendingWhat = -99;
    /**
     * A pendingWhat of -99 marks nothing parked; -99 is not among the codes PayHandler handles,
     * which are -1 to 7 and 99.
     */
    String pendingMessage = null;

    private WxPay() {
        this.dialogHelper = new DialogHelper();
        this.prepayRequester = new PrepayRequester();
        this.launcher = new WxPayLauncher();
        this.handler = new PayHandler(this);
    }

    final void startPaymentIfReady() {
        // Does nothing until both the order data and the plugin are ready, so either completion
        // path can call it.
        if ((this.cardResults == null) || (!this.pluginReady)) {
            return;
        }
        // Code -1 closes the progress dialog before control passes to the launcher.
        this.handler.sendEmptyMessage(-1);

        this.launcher.startPay(this.activity, this.cardResults, new LaunchResultListener(this));
    }

    /**
     * @return 返回WxPay单例实例
     */
    public static WxPay getInstance() {
        if (mWxPay == null) {
            mWxPay = new WxPay();
        }
        return mWxPay;
    }

    protected final void sendPendingMessage() {
        // 显示上次未显示的
        if (pendingWhat != -99) {
            // Replays the parked code and text through the handler, then resets to the empty
            // marker so the message is shown once.
            handler.obtainMessage(pendingWhat, pendingMessage).sendToTarget();
            pendingWhat = -99;
            pendingMessage = null;
        }
    }

    /**
     * 中断支付，通知插件结束
     */
    protected final void abortPay(Context context) {
        context.sendBroadcast(new Intent("wxplugin_finish"));
        this.launcher.reset();

        handler.obtainMessage(7, "支付中断，请稍候重试！\n").sendToTarget();
    }

    /**
     * 检查是否安装了wechat或者微信Plugin 分别发送相关的消息handler
     */
    protected final void checkPluginAndStart(WxPayActivity activity) {
        this.activity = activity;
        // The progress code is queued before any alert code below, so the handler processes it
        // first.
        this.handler.sendEmptyMessage(99);

        boolean forward = false;
        if (!WeChatUtils.isPackageInstalled(this.activity, "com.tencent.mm")) {
            this.handler.sendEmptyMessage(0);
        } else if (!WeChatUtils.isWeChatVersionSupported(this.activity)) {
            this.handler.sendEmptyMessage(1);
        } else {
            forward = true;
        }

        if (forward) {
            if (!WeChatUtils.isPackageInstalled(this.activity, "com.mellario.pay.wxplugin")) {
                this.handler.sendEmptyMessage(2);
            } else if (!WeChatUtils.isPackageUpToDate(this.activity, "com.mellario.pay.wxplugin")) {
                this.handler.sendEmptyMessage(3);
            } else {
                this.pluginReady = true;
            }
            // The prepay request goes out whether or not the plugin is ready; when the plugin
            // still needs installing, pluginReady stays false and the order data waits in
            // cardResults.
            this.prepayRequester.requestPrepay(this.activity, this.payInfo,
                    new PayResponseListener(this));
        }
    }

    protected final void onPluginCheckResult(boolean ready) {
        if (ready) {
            this.pluginReady = true;
            startPaymentIfReady();
        } else {
            this.handler.sendEmptyMessage(4);
        }
    }

    public void startPay(Activity context, String info, WxPayCallBack callback) {
        if ((context == null) || (info == null) || (callback == null)) {
            return;
        }

        long currentTime = System.currentTimeMillis();
        // Ignores calls within 2000 ms of the last accepted one unless the clock went backwards:
        // with the last call at 10000, a call at 11500 is ignored and one at 12001 is accepted.
        if ((currentTime - this.lastPayTime > 2000) || (currentTime < this.lastPayTime)) {
            this.lastPayTime = currentTime;
            final Intent intent = new Intent(context, WxPayActivity.class);
            intent.setAction(STARTPAY_ACTION);
            context.startActivity(intent);

            // Resets per-payment state so that results from an earlier payment cannot satisfy
            // startPaymentIfReady.
            this.payInfo = info;
            this.callback = callback;
            this.pluginReady = false;
            this.cardResults = null;
            this.prepayRequester.reset();
        }
    }
}
