/*
 * Gathers static helpers for the app: the ShareSDK share panel, device and package queries through
 * TelephonyManager and PackageManager, view scaling and touch feedback, input checks that can show
 * toasts, date formatting, login checks, sound effects, diamond-mission bookkeeping, MD5 checks,
 * gzip and root detection. Nearly every method reaches the application Context through getContext,
 * and many read or save persisted models through the ModelLoader singleton's local loader. The
 * only shared mutable state is the lazily built SoundPool with its two sample ids and the cached
 * root-check result. scaleTo, scale, restoreScale, getViewScaleFactor and getBounds share per-view
 * scale values kept in view tags.
 */
package com.selmetix.chesshall.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.PackageStats;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.android.utils.ShellUtils;
import com.selmetix.chesshall.ChessHallApplication;
import com.selmetix.chesshall.R;
import com.selmetix.chesshall.common.EventDispatcher;
import com.selmetix.chesshall.controller.base.ActivityController;
import com.selmetix.chesshall.controller.base.BaseController;
import com.selmetix.chesshall.controller.base.FragmentController;
import com.selmetix.chesshall.controller.component.DiamondsMission;
import com.selmetix.chesshall.model.GameInfo;
import com.selmetix.chesshall.model.ModelLoader;
import com.selmetix.chesshall.model.ModelLoaderLocal;
import com.selmetix.chesshall.model.ModelLoaderNetwork;
import com.selmetix.chesshall.model.Models;
import com.selmetix.chesshall.protocol.Protocols;
import com.selmetix.chesshall.statistics.Statistics;
import com.selmetix.chesshall.view.custom.DialogView;
import com.selmetix.chesshall.view.custom.ToastView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * 此类侧重于封装一些功能，可以通过名字及简单描述即可知道该功能的功效。
 *
 */
