/*
 * Handles the button of the security-service install or update alert. It closes the dialog and,
 * when WeChatUtils finds the plugin APK path, queues the progress message and hands the file to
 * WxPayActivity.installApk.
 */
package com.mellario.pay.wechat;

import android.content.DialogInterface;

import com.mellario.pay.wechat.util.WeChatUtils;

final class InstallSecurityListener implements DialogInterface.OnClickListener {
    final PayHandler handler;

    InstallSecurityListener(PayHandler aHandler) {
        this.handler = aHandler;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.handler.owner.dialogHelper.dismiss();

        String localObject = WeChatUtils.getPluginApkPath(this.handler.owner.activity);
        if (localObject != null) {
            this.handler.owner.handler.sendEmptyMessage(99);
            this.handler.owner.activity.installApk(localObject);
        }
    }
}
