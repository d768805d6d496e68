/*
 * Provides static helpers that read a manifest meta-data string, collect build fields and
 * non-loopback IP addresses into an identity map, extract the installed APK's zip archive comment,
 * and check connectivity. getInstance returns the shared instance kept in InstanceHolder, but
 * every other method is static and needs no instance. getZipComment tries ZipFile.getComment on
 * API 19 and later. Below API 19, or when that read throws IOException, it falls back to
 * ZipCommentReader scanning the file's end-of-central-directory record.
 */
package com.fm.openinstall.support;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.channels.FileChannel;
import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.zip.ZipFile;

/**
 * device解析
 *
 */
public final class DeviceInfo {

    DeviceInfo() {
    }

    /**
     * Returns the single instance created when InstanceHolder is first loaded, so repeated calls
     * give the same object.
     */
    public static final DeviceInfo getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * 获取manifest下meta-data配置自定义项信息
     * @param context 应用context
     * @param key 自定义meta-data key
     * @return 配置值, 未找到时为null
     */
    public static String getMetaData(Context context, String key) {
        if (context == null) return null;
        String value = null;
        try {
            // If the package lookup fails, the exception is swallowed and null is returned. A
            // missing key, or a value that is not a String, also gives null from getString.
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = null;
            if (appInfo != null) {
                metaData = appInfo.metaData;
            }
            if (metaData != null) {
                value = metaData.getString(key);
            }
        } catch (PackageManager.NameNotFoundException e) {
            //nothing
        }
        return value;
    }


    /**
     * 获得设备信息
     * @return no null
     */
    public static Map getDeviceInfo() {
        // The map compares keys by reference. Literal keys are interned, so each fixed key appears
        // once, while addIpAddresses can add many distinct "ip" keys that an equals-based lookup
        // would treat as one.
        IdentityHashMap result = new IdentityHashMap();
        //系统版本
        result.put("version", Build.VERSION.RELEASE);
        try {
            //设备型号
            result.put("model", Build.MODEL);
        } catch (Exception e) {
            // When a Build field cannot be read, an empty string is stored so the key is still
            // present for callers.
            result.put("model", "");
        }
        try {
            //系统修复版本
            result.put("buildId", Build.ID);
        } catch (Exception e) {
            result.put("buildId", "");
        }
        try {
            //系统显示版本
            result.put("buildDisplay", Build.DISPLAY);
        } catch (Exception e) {
            result.put("buildDisplay", "");
        }
        try {
            //OEM厂商品牌
            result.put("brand", Build.BRAND);
        } catch (Exception e) {
            result.put("brand", "");
        }
        addIpAddresses(result);
        return result;
    }

    /**
     * 获得本机ip
     * @param result map
     */
    private static void addIpAddresses(IdentityHashMap result) {
        // A SocketException stops the scan, and any addresses already added stay in the map.
        try {
            final Enumeration<NetworkInterface> e = NetworkInterface
                    .getNetworkInterfaces();
            while (e.hasMoreElements()) {
                final NetworkInterface ni = e.nextElement();
                final Enumeration<InetAddress> e2 = ni.getInetAddresses();
                while (e2.hasMoreElements()) {
                    final InetAddress ip = e2.nextElement();
                    if (!ip.isLoopbackAddress()) {
                        // a new key instance per address, so the identity map keeps every ip
                        result.put(new String("ip"), ip.getHostAddress());
                    }
                }
            }
        } catch (SocketException e) {
            //nothing
        }
    }

    /**
     * 获得android应用程序zip comment信息
     * @param context 应用context
     * @return comment, 读取失败时为null
     */
    public static String getZipComment(Context context) {
        // sourceDir is the path of the installed APK, itself a zip archive.
        String path = context.getApplicationInfo().sourceDir;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                // If opening or reading throws IOException, execution continues to the manual
                // reader below. A null comment from getComment is returned as is.
                ZipFile zipFile = new ZipFile(path);
                try {
                    return zipFile.getComment();
                } finally {
                    zipFile.close();
                }
            } catch (IOException ignored) {
            }
        }
        FileChannel channel = null;
        try {
            // The channel is closed in the finally block whether the read succeeds or fails.
            channel = new RandomAccessFile(path, "r").getChannel();
            byte[] result = new ZipCommentReader(channel).readComment();
            // The raw comment bytes are decoded as UTF-8. An empty comment gives an empty string.
            return new String(result, "UTF-8");
        } catch (FileNotFoundException ignored) {
        } catch (IOException ignored) {
        } finally {
            try {
                if (channel != null) channel.close();
            } catch (IOException ignored) {
            }
        }
        // Reached only when the file could not be opened or read.
        return null;
    }

    /**
     * 检查网络是否可用
     *
     * @param context 上下文
     * @return true有效 false无效
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when there is no default network, which counts as
            // unavailable.
            NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
            if (activeNetInfo != null
                    && activeNetInfo.isConnectedOrConnecting()) {
                return true;
            }
            return false;
        }
        // Without a context the check cannot run, so the network is assumed available and callers
        // go ahead.
        return true;
    }
}