public class AppUtils
{
    private static final String     TAG                     = AppUtils.class.getSimpleName();
    /**
     * Lookup table indexed by a 4-bit value from 0 to 15; toHexString picks two entries per byte
     * from it.
     */
    private static final char[]     HEX_DIGITS              = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a',
            'b', 'c', 'd', 'e', 'f' };

    // 用户渠道id
    private static final String     KEY_QF_USER_CHANNEL_ID  = "QF_USER_CHANNEL_ID";
    // 友盟统计渠道
    private static final String     KEY_CHANNEL_NAME        = "UMENG_CHANNEL";

    /**
     * Three-state cache for checkRooted: -1 means no file scan has run yet, and 0 or 1 records the
     * scan's result for the rest of the process.
     */
    private static final int        kSystemRootStateDisable = 0;
    private static final int        kSystemRootStateEnable  = 1;
    private static final int        kSystemRootStateUnknow  = -1;
    /**
     * Starts as unknown and is written only by checkRooted, once, after its first full scan or
     * first hit.
     */
    private static int              systemRootState         = kSystemRootStateUnknow;
    /**
     * Null until initSound or soundPlay first runs; both build it the same way and both load the
     * same two samples.
     */
    private static SoundPool        sSoundPool;
    /**
     * Sample id returned by SoundPool.load for the button sound; soundPlay plays it for spID 0.
     */
    private static int              spButtonClick;
    /**
     * Sample id for the second loaded sound; soundPlay plays it for spID 1.
     */
    private static int              spCheckin;

    /**
     * <pre>
     * 分享应用
     */
    public static void shareIME() {
        // Same share panel with no cancel handler and no completion callback.
        shareIME(null, null);
    }

    /**
     * Initializes ShareSDK, fills an OnekeyShare with a fixed title, comment, text, image and
     * links plus the app name as site name, then shows it. The cancel handler goes to show, and
     * the completion listener is attached after show, and only when it is non-null.
     */
    public static void shareIME(OnekeyShare.CancelDirectly onCancelListener, PlatformActionListener onCompleteListener) {

        // The SDK is initialized on every call, before the OnekeyShare is built, with the
        // application context rather than an activity.
        ShareSDK.initSDK(AppUtils.getContext());
        OnekeyShare oks = new OnekeyShare();
        // 关闭SSO授权
        oks.disableSSOWhenAuthorize();

        // 标题
        oks.setTitle("一个让你成就梦想的游戏");
        // 标题链接
        oks.setTitleUrl("http://www.gamehall.example");
        // 评论
        oks.setComment("兄弟们快来玩吧~");
        // The localized app name from resources serves as the share's site name.
        String appName = AppUtils.getContext().getString(R.string.app_name);
        // 网站名称
        oks.setSite(appName);
        // 网站地址
        oks.setSiteUrl("http://www.gamehall.example");
        // 图片地址
        oks.setImageUrl("http://res.gamehall.example/2015-06/01/share_img.jpg");
        // 分享文本
        oks.setText("实现土豪梦，更有话费等你领。一起来赚钻石兑换奖励吧！http://www.gamehall.example");
        // 分享链接
        oks.setUrl("http://www.gamehall.example");

        // onCancelListener may be null; the no-argument overload passes null here.
        oks.show(AppUtils.getContext(), onCancelListener);
        if (onCompleteListener != null) {
            oks.setCallback(onCompleteListener);
        }
    }

    /***
     * 获取应用context
     */
    public static synchronized Context getContext() {
        // Synchronized on the AppUtils class; it only hands back the context that
        // ChessHallApplication holds.
        return ChessHallApplication.getContext();
    }

    public static int getIdentifier(String name, String defType) {
        // Looks a resource up by its name and type in this app's package; Resources.getIdentifier
        // returns 0 when no such resource exists.
        return getContext().getResources().getIdentifier(name, defType, getContext().getPackageName());
    }

    public static ModelLoaderLocal getModelLoaderLocal() {
        // Both loader getters go through the same ModelLoader singleton obtained with the
        // application context.
        return ModelLoader.getInstance(getContext()).getLocalLoader();
    }

    public static ModelLoaderNetwork getNetworkLoader() {
        return ModelLoader.getInstance(getContext()).getNetworkLoader();
    }

    public static void initSound(Context context) {
        // The null check lets initSound and soundPlay share one pool no matter which runs first;
        // later calls with another context change nothing.
        if (sSoundPool == null) {
            // At most 2 sounds play at once, on the music stream.
            sSoundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 5);
            // load works asynchronously; the returned ids are kept in the static fields so
            // soundPlay can use them later.
            spButtonClick = sSoundPool.load(context, R.raw.voice_button, 1);
            spCheckin = sSoundPool.load(context, R.raw.sng_winner, 1);
        }
    }

    /**
     * Sets an absolute scale. From API 11 it uses the view's scale properties. Below that it
     * resizes the layout params, dividing out the scale stored under tag 0x80000000 first.
     * Example: width 100 at scale 1, scaleTo 0.5 gives 50 and stores 0.5; scaleTo 1.0 then gives
     * 50 / 0.5 * 1.0 = 100.
     */
    @SuppressLint("NewApi")
    public static void scaleTo(View v, float scale) {
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            v.setScaleX(scale);
            v.setScaleY(scale);
        } else {
            final int key = 0x80000000;
            float oldScale = 1.0f;
            if (v.getTag(key) != null) {
                // With no stored tag the view is taken to be at its natural size, scale 1.0.
                oldScale = (Float) v.getTag(key);
            }
            ViewGroup.LayoutParams params = v.getLayoutParams();
            // The cast to int truncates, so repeated resizing can lose a pixel each time the
            // result is not a whole number.
            params.width = (int) (params.width / oldScale * scale);
            params.height = (int) (params.height / oldScale * scale);
            // Stores the new scale so the next scaleTo and getViewScaleFactor can read it back.
            v.setTag(key, scale);
        }
    }

    /**
     * Scales relative to the current factor and remembers the factor from before the change for
     * restoreScale. Example: at 1.0, scale(v, 1.2) sets 1.2 and stores 1.0.
     */
    public static void scale(View v, float scale) {
        float oldScale = getViewScaleFactor(v);
        scaleTo(v, oldScale * scale);
        // Only the latest earlier factor is kept: scale(v, 2) twice gives 4 and stores 2, so
        // restoreScale goes back to 2, not to 1.
        v.setTag(Integer.MAX_VALUE, oldScale);
    }

    public static void restoreScale(View view) {
        Object scale = view.getTag(Integer.MAX_VALUE);
        // With no stored factor from scale, restoreScale returns the view to 1.0.
        if (scale != null) {
            AppUtils.scaleTo(view, (Float) scale);
        } else {
            AppUtils.scaleTo(view, 1.0f);
        }
    }

    /**
     * Reads the scale back the same way scaleTo wrote it, so both API paths report consistent
     * values.
     */
    @SuppressLint("NewApi")
    public static float getViewScaleFactor(View v) {
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            return v.getScaleX();
        } else {
            // Must match the tag key used in scaleTo.
            final int key = 0x80000000;
            return v.getTag(key) != null ? (Float) v.getTag(key) : 1.0f;
        }
    }

    /**
     * Adds press feedback: the view shrinks to 0.95 on touch-down and returns to 1.0 on up or
     * cancel, or as soon as a move leaves the view's bounds. A null view is ignored.
     */
    public static void setClickZoomEffect(View view) {
        if (view != null) {
            // This replaces any touch listener already set on the view.
            view.setOnTouchListener(new View.OnTouchListener() {

                // Filled once, on the first move event, and reused for every later gesture, so a
                // later change in the view's size is not picked up.
                Rect     rect      = new Rect();

                // Set when a move has already restored the scale, so the following up or cancel
                // skips the restore and clears the flag for the next gesture.
                boolean  cancelled = false;
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        AppUtils.scaleTo(v, 0.95f);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (!cancelled)
                            AppUtils.scaleTo(v, 1.0f);
                        else
                            cancelled = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (rect.isEmpty()) {
                            v.getDrawingRect(rect);
                        }
                        // Event coordinates are relative to the view, and they are tested against
                        // its drawing rect.
                        if (!rect.contains((int) event.getX(), (int) event.getY())) {
                            AppUtils.scaleTo(v, 1.0f);
                            cancelled = true;
                        }
                        break;
                    }
                    // Returning false leaves the event unconsumed, so the view's own click and
                    // press handling still runs.
                    return false;
                }

            });
        }
    }

    public static int getTouchSlop() {
        // Touch slop in pixels, scaled for this display's density.
        return ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    public static String getFileName(String url) {
        // Takes the text after the last '/'; with no slash lastIndexOf returns -1 and the whole
        // string is kept. Example: "a/b/c.apk" gives "c.apk".
        String filename = url.substring(url.lastIndexOf('/') + 1);
        if (filename == null || filename.trim().length() <= 0) {
            // A URL ending in '/' leaves an empty or blank name, so a random UUID string is used
            // instead.
            filename = UUID.randomUUID().toString();
        }
        return filename;
    }

    /***
     * 获得UUID
     * 
     * @return
     */
    public static String getUUID() {
        // Returns the uuid stored in USER_INFO when there is one. Otherwise it derives one from
        // the device id, or makes a random one, and saves it so later calls return the same value.
        ModelLoaderLocal loader = ModelLoader.getInstance(AppUtils.getContext()).getLocalLoader();
        Models.UserInfo userInfo = loader.get(Models.USER_INFO, Models.UserInfo.class);

        String uuid = null;
        // A stored, non-empty uuid is returned as is, without touching the telephony service.
        if (userInfo != null && userInfo.uuid != null && !userInfo.uuid.isEmpty()) {
            uuid = userInfo.uuid;
        } else {
            // TelephonyManager.getDeviceId returns null when no device id is available, which
            // leads to the random branch.
            TelephonyManager tm = (TelephonyManager) AppUtils.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm.getDeviceId();
            if (imei == null || imei.isEmpty()) {
                uuid = UUID.randomUUID().toString();
            } else {
                // The IMEI hash fills the high 64 bits and the same hash shifted left 8 bits fills
                // the low 64, so one IMEI always yields the same uuid. Example: a hash of 1 gives
                // new UUID(1, 256).
                uuid = new UUID(imei.hashCode(), imei.hashCode() << 8).toString();
                if ("00000000-0000-0000-0000-000000000000".equals(uuid)) {
                    uuid = UUID.randomUUID().toString();
                }
            }
            // Saving here makes the chosen uuid stable across calls and restarts.
            userInfo.uuid = uuid;
            loader.save(Models.USER_INFO, userInfo);
        }

        return uuid;
    }

    /***
     * 获取本机IMEI
     * 
     * @return
     */
    public static String getIMEI() {
        // May return null when the device reports no id.
        TelephonyManager tm = (TelephonyManager) AppUtils.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }

    /**
     * Returns one or two distinct, non-empty device ids. It tries a multi-SIM manager through
     * reflection and otherwise falls back to getIMEI.
     */
    public static ArrayList<String> getIMEIs() {
        ArrayList<String> imeis = new ArrayList<String>();

        try {
            // Class.forName throws when the class is absent, which sends control straight to the
            // single-id fallback in the catch.
            Class<?> cx = Class.forName("android.telephony.MSimTelephonyManager"); // 得到MSimTelephonyManager类
            // Looks up the multi-SIM service by its string name.
            Object obj = AppUtils.getContext().getSystemService("phone_msim"); // 取得实例
            Method md = cx.getMethod("getDeviceId", int.class); // 通过反射得到getDeviceId方法
            int simId_1 = 0;
            int simId_2 = 1;
            // Slot 0 and slot 1 are both read before anything is added. A null from either makes
            // trim throw, and control goes to the catch.
            String imei_1 = ((String) md.invoke(obj, simId_1)).trim(); // 调用方法取得IMEI
            String imei_2 = ((String) md.invoke(obj, simId_2)).trim(); // 调用方法取得IMEI

            // The contains check drops the second id when both slots report the same value,
            // leaving one entry.
            if (imei_1 != null && !imei_1.isEmpty() && !imeis.contains(imei_1)) {
                imeis.add(imei_1);
            }
            if (imei_2 != null && !imei_2.isEmpty() && !imeis.contains(imei_2)) {
                imeis.add(imei_2);
            }
        } catch (Exception e) {
            // Both slots are read before anything is added, so whenever the catch runs the list is
            // still empty and gets the single id from getIMEI, which may be null.
            if (imeis.isEmpty()) {
                // 获取设备失败，返回执行常规IMEI获取方式
                imeis.add(getIMEI());
            }
        }

        return imeis;
    }

    /***
     * 获取SIM卡IMSI号
     * 
     * @return
     */
    public static String getIMSI() {
        // Returns the subscriber id; TelephonyManager gives null when none is available.
        TelephonyManager mTelephonyMgr = (TelephonyManager) AppUtils.getContext().getSystemService(
                Context.TELEPHONY_SERVICE);
        return mTelephonyMgr.getSubscriberId();
    }

    /***
     * 获取设备型号
     * 
     * @return
     */
    public static String getModel() {
        return android.os.Build.MODEL;
    }

    /***
     * 获得设备版本号
     * 
     * @return
     */
    public static String getReleaseVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    /***
     * 获得已安装的所有应用包名
     * 
     * @return
     */
    public static ArrayList<String> getAllInstalledAppPackageNames() {
        // Flags 0 ask for basic package info only; the result holds one package name per installed
        // package, in the order PackageManager returns them.
        List<PackageInfo> pinfo = AppUtils.getContext().getPackageManager().getInstalledPackages(0);
        ArrayList<String> ret = new ArrayList<String>();

        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                ret.add(pinfo.get(i).packageName);
            }
        }

        return ret;
    }

    /***
     * 获得指定包名应用的应用版本号
     * 
     * @return
     */
    public static int getAppVersionCode(String pkgName) {
        // Returns 0 when the package is not installed; NameNotFoundException is swallowed.
        int versionCode = 0;
        PackageManager packageManager = AppUtils.getContext().getPackageManager();
        PackageInfo info;
        try {
            info = packageManager.getPackageInfo(pkgName, 0);
            if (info != null) {
                versionCode = info.versionCode;
            }
        } catch (NameNotFoundException e) {
        }

        return versionCode;
    }

    /***
     * 指定包名的应用是否已安装
     * 
     * @param pkgName
     * @return
     */
    public static boolean isAppInstalled(String pkgName) {
        // Scans every installed package with an exact, case-sensitive name comparison; a null
        // pkgName never matches, so the result is false.
        PackageManager packageManager = AppUtils.getContext().getPackageManager();
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;

                // equals is called on the installed name, so a null argument gives false rather
                // than an exception.
                if (pn.equals(pkgName)) {
                    return true;
                }
            }
        }

        return false;
    }

    /***
     * 启动指定包名的应用(应用若未安装，则不执行任何操作)
     * 
     * @param packageName
     */
    public static void launchApp(String packageName) {
        launchApp(packageName, null);
    }

    /**
     * Looks the package up, finds its activities for ACTION_MAIN and starts the first one
     * returned, adding the extras when given. An unknown package only prints a stack trace.
     */
    public static void launchApp(String packageName, Bundle extras) {
        PackageManager pm = AppUtils.getContext().getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(packageName, 0);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        if (pi != null) {
            Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
            resolveIntent.setPackage(pi.packageName);

            List<ResolveInfo> apps = pm.queryIntentActivities(resolveIntent, 0);

            // No category filter is set, so the first ACTION_MAIN activity in the list is used.
            if (!apps.isEmpty()) {
                ResolveInfo ri = apps.iterator().next();
                if (ri != null) {
                    String packName = ri.activityInfo.packageName;
                    String className = ri.activityInfo.name;

                    Intent intent1 = new Intent(Intent.ACTION_MAIN);
                    ComponentName cn = new ComponentName(packName, className);

                    // NEW_TASK is needed because startActivity is called on the application
                    // context, not on an Activity.
                    intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent1.setComponent(cn);

                    if (extras != null) {
                        intent1.putExtras(extras);
                    }

                    AppUtils.getContext().startActivity(intent1);
                }
            }
        }
    }

    /***
     * 构建快捷方式的启动Intent
     */
    @SuppressWarnings("unused")
    public static void generateShortcut(GameInfo gameInfo) {
        // The launcher's favorites are queried before the state is checked.
        boolean isExist = hasShortcutAlreadyExist(gameInfo);

        // Only when no shortcut with the game's name exists and the game's state is 4 is a launch
        // intent built for its main activity.
        if (isExist == false && gameInfo.getState() == 4) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            ComponentName cn = new ComponentName(gameInfo.getPackageName(),
                    getClassNameByPackageName(gameInfo.getPackageName()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(cn);
        }
    }

    /***
     * 判断快捷方式是否已经创建
     * 
     * @param gameInfo
     * @return
     */
    private static boolean hasShortcutAlreadyExist(GameInfo gameInfo) {

        boolean isExist = false;

        // Finds the launcher's settings provider through its read permission, then looks for a
        // favorites row whose title equals the game name.
        Context context = AppUtils.getContext();
        String url = "content://" + getAuthorityFromPermission(context, "com.android.launcher.permission.READ_SETTINGS")
                + "/favorites?notify=true";
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(Uri.parse(url), new String[] { "title", "iconResource" }, "title=?",
                new String[] { gameInfo.getName() }, null);

        if (cursor != null) {
            // Any matching row counts as an existing shortcut; a null cursor counts as none.
            isExist = cursor.moveToFirst();
            cursor.close();
        }

        return isExist;
    }

    /***
     * 根据权限查找ContentProvider的authority
     * 
     * @param context
     * @param permission
     * @return
     */
    private static String getAuthorityFromPermission(Context context, String permission) {
        // Scans the providers of all installed packages and returns the authority of the first one
        // whose read or write permission equals the given string, or null when none matches.
        if (permission == null) {
            return null;
        }
        // GET_PROVIDERS is required or info.providers stays null for every package.
        List<PackageInfo> packInfos = context.getPackageManager().getInstalledPackages(PackageManager.GET_PROVIDERS);
        if (packInfos != null) {
            for (PackageInfo info : packInfos) {
                ProviderInfo[] providers = info.providers;
                if (providers != null) {
                    for (ProviderInfo provider : providers) {
                        // The read permission is checked before the write permission, and the
                        // first provider to match either one wins.
                        if (permission.equals(provider.readPermission)) {
                            return provider.authority;
                        }
                        if (permission.equals(provider.writePermission)) {
                            return provider.authority;
                        }
                    }
                }
            }
        }
        return null;
    }

    /***
     * 根据包名获取类名
     * 
     * @return
     */
    static public String getClassNameByPackageName(String packageName) {
        // Resolves the first ACTION_MAIN activity of the package just as launchApp does, and
        // returns its class name, or null when the package or the activity is missing.
        String className = null;
        PackageManager pm = AppUtils.getContext().getPackageManager();
        PackageInfo pi = null;

        try {
            pi = pm.getPackageInfo(packageName, 0);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        if (pi != null) {
            Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
            resolveIntent.setPackage(pi.packageName);

            List<ResolveInfo> apps = pm.queryIntentActivities(resolveIntent, 0);

            if (!apps.isEmpty()) {
                ResolveInfo ri = apps.iterator().next();
                if (ri != null) {
                    className = ri.activityInfo.name;
                }
            }
        }

        return className;
    }

    /***
     * 获取应用版本名
     * 
     * @return
     */
    public static String getChessHallVersionName() {
        // Reads this app's own versionName; null if the lookup fails.
        String versionName = null;
        PackageInfo packInfo;
        try {
            packInfo = AppUtils.getContext().getPackageManager()
                    .getPackageInfo(AppUtils.getContext().getPackageName(), 0);
            versionName = packInfo.versionName;
        } catch (NameNotFoundException e) {
        }

        return versionName;
    }

    /***
     * 获取网络类型
     * 
     * @return
     */
    public static int getNetWorkConnectType() {
        // Maps the active network to 0 when there is none, 1 for Wi-Fi and 2 for any other type;
        // getNetTypeInString and checkLogin depend on these three codes.
        int type = 0;// 无网络

        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null) {
            type = 0;// 无网络
        } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            type = 1;// wifi
        } else {
            // Mobile, Ethernet or any other non-Wi-Fi type all fall here.
            type = 2;// 其他连网方式
        }

        return type;
    }

    /***
     * 获取渠道id
     * 
     * @return
     */
    public static int getUserChannel() {
        // Reads the channel id from application meta-data as text; an integer meta-data value of
        // 123 arrives as "123" and parses back to 123.
        String id = getApplicationMetaDataValue(getContext(), KEY_QF_USER_CHANNEL_ID);
        // Missing or empty meta-data gives 20000. A value that is not numeric makes
        // Integer.parseInt throw NumberFormatException to the caller.
        return (id == null || id.isEmpty()) ? 20000 : Integer.parseInt(id);
    }

    /***
     * 获取渠道名
     * 
     * @return
     */
    public static String getChannelName() {
        // A missing or empty value falls back to the fixed default name.
        String id = getApplicationMetaDataValue(getContext(), KEY_CHANNEL_NAME);
        return (id == null || id.isEmpty()) ? "DingKai" : id;
    }

    /**
     * Returns the view's rect in its parent's coordinates, shrunk or grown about its centre by its
     * current scale factor.
     */
    public static Rect getBounds(View view) {
        Rect outRect = new Rect();
        float scale = getViewScaleFactor(view);
        view.getDrawingRect(outRect);
        // The drawing rect is in the view's own coordinates, so it is shifted by left and top into
        // parent coordinates; with no scrolling it becomes (left, top, right, bottom).
        outRect.offset(view.getLeft(), view.getTop());

        // Half sizes after scaling. Example: left 10, top 20, size 100x50, scale 0.5 gives centre
        // (60, 45) and half sizes 25 and 12.5.
        float hw = outRect.width() * scale / 2;
        float hh = outRect.height() * scale / 2;
        float cx = outRect.centerX();
        float cy = outRect.centerY();
        // Continuing the example, the int casts give (35, 32, 85, 57), since 32.5 and 57.5
        // truncate to 32 and 57.
        outRect.set((int) (cx - hw), (int) (cy - hh), (int) (cx + hw), (int) (cy + hh));
        return outRect;
    }

    /***
     * 隐藏输入法
     * 
     * @param view
     */
    public static void hideInputMethod(View view) {
        // The view supplies only its window token; flag 0 puts no condition on the hide.
        InputMethodManager im = (InputMethodManager) AppUtils.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /***
     * 显示输入法
     * 
     * @param view
     *            要接收输入的view
     */
    public static void showInputMethod(View view) {
        InputMethodManager im = (InputMethodManager) AppUtils.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard's current state for whichever view has focus, so
        // calling it while the keyboard is shown hides it.
        im.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * 检查数字
     * 
     * @param string
     *            需要检查的字符串
     * @param length
     *            校验长度
     * 
     * @return 检查通过返回true，否则返回false
     */
    public static boolean checkNum(String string, int length) {

        // Passes only when the string is non-null, every character is a digit and its length
        // equals length exactly. On failure it shows a toast for length 6 or 11 only.
        int errorFlag = 1;// 未出错

        if (string != null) {
            int i = string.length();
            while (--i >= 0) {
                if (!Character.isDigit(string.charAt(i))) {
                    errorFlag = -1;// 存在错误

                    break;
                }
            }

            // The length test runs even after a non-digit is found; both only set the same flag.
            if (string.length() != length) {

                errorFlag = -1;// 存在错误
            }

        } else {

            errorFlag = -1;// 存在错误
        }

        if (errorFlag == -1) {

            // Only lengths 6 and 11 have a message; a failed check with any other length returns
            // false silently. Example: "12a456" with length 6 fails and shows msg_wf_vcd.
            if (length == 6) {
                ToastView.show(R.string.msg_wf_vcd);
            } else if (length == 11) {
                ToastView.show(R.string.msg_wf_phoneNum);
            }
            return false;
        } else {
            return true;
        }

    }

    /**
     * 检查数字
     * 
     * @param string
     *            需要检查的字符串
     * @param length
     *            校验长度
     * @param isShow
     *            是否需要提示信息弹框
     * 
     * @return 检查通过返回true，否则返回false
     */
    public static boolean checkNumAndIsShowToast(String string, int length, boolean isShow) {

        // Same rules as checkNum; the only difference is that isShow can suppress the toast.
        int errorFlag = 1;// 未出错

        if (string != null) {
            int i = string.length();
            while (--i >= 0) {
                if (!Character.isDigit(string.charAt(i))) {
                    errorFlag = -1;// 存在错误

                    break;
                }
            }

            if (string.length() != length) {

                errorFlag = -1;// 存在错误
            }

        } else {

            errorFlag = -1;// 存在错误
        }

        if (errorFlag == -1) {

            // With isShow false a failure returns false without any message.
            if (isShow) {
                if (length == 6) {

                    ToastView.show(R.string.msg_wf_vcd);
                } else if (length == 11) {
                    ToastView.show(R.string.msg_wf_phoneNum);
                }
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * 检查登陆用戶名的是否是数字与字母的组合
     * 
     * @param uName
     *            用户名
     * @param isToastViewShow
     *            是否需要提示信息弹框
     * @return 检查通过返回true，否则返回false
     */
    public static boolean checkUserNameNormal(String uName, boolean isToastViewShow) {

        // Accepts 6 to 20 characters from A-Z, a-z, 0-9 and underscore (95). A name that passes
        // the length check but starts with a digit gets its own message.
        int errorFlag = 1;// 未出错

        if ((uName == null) || (uName.length() < 6) || (uName.length() > 20)) {
            errorFlag = -1;// 存在错误
        }

        if (uName != null) {
            // The leading-digit test runs only when the length check passed, and it returns before
            // the character scan. Example: "1abcdef" shows msg_wf_uName1.
            if (errorFlag != -1 && ((uName.charAt(0) >= 48) && (uName.charAt(0) <= 57))) {
                if (isToastViewShow) {
                    ToastView.show(R.string.msg_wf_uName1);
                }
                return false;
            }
            int i = uName.length();
            // Any character outside the four allowed ASCII ranges marks an error; the loop keeps
            // going but only the flag matters. Example: "abc" fails the length check and shows
            // msg_wf_uName.
            while (--i >= 0) {
                if ((uName.charAt(i) < 65 || uName.charAt(i) > 90) &&//
                        (uName.charAt(i) < 48 || uName.charAt(i) > 57) &&//
                        (uName.charAt(i) < 97 || uName.charAt(i) > 122) &&//
                        (uName.charAt(i) != 95)) {
                    errorFlag = -1;
                }
            }

        }

        if (errorFlag == -1) {
            if (isToastViewShow) {// 出错且需要提示时弹出Toast
                ToastView.show(R.string.msg_wf_uName);
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * 检查用户名是否是数字、字母、下划线的组合，且长度为6~20，数字为0~9，字母不区分大小写
     * 
     * @param uName
     *            用户名
     * 
     * @return 检查通过返回true，否则返回false
     */
    public static boolean checkFormatForUserName(String uName) {
        int errorFlag = 1;// 未出错

        // Same length and character rules as checkUserNameNormal without the leading-digit test,
        // and it always shows msg_wf_uName on failure.
        if ((uName == null) || (uName.length() < 6) || (uName.length() > 20)) {
            errorFlag = -1;// 存在错误
        } else {

            int i = uName.length();
            while (--i >= 0) {
                // The character scan runs only when the length is in range.
                if ((uName.charAt(i) < 65 || uName.charAt(i) > 90) &&//
                        (uName.charAt(i) < 48 || uName.charAt(i) > 57) &&//
                        (uName.charAt(i) < 97 || uName.charAt(i) > 122) &&//
                        (uName.charAt(i) != 95)) {
                    errorFlag = -1;
                }
            }
        }

        if (errorFlag == -1) {// 出错时弹出Toast

            ToastView.show(R.string.msg_wf_uName);
            return false;
        } else {
            return true;
        }
    }

    /**
     * 检查登录与重置密码的密码是否是数字与字母的组合
     * 
     * @param uPsw
     *            密码
     * @param isToastViewShow
     *            是否需要提示信息弹框
     * @return 检查通过返回true，否则返回false
     */
    public static boolean checkUserPsw(String uPsw, boolean isToastViewShow) {

        int errorFlag = 1;// 未出错

        // uPsw must not be null, since length is read right away. Only ASCII letters and digits
        // are allowed here; the underscore that user names accept is rejected.
        int i = uPsw.length();
        while (--i >= 0) {
            if ((uPsw.charAt(i) < 65 || uPsw.charAt(i) > 90) &&// A-Z
                    (uPsw.charAt(i) < 48 || uPsw.charAt(i) > 57) &&// 0-9
                    (uPsw.charAt(i) < 97 || uPsw.charAt(i) > 122)) {// a-z
                errorFlag = -1;
            }
        }

        // 密码位数限制
        if (uPsw.length() < 6 || uPsw.length() > 20) {
            // Checked after the character scan; either failure gives the same msg_wf_psw.
            errorFlag = -1;
        }

        if (errorFlag == -1) {

            if (isToastViewShow) {
                ToastView.show(R.string.msg_wf_psw);
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * 按照类型格式化时间
     * 
     * @param type
     *            0 - yyyy-MM-dd; 1 - yyyy-MM-dd HH:mm; 2 - yyyy/MM/dd; 3 - yyyy/MM/dd/HH/mm
     */
    public static String formateDate(long time, int type) {
        // time must hold a local time written as the 14 decimal digits yyyyMMddHHmmss, not epoch
        // milliseconds. Shorter values are returned as their decimal string unchanged.
        SimpleDateFormat format = null;
        String timeStr = String.valueOf(time);
        // Anything shorter than 14 digits skips the parse entirely; the length test alone decides
        // this.
        if (timeStr.length() >= 14) {
            format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            try {
                Date date = format.parse(timeStr);
                // A type outside 0 to 3 leaves the parsing format in place, so the output is the
                // same yyyyMMddHHmmss digits.
                switch (type) {
                case 0:
                    format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    break;
                case 1:
                    format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
                    break;
                case 2:
                    format = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
                    break;
                case 3:
                    format = new SimpleDateFormat("yyyy/MM/dd/HH/mm", Locale.getDefault());
                    break;
                }

                // Example: a 14-digit yyyyMMddHHmmss value with type 1 comes out as yyyy-MM-dd
                // HH:mm.
                timeStr = format.format(date);
            } catch (ParseException e) {
                Log.e(TAG, "Can't parse date time " + timeStr, e);
            }
        }

        // On a ParseException the error is logged and the unchanged digit string is returned.
        return timeStr;
    }

    /**
     * Formats epoch milliseconds with the same four patterns that formateDate uses.
     */
    public static String formateDate2(long time, int type) {
        SimpleDateFormat format = null;
        String formResult = null;
        try {
            Date date = new Date(time);
            switch (type) {
            case 0:
                format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                break;
            case 1:
                format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
                break;
            case 2:
                format = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
                break;
            case 3:
                format = new SimpleDateFormat("yyyy/MM/dd/HH/mm", Locale.getDefault());
                break;
            }

            // For a type outside 0 to 3 format is still null here; the exception is swallowed and
            // null is returned.
            formResult = format.format(date);
        } catch (Exception e) {
        }

        return formResult;
    }

    /**
     * 用户是否已登录
     * 
     * @return
     */
    public static boolean isLogined() {
        // Relies on the local loader returning a UserInfo, since isLogined is called on it
        // directly.
        Models.UserInfo userInfo = ModelLoader.getInstance(getContext()).getLocalLoader()
                .get(Models.USER_INFO, Models.UserInfo.class);
        return userInfo.isLogined();
    }

    /**
     * 判断用戶是否登录
     * 
     * @param isToastViewshow
     *            是否需要弹出网络错误提示信息
     * 
     * @return true - 已登录; false - 未登录
     */
    public static boolean checkLogin(final BaseController controller, boolean isToastViewshow) {

        // Counts the user as logged in when a non-empty token and a non-zero id are stored.
        // Otherwise it prompts: a toast when offline, or dialog 7 when online. The return value
        // never waits for the dialog.
        boolean loggedIn = false;
        Models.UserInfo userInfo = ModelLoader.getInstance(getContext()).getLocalLoader()
                .get(Models.USER_INFO, Models.UserInfo.class);

        // Both a token and a non-zero id are required; a token with id 0 counts as logged out.
        if (userInfo.token != null && !userInfo.token.isEmpty() && userInfo.id != 0) {
            loggedIn = true;
        } else {

            int netType = AppUtils.getNetWorkConnectType();

            Log.e(TAG, "netType=" + netType);
            // With no network no dialog is shown, and the toast appears only when isToastViewshow
            // is true.
            if (netType == 0) { // 无网络
                if (isToastViewshow) {

                    ToastView.show(R.string.msg_no_netconnect);
                }
            } else {
                // The confirm and cancel buttons are wired only once the dialog's view exists,
                // inside the created callback.
                final DialogView dialogView = DialogView.make(7);
                dialogView.setOnDialogViewCreatedListener(new DialogView.OnDialogViewCreatedListener() {

                    @Override
                    public void onViewCreated(View view) {
                        View btnSure = view.findViewById(R.id.btn_sure);
                        setClickZoomEffect(btnSure);
                        btnSure.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                dialogView.dismiss();

                                // User info is read again at click time, so changes made while the
                                // dialog was open are seen.
                                Models.UserInfo userInfo = ModelLoader.getInstance(getContext()).getLocalLoader()
                                        .get(Models.USER_INFO, Models.UserInfo.class);

                                // isRegisteTooMany decides between opening secondary page 5
                                // through the controller and dispatching the "RELOADING" event.
                                if (userInfo.isRegisteTooMany) { // 是
                                    controller.enterSecondaryPage(5);
                                } else { // 否
                                    EventDispatcher.dispatch("RELOADING");
                                }
                            }
                        });

                        View btnCancel = view.findViewById(R.id.btn_cancel);
                        setClickZoomEffect(btnCancel);
                        btnCancel.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                dialogView.dismiss();
                            }
                        });
                    }
                });

                // A controller that is neither an ActivityController nor a FragmentController has
                // no FragmentManager here, and no dialog is shown.
                if (controller instanceof ActivityController) {
                    dialogView.show(((ActivityController) controller).getFragmentManager());
                } else if (controller instanceof FragmentController) {
                    dialogView.show(((FragmentController) controller).getFragmentManager());
                }
            }
        }

        // False whenever the dialog or toast path was taken, whatever the user picks later.
        return loggedIn;
    }

    /**
     * 播放音效
     *
     * @param spID
     *            音频ID
     */
    public static void soundPlay(int spID) {
        // Plays only when the stored settings have sound on; spID 0 is the button sound, 1 is the
        // second sample, and any other value plays nothing.
        Context context = AppUtils.getContext();
        Models.SettingsInfo info = ModelLoader.getInstance(context).getLocalLoader()
                .get(Models.SETTINGS_INFO, Models.SettingsInfo.class);
        if (info.isSoundOn) {
            // Builds the pool exactly as initSound does when soundPlay runs first. Loading is
            // asynchronous, so a sample may not be ready for the first play right after this.
            if (sSoundPool == null) {
                sSoundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 5);
                spButtonClick = sSoundPool.load(context, R.raw.voice_button, 1);
                spCheckin = sSoundPool.load(context, R.raw.sng_winner, 1);
            }

            // Arguments to play: both channel volumes 1, priority 0, no loop, normal rate.
            switch (spID) {
            case 0:
                sSoundPool.play(spButtonClick, 1, 1, 0, 0, 1);
                break;
            case 1:
                sSoundPool.play(spCheckin, 1, 1, 0, 0, 1);
                break;
            }
        }
    }

    /**
     * v must be a ViewGroup whose last child is an ImageView; either cast fails with
     * ClassCastException otherwise. It shows the pressed look by setting that child's selected
     * state.
     */
    public static void setArrowClickedEffect(View v) {
        final ViewGroup viewGroup = (ViewGroup) v;
        // The child is chosen once, when the listener is installed; children added later are not
        // seen.
        final ImageView arrowView = (ImageView) viewGroup.getChildAt(viewGroup.getChildCount() - 1);

        v.setOnTouchListener(new View.OnTouchListener() {

            Rect rect = new Rect();

            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    arrowView.setSelected(true);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    arrowView.setSelected(false);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Unlike setClickZoomEffect, the rect is refreshed on every move, so size
                    // changes are picked up.
                    viewGroup.getDrawingRect(rect);

                    if (!rect.contains((int) event.getX(), (int) event.getY())) {
                        arrowView.setSelected(false);
                    }
                    break;
                }
                // Returning false lets the view's own click handling run.
                return false;
            }

        });
    }

    /***
     * 读取应用的meta-data值
     * 
     * @param context
     * @param metaKey
     * @return
     */
    public static String getApplicationMetaDataValue(Context context, String metaKey)
    {
        // Returns null for a null context or key, for a missing key, or when the package lookup
        // fails.
        if (context != null && metaKey != null) {
            String apiKey = null;
            try {
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA);

                // 得到meta-data 的值
                Bundle metaData = null;
                if (null != ai) {
                    metaData = ai.metaData;
                }
                if (null != metaData) {
                    // Meta-data values may be strings, numbers or booleans; String.valueOf turns
                    // an integer 123 into "123" and a boolean into "true".
                    Object value = metaData.get(metaKey);
                    if (value != null) {
                        apiKey = String.valueOf(value);
                    }
                }
            } catch (NameNotFoundException e) {
                Log.e(TAG, "无法获取到meta-data，key：" + metaKey);
            }
            return apiKey;
        } else {
            return null;
        }
    }

    /**
     * Ratio of screen width to a 480-pixel-wide design. Example: 1080 pixels gives 2.25.
     */
    public static float getAdaptingScaleFactor(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels / 480.0f;
    }

    public static void adaptView(View view) {
        Context context = view.getContext();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        float scaleFactor = getAdaptingScaleFactor(context);
        view.setScaleX(scaleFactor);
        view.setScaleY(scaleFactor);

        // Integer division on the pixel difference. Example: width 1080 gives (1080 - 480) / 2 =
        // 300.
        view.setTranslationX((metrics.widthPixels - 480) / 2);
        // Example: height 1920 at factor 2.25 gives (1920 - 800) / 2 - 27 = 533, with 27 coming
        // from getBoardHeight.
        view.setTranslationY((metrics.heightPixels - 800) / 2 - getBoardHeight(context));
    }

    /**
     * Returns half the spare height in design units: the screen height divided by the width
     * factor, minus the 800-unit design height, halved and rounded.
     */
    public static int getBoardHeight(Context context) {
        int h = context.getResources().getDisplayMetrics().heightPixels;

        // Adding 0.5 before the int cast rounds. Example: 1920 / 2.25 = 853.33, so (853.33 - 800)
        // / 2 + 0.5 = 27.17, which gives 27.
        return (int) ((h / getAdaptingScaleFactor(context) - 800) / 2 + 0.5f);
    }

    /**
     * 为已保存的游戏启动任务向服务器提交完成状态
     */
    public static void checkMissonTaskForGameId(BaseController controller) {

        // For each saved game id that still has a mission matching its action type, asks the
        // controller's DiamondsMission component to report completion. Ids with no such mission
        // are dropped.
        ModelLoader loader = ModelLoader.getInstance(getContext());
        Models.GetDiamonds getDinmonds = loader.getLocalLoader().get(Models.GET_DIAMONDS, Models.GetDiamonds.class);

        // Walks backward so that removing index i does not shift entries that are still to be
        // visited.
        for (int i = getDinmonds.gameIdSaved.size() - 1; i >= 0; i--) {
            Integer item = getDinmonds.gameIdSaved.get(i);

            Protocols.DiamondTaskItemInfo data = getDinmonds.getMissionInfoByActionType(item);

            if (data != null) {

                // controller must provide a DiamondsMission component, since its result is used
                // without a null check.
                controller.getComponent(DiamondsMission.class).sendMissionCompleteToServer(getContext(), item, true,
                        null);
            } else {
                // i is a primitive int, so this calls remove(int index), not remove(Object). The
                // change touches only the loaded object; this method does not save it.
                getDinmonds.gameIdSaved.remove(i);
            }
        }

    }

    /**
     * 保存打开游戏时gameId用于领取钻石奖励
     *
     * @param gameId
     */
    public static void saveGameIdForDiamondMission(int gameId) {
        // Records gameId in GET_DIAMONDS when one of the game's missions has an action type equal
        // to it and status 0. It saves only when something changed.
        boolean isDadaChanged = false;

        ModelLoader loader = ModelLoader.getInstance(getContext());
        Models.GetDiamonds getDinmonds = loader.getLocalLoader().get(Models.GET_DIAMONDS,
                Models.GetDiamonds.class);

        Models.UserInfo userInfo = loader.getLocalLoader().get(Models.USER_INFO, Models.UserInfo.class);

        // Saved ids belong to one user; when the current user differs the list is cleared and the
        // new id recorded, and that alone forces a save.
        if (getDinmonds.userId != userInfo.id) {

            getDinmonds.gameIdSaved.clear();
            getDinmonds.userId = userInfo.id;
            isDadaChanged = true;
        }

        // The game-to-missions map is built on demand the first time it is found empty.
        if (getDinmonds.sparseArrayForGameIDs.size() == 0) {

            getDinmonds.initSparseArray();
        }

        SparseArray<ArrayList<Integer>> sparseArrayForGameIDs = getDinmonds.sparseArrayForGameIDs;
        ArrayList<Integer> arrayList = sparseArrayForGameIDs.get(gameId);

        if (arrayList != null) {

            for (int missionId : arrayList) {
                Protocols.DiamondTaskItemInfo item = getDinmonds.getMissionInfoById(missionId);

                if (item != null) {

                    // Only missions whose actionType equals this gameId and whose status is 0
                    // cause the id to be saved.
                    if ((item.actionType == gameId) && (item.status == 0)) {
                        // contains prevents duplicates, so opening the same game twice leaves a
                        // single entry.
                        if (!getDinmonds.gameIdSaved.contains(gameId)) {
                            isDadaChanged = true;
                            getDinmonds.gameIdSaved.add(gameId);
                        }

                    }

                } else {
                    // A mission id listed for the game but not found is reported to Statistics and
                    // otherwise skipped.
                    Statistics.postError(AppUtils.getContext(), "AppUtils:saveGameIdForDiamondMission:item=null:missionId="+missionId);
                }
            }
        }

        // A call that finds nothing new does not write anything.
        if (isDadaChanged) {

            loader.getLocalLoader().save(Models.GET_DIAMONDS, getDinmonds);
        }
    }

    /**
     * 获取游戏安装包大小
     * 
     * @param packageName
     *            包名
     * @param listener
     *            获得大小的回调
     */
    public static void getPackageSize(final String packageName, final OnGetPackageSizeListener listener) {
        // Calls the hidden PackageManager.getPackageSizeInfo through reflection and delivers the
        // total on the main thread. If reflection fails, only a log entry is written and the
        // listener is never called.
        Context context = AppUtils.getContext();
        PackageManager pm = context.getPackageManager();
        // Created on the calling thread but bound to the main looper, so the listener always runs
        // on the main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        try {
            // Looked up by name and parameter types; a NoSuchMethodException lands in the catch
            // below.
            Method method = pm.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);

            method.invoke(pm, packageName, new IPackageStatsObserver.Stub() {

                @Override
                public void onGetStatsCompleted(final PackageStats pStats, boolean succeeded) throws RemoteException {
                    // The stats callback can arrive off the main thread, so the work is posted to
                    // the main looper.
                    handler.post(new Runnable() {

                        @SuppressLint("NewApi")
                        public void run() {
                            // Null stats are reported as size 0, while a null listener means the
                            // result is dropped.
                            if (pStats == null) {
                                if (listener != null) {
                                    listener.onGetPackageSize(packageName, 0);
                                }
                            } else {
                                long size = 0;

                                // The sum covers code, data and cache, internal and external, plus
                                // media and OBB. PackageStats reports every field in bytes.
                                if (android.os.Build.VERSION.SDK_INT >= 14) {
                                    size = pStats.codeSize + pStats.dataSize + pStats.cacheSize + pStats.externalCodeSize
                                            + pStats.externalCacheSize + pStats.externalDataSize
                                            + pStats.externalMediaSize + pStats.externalObbSize;
                                } else {
                                    // SDK 14以下不计入 externalCodeSize
                                    size = pStats.codeSize + pStats.dataSize + pStats.cacheSize
                                            + pStats.externalCacheSize + pStats.externalDataSize
                                            + pStats.externalMediaSize + pStats.externalObbSize;
                                }

                                if (listener != null) {
                                    listener.onGetPackageSize(packageName, size);
                                }
                            }
                        }
                    });
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Get package size failed!", e);
        }
    }

    /**
     * Receives the package name and its total size in bytes from getPackageSize, on the main
     * thread.
     */
    public static interface OnGetPackageSizeListener {

        void onGetPackageSize(String packageNam, long size);
    }

    /**
     * 验证包是否有效
     * 
     * @param apkPath
     *            apk 路径
     * @return
     */
    public static boolean validatePackage(String apkPath) {
        // A path that PackageManager cannot parse as an archive, whether it returns null or
        // throws, counts as invalid.
        boolean result = true;

        try {
            PackageInfo info = AppUtils.getContext().getPackageManager()
                    .getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
            if (info == null) {
                result = false;
            }
        } catch (Exception e) {
            result = false;
            Log.e(TAG, "*****解析未安装的 apk 出现异常 *****", e);
        }

        return result;
    }

    /**
     * 校验文件是否完整
     * 
     * @param filePath
     *            文件路径
     * @param md5
     *            文件 md5
     * @return
     */
    public static boolean validateFileWithMD5(String filePath, String md5) {
        // Streams the file in 1 KB chunks through MD5 and compares the lowercase hex digest with
        // md5 while ignoring case. A missing file, a read error or a null md5 gives false.
        boolean result = false;
        InputStream input = null;
        byte[] buffer = new byte[1024];
        try {
            input = new FileInputStream(filePath);
            MessageDigest digest = MessageDigest.getInstance("MD5");
            int numRead = 0;
            // FileInputStream returns -1 at end of file, which ends the loop once every byte has
            // been hashed.
            while ((numRead = input.read(buffer)) > 0) {
                digest.update(buffer, 0, numRead);
            }

            String hexString = toHexString(digest.digest());

            // equalsIgnoreCase(null) is false, so a null expected value never matches.
            if (hexString != null && hexString.equalsIgnoreCase(md5)) {
                result = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "#校验文件是否完整出现异常", e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        }

        return result;
    }

    /**
     * Two hex characters per byte, high nibble first, in lowercase; an empty array gives an empty
     * string.
     */
    public static String toHexString(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            // Masking before the unsigned shift prevents sign extension. Example: byte 0xA5 gives
            // 0xA0 >>> 4 = 10, so 'a', then 0x5, so '5'.
            sb.append(HEX_DIGITS[(b[i] & 0xf0) >>> 4]);
            sb.append(HEX_DIGITS[b[i] & 0xf]);
        }
        return sb.toString();
    }

    /**
     * Checks ShellUtils first and runs the cached file scan only when that check reports false.
     */
    public static boolean isRootSystem() {
        boolean hasRooted = ShellUtils.hasRooted();
        if (!hasRooted) {
            hasRooted = checkRooted();
        }

        return hasRooted;

    }

    /**
     * Returns the cached answer once it is known. Otherwise it looks for a file named su in five
     * system directories, caches the answer and returns it.
     */
    private static boolean checkRooted() {
        if (systemRootState != kSystemRootStateEnable) {
            if (systemRootState != kSystemRootStateDisable) {
                // Each directory ends in '/' so that "su" can be appended directly.
                String kSuSearchPaths[] = { "/system/bin/", "/system/xbin/", "/system/sbin/", "/sbin/", "/vendor/bin/" };
                try {
                    for (int i = 0; i < kSuSearchPaths.length; i++) {
                        File file = new File(kSuSearchPaths[i] + "su");
                        if (file != null && file.exists()) {
                            systemRootState = kSystemRootStateEnable;
                            return true;
                        }
                    }
                } catch (Exception e) {
                }
                // Reached when no path holds su, or when a file check throws; both cache "not
                // rooted" for the rest of the process.
                systemRootState = kSystemRootStateDisable;
                return false;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Sends the launcher's install-shortcut broadcast with a bitmap icon; the method returns
     * without any report of whether a shortcut was created.
     */
    public static void addShortcut(Intent launchIntent, String name, Bitmap iconBitmap) {
        Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, iconBitmap);
        // The "duplicate" extra set to false asks the receiving launcher not to add a second
        // shortcut with the same name.
        intent.putExtra("duplicate", false);

        AppUtils.getContext().sendBroadcast(intent);
    }

    /**
     * Same broadcast as the bitmap overload, but the icon is a resource of this app resolved
     * through ShortcutIconResource.
     */
    public static void addShortcut(Intent launchIntent, String name, int iconResId) {
        Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(AppUtils.getContext(), iconResId));
        intent.putExtra("duplicate", false);

        AppUtils.getContext().sendBroadcast(intent);
    }

    /**
     * 判断app是否在后台运行
     * 
     * @return
     */
    public static boolean isBackground() {
        // Finds the process whose name equals this package name and reports whether its importance
        // is exactly IMPORTANCE_BACKGROUND. Any other importance, or no such process, gives false.
        ActivityManager activityManager = (ActivityManager) AppUtils.getContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {

            if (appProcess.processName.equals(AppUtils.getContext().getPackageName())) {

                // Only the first process with a matching name is examined.
                return appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
            }
        }
        return false;
    }

    /**
     * 压缩字符串
     * 
     * @param str
     *            要压缩的字符串
     * @return
     */
    public static byte[] compress(String str) {
        // Encodes str as UTF-8 and gzips it in memory; str must not be null. An IOException is
        // logged and gives null.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GZIPOutputStream gzipOut = null;

        try {
            gzipOut = new GZIPOutputStream(bos);
            gzipOut.write(str.getBytes("utf-8"));
            // 写完压缩数据与尾部后再取结果
            gzipOut.finish();
            // Reading after finish guarantees the array holds the complete stream, trailer
            // included.
            return bos.toByteArray();
        } catch (IOException e) {
            Log.e(TAG, "#compress string failed!", e);
            return null;
        } finally {
            if (gzipOut != null) {
                try {
                    gzipOut.close();
                } catch (IOException e) {
                }
            }

            try {
                bos.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * 解压，返回的是"utf-8"字符串
     * 
     * @param is
     * @return
     */
    public static String decompress(InputStream is) {
        // Reads the whole gzip stream into memory and decodes it as UTF-8. Any failure, such as a
        // bad header or truncated data, is logged and gives null.
        String ret = null;

        GZIPInputStream gzipIn = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try {
            int bufferSize = 1024;
            // Once built, closing gzipIn in the finally block also closes the caller's stream.
            gzipIn = new GZIPInputStream(is, bufferSize);
            byte[] data = new byte[bufferSize];
            int bytesRead = 0;

            while ((bytesRead = gzipIn.read(data)) != -1) {
                bos.write(data, 0, bytesRead);
            }
            // Decoding waits until every byte has been read, so multi-byte UTF-8 characters split
            // across chunks are decoded correctly.
            ret = new String(bos.toByteArray(), "utf-8");
        } catch (Exception e) {
            Log.e(TAG, "#decompress string failed!", e);
        } finally {
            if (gzipIn != null) {
                try {
                    gzipIn.close();
                } catch (IOException e) {
                }
            }
        }

        return ret;
    }

    public static void deleteFile(String filePath) {
        File file = new File(filePath);
        deleteFile(file);
    }

    /**
     * Deletes a file, or a directory depth-first after its contents. A path that is neither a file
     * nor a directory, such as one that does not exist, is left alone.
     */
    public static void deleteFile(File file) {
        if (file.isFile()) {
            file.delete();
            return;
        }

        if (file.isDirectory()) {
            File[] childFiles = file.listFiles();
            // listFiles returns null when the directory cannot be listed; such a directory is
            // still passed to delete.
            if (childFiles == null || childFiles.length == 0) {
                file.delete();
                return;
            }

            // Children are removed first because File.delete only removes empty directories.
            for (int i = 0; i < childFiles.length; i++) {
                deleteFile(childFiles[i]);
            }
            file.delete();
        }
    }

    /**
     * Fills a DeviceInfo from the helpers above. getUUID may save a newly made uuid into USER_INFO
     * as a side effect.
     */
    public static Models.DeviceInfo getDeviceInfo() {
        Models.DeviceInfo info = new Models.DeviceInfo();

        ArrayList<String> imeis = AppUtils.getIMEIs();
        // With two ids the first goes into devImsi and the second into devImei2; with one id only
        // devImsi is filled.
        if (imeis.size() == 2) {
            info.devImsi = imeis.get(0);
            info.devImei2 = imeis.get(1);
        } else if (imeis.size() == 1) {
            info.devImsi = imeis.get(0);
        } else {
            // Reached when getIMEIs found no non-empty id; this asks getIMEI again and may store
            // null.
            info.devImsi = AppUtils.getIMEI();
        }

        info.devModel = AppUtils.getModel();

        // Reads the saved uuid, or creates and saves one on first use.
        info.devUUID = AppUtils.getUUID();

        info.devVersion = AppUtils.getReleaseVersion();

        info.devNetEnv = AppUtils.getNetTypeInString();

        return info;
    }

    /**
     * Any code other than 1 or 2, including 0, is reported as "NoNet".
     */
    public static String getNetTypeInString() {
        int netType = AppUtils.getNetWorkConnectType();
        String netTypeName;
        switch (netType) {
        case 1:
            netTypeName = "Wifi";
            break;
        case 2:
            netTypeName = "others except Wifi";
            break;
        default:
            netTypeName = "NoNet";
            break;
        }
        return netTypeName;
    }

    /**
     * Relies on the local loader returning a UserInfo, since its id is read directly.
     */
    public static long getUserId() {
        return ModelLoader.getInstance(getContext()).getLocalLoader()
                .get(Models.USER_INFO, Models.UserInfo.class).id;
    }

    public static interface OnInstallingListener {

        void onStartInstall(boolean result);
    }

}
