/*
 * Runs WxPay's dialog steps by turning each message code into a progress dialog, a dismissal or an
 * alert whose button listener ends the payment. While the payment activity is paused, the message
 * is parked in WxPay.pendingWhat and pendingMessage instead of being shown. WxPayActivity.onResume
 * later replays it through sendPendingMessage.
 */
package com.mellario.pay.wechat;

import android.os.Handler;
import android.os.Message;

final class PayHandler extends Handler {
    final WxPay owner;

    PayHandler(WxPay aOwner) {
        this.owner = aOwner;
    }

    @Override
    public final void handleMessage(Message paramMessage) {
        super.handleMessage(paramMessage);
        if ((this.owner.activity != null) && (this.owner.activity.isPaused())) {
            // Only one message is parked; a second one arriving while paused replaces the first.
            this.owner.pendingWhat = paramMessage.what;
            this.owner.pendingMessage = ((String) paramMessage.obj);
            return;
        }
        switch (paramMessage.what) {
            default:
                return;
            case 99:
                this.owner.dialogHelper.showProgress(this.owner.activity, "请稍候", "正在启动微信支付... ");
                return;
            case 0:
                this.owner.dialogHelper.showAlert(this.owner.activity, "支付失败", "您还没有安装微信，请先安装微信后重试！", new MissingWeChatListener(this));
                return;
            case 1:
                this.owner.dialogHelper.showAlert(this.owner.activity, "支付失败", "微信版本过低，不能支付（微信支付只支持5.0及以上版本）", new LowVersionListener(this));
                return;
            case -1:
                this.owner.dialogHelper.dismiss();
                return;
            case 2:
            case 3:
                // Code 3 asks to update the security service and code 2 asks to install it; both
                // share the install listener.
                String msg = paramMessage.what == 3 ? "为保证您的交易安全，微信安全服务需要更新，才能进行付款。"
                        : "为保证您的交易安全，需要您安装微信安全服务，才能进行付款。";
                this.owner.dialogHelper.showAlert(this.owner.activity, "重要提示", msg, new InstallSecurityListener(this));
                return;
            case 4:
                this.owner.dialogHelper.showAlert(this.owner.activity, "支付失败", "微信安全服务安装失败！\n", new SecurityFailListener(this));
                return;
            case 5:
                this.owner.dialogHelper.showAlert(this.owner.activity, "支付失败", "获取订单信息失败，请检查网络后重试！", new OrderFailListener(this));
                return;
            case 6:
                this.owner.dialogHelper.showAlert(this.owner.activity, "支付成功", (String) paramMessage.obj, new PaySuccessListener(this));
                return;
            // Code 7 breaks out of the switch to the failure alert below, which shows the
            // message's text; every other code returns inside the switch.
            case 7:
        }
        this.owner.dialogHelper.showAlert(this.owner.activity, "支付失败", (String) paramMessage.obj, new PayFailListener(this));
    }
}
