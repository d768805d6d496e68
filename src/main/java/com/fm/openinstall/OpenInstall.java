package com.fm.openinstall;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.fm.openinstall.http.InstallClient;
import com.fm.openinstall.support.DeviceInfo;
import com.fm.openinstall.support.SdkLogger;
import com.fm.openinstall.listener.AppInstallListener;
import com.fm.openinstall.listener.AppWakeUpListener;
import com.fm.openinstall.model.AppData;
import com.fm.openinstall.model.Error;

import java.util.HashSet;

/**
 * 入口类
 */
public class OpenInstall {

    /**
     * Set only after installClient exists and cleared by destory, after which init may run again.
     */
    private static volatile boolean initialized = false;
    private static InstallClient installClient;

    /**
     * 初始化入口, 不可重复初始化，appKey 从 AndroidManifest 的 meta-data 读取
     *
     * @param application Application 上下文
     */
    public static void init(Application application) {
        DeviceInfo.getInstance();
        // A missing or empty meta-data value reaches the two-argument init, which throws.
        String key = DeviceInfo.getMetaData(application, "com.openinstall.APP_KEY");
        init(application, key);
    }

    /**
     * 初始化入口, 不可重复初始化
     *
     * @param application Application 上下文
     * @param appKey      appKey
     */
    public static void init(Application application, String appKey) {
        // A second call is logged and ignored, even with a different appKey, until destory resets
        // the flag.
        if (initialized) {
            SdkLogger.warn("不能重复初始化OpenInstall");
            return;
        }
        if (TextUtils.isEmpty(appKey)) {
            throw new IllegalArgumentException("appKey不能为空");
        }
        if (installClient == null) {
            installClient = new InstallClient(application, appKey);
        }
        initialized = true;
    }

    /**
     * 设置打开日志开关
     *
     * @param debug 是否打开
     */
    public static void setDebug(boolean debug) {
        SdkLogger.debug = debug;
    }

    /**
     * 首次打开时获取安装数据
     *
     * @param activity 当前Activity
     * @param listener 回调函数
     */
    public static void getInstall(final Activity activity, final AppInstallListener listener) {

        // "FM_first" defaults to true, so only the first call after install, after app data is
        // cleared, or after a failed fetch, asks for install data. Every later call gets NOT_INSTALL.
        boolean firstRun = activity.getSharedPreferences("FM_config", Context.MODE_PRIVATE).getBoolean("FM_first", true);
        int repeatCount = activity.getSharedPreferences("FM_config", Context.MODE_PRIVATE).getInt("FM_repeat", 0);
        if (firstRun) {
            // The flag is cleared as soon as the fetch starts, so a call made meanwhile gets
            // NOT_INSTALL, and set again when the fetch fails without network or server answer.
            activity.getSharedPreferences("FM_config", Context.MODE_PRIVATE).edit().putBoolean("FM_first", false).apply();
            installClient.fetchInstall(new AppInstallListener() {
                @Override
                public void onInstallFinish(AppData appData, Error error) {
                    if (error != null && (error.getCode() == Error.NETWORK_NULL
                            || error.getCode() == Error.EXCEPTION
                            || error.getCode() == Error.FAILURE)) {
                        activity.getSharedPreferences("FM_config", Context.MODE_PRIVATE).edit().putBoolean("FM_first", true).apply();
                    }
                    listener.onInstallFinish(appData, error);
                }
            });
            activity.getSharedPreferences("FM_config", Context.MODE_PRIVATE).edit().putInt("FM_repeat", repeatCount + 1).apply();
        } else {
            Error installError = new Error(Error.NOT_INSTALL, "");
            listener.onInstallFinish(null, installError);
        }



    }

    /**
     * Intent does not override equals, so this matches the same Intent object only. Calling again
     * with that object returns with no callback.
     */
    private static HashSet handledIntents = new HashSet();

    /**
     * 唤醒回调
     *
     * @param activity 当前Activity
     * @param listener 回调
     */
    public static void getWakeUp(Activity activity, AppWakeUpListener listener) {
        Intent intent = activity.getIntent();
        if (intent == null) {
            return;
        }
        if (handledIntents.contains(intent)) {
            return;
        }

        Uri uri = intent.getData();
        // An intent without data gets NOT_LINK and is not recorded, so a later call with it
        // reports NOT_LINK again.
        if (uri == null) {

            Error linkError = new Error(Error.NOT_LINK, "");
            listener.onWakeUpFinish(null, linkError);

        } else {
            // Recorded before dispatch, so a link that later fails is still never handled twice.
            handledIntents.add(intent);
            SdkLogger.log("uri = " + uri.toString());
            // A link without a host, such as mailto:x, gets NO_USE like another host.
            if (uri.getHost() != null && uri.getHost().contains("open-link.example")) {
                installClient.handleWakeUp(uri, listener);
            } else {
                Error useError = new Error(Error.NO_USE, "");
                listener.onWakeUpFinish(null, useError);
            }
        }
    }

    /**
     * 释放 InstallClient 并重置初始化状态
     */
    public static void destory() {
        // init must run again before getInstall or getWakeUp, because both use installClient.
        if (installClient != null) {
            installClient.release();
        }
        installClient = null;
        initialized = false;
    }
}
