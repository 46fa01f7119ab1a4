/*
 * A blank activity that hosts one payment. When created with STARTPAY_ACTION, it hands itself to
 * WxPay.checkPluginAndStart, and its lifecycle feeds state back to WxPay. The paused flag lets
 * PayHandler park messages while the screen is hidden, and onResume replays them. After installApk
 * opens the system installer, the next onResume checks the plugin and reports the result once;
 * otherwise a set startRequested flag makes onResume abort the payment.
 */
package com.mellario.pay.wechat;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.mellario.pay.wechat.util.WeChatUtils;

import java.io.IOException;

/**
 * {微信支付界面}
 * <p>
 * [WxPay微信支付界面 只负责加载plugin]
 *
 */
public class WxPayActivity extends Activity {
    /**
     * 标志WxPlugin开始安装
     */
    private boolean installing = false;
    /**
     * 标志安装结果是否已上报
     */
    private boolean resultReported = false;

    /**
     * 标志界面是否暂停
     */
    private boolean paused = false;
    /**
     * 恢复时是否中断支付
     */
    private boolean startRequested = false;

    /**
     * 当前支付Activity的支付类
     */
    private WxPay payManager = null;


    private void reportPluginResult(boolean success) {
        // Reports at most once per activity instance, so a second resume after an install does not
        // repeat onPluginCheckResult.
        if (resultReported) {
            return;
        } else {
            payManager.onPluginCheckResult(success);
            resultReported = true;
        }
    }

    /**
     * 安装下载Apk
     */
    protected final void installApk(String path) {
        try {
            // Makes the APK file world-readable before the installer opens it. An IOException is
            // ignored and installation is attempted anyway, while an interrupt restores the
            // thread's interrupted flag.
            String cmd = "chmod 644 " + path;
            Process process = Runtime.getRuntime().exec(cmd);
            process.waitFor();
            process.destroy();
        } catch (IOException ioe) {
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }

        Intent intent = new Intent("android.intent.action.VIEW");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.parse("file://" + path), "application/vnd.android.package-archive");
        startActivity(intent);
        // Marks the install so the next onResume checks whether the plugin is now up to date.
        installing = true;
    }

    //---------------------------------------------------------------------------
    // get and set methods
    //---------------------------------------------------------------------------

    /**
     * 设置恢复时中断支付的标记
     */
    public final void setStartRequested(boolean startRequested) {
        this.startRequested = startRequested;
    }

    public final boolean isPaused() {
        return paused;
    }

    //---------------------------------------------------------------------------
    // life cycle methods
    //---------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView contentView = new TextView(this);
        contentView.setBackgroundColor(0xFFFFFF);
        setContentView(contentView);

        if (this.payManager == null) {
            this.payManager = WxPay.getInstance();
        }
        Intent intent = getIntent();

        if (intent != null) {
            String act = intent.getAction();
            if ((act != null) && (act.equals(WxPay.STARTPAY_ACTION))) {
                this.payManager.checkPluginAndStart(this);
            }
        }
    }

    @Override
    protected void onDestroy() {
        this.startRequested = false;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // paused is cleared before replaying; otherwise PayHandler would park the replayed message
        // again.
        this.paused = false;
        this.payManager.sendPendingMessage();

        if (this.installing) {
            if (WeChatUtils.isPackageUpToDate(this, "com.mellario.pay.wxplugin")) {
                reportPluginResult(true);
            } else {
                reportPluginResult(false);
            }
            this.installing = false;
        } else if (this.startRequested) {
            this.startRequested = false;
            payManager.abortPay(this);
        }
    }
}
