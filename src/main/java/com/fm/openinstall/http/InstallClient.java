/*
 * Resolves install and wake-up attribution data and reports those events, running network work on
 * a five-thread pool it owns. fetchInstall reads install data from DeviceInfo.getZipComment: an
 * empty value or one with an m key leads to a server request through UnbindTask, while other JSON
 * supplies channel c and data d directly and triggers an install report. handleWakeUp dispatches
 * on a link's first path segment: h links are decoded by the server through WakeUpTask, c links
 * carry base64 JSON decoded locally. Every h or c link leads to a wake-up report except an h link
 * met while the network is down.
 */
package com.fm.openinstall.http;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.fm.openinstall.listener.AppInstallListener;
import com.fm.openinstall.listener.AppWakeUpListener;
import com.fm.openinstall.model.AppData;
import com.fm.openinstall.model.Error;
import com.fm.openinstall.support.DeviceInfo;
import com.fm.openinstall.support.SdkLogger;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class InstallClient {

    /**
     * Set to null by release, so every method here that uses it must run before release.
     */
    private Context context;
    private ExecutorService executor;
    private String appKey;

    public InstallClient(Context context, String appKey) {
        // Shared by UnbindTask, WakeUpTask and the reporter runnables; tasks beyond five wait in
        // the pool's queue.
        this.executor = Executors.newFixedThreadPool(5);
        this.context = context;
        this.appKey = appKey;
        DeviceInfo.getInstance();
    }

    /**
     * The listener is called on the calling thread for local results and missing network, or later
     * from UnbindTask.onPostExecute when a request is sent.
     */
    public final void fetchInstall(final AppInstallListener listener) {
        String installMessage = DeviceInfo.getZipComment(context);
        if (TextUtils.isEmpty(installMessage)) {
            requestInstallData(listener);
        } else {
            SdkLogger.log("install-data = " + installMessage);
            try {
                JSONObject commentJson = new JSONObject(installMessage);
                // An m key saves its value under FM_market and still asks the server, e.g.
                // {"m":"x"} stores x and sends the request.
                if (commentJson.has("m")) {
                    String market = commentJson.getString("m");
                    HttpResult.putPref(context,"FM_market",market);
                    requestInstallData(listener);
                } else {
                    // With no m key, FM_market is overwritten with an empty string, replacing any
                    // stored value.
                    HttpResult.putPref(context,"FM_market","");
                    AppData appData = new AppData();
                    if (commentJson.has("c")) {
                        appData.setChannel(commentJson.getString("c"));
                    }
                    if (commentJson.has("d")) {
                        appData.setData(commentJson.getString("d"));
                    }
                    // The listener runs before the report is queued; the report runs on the pool
                    // and its outcome never reaches the listener.
                    listener.onInstallFinish(appData, null);
                    reportInstall(appData.getChannel()); //install 上报
                }

            } catch (JSONException je) {
                // Data that is not valid JSON gives NO_USE rather than DATA_ERROR and sends
                // neither request nor report; getInstall does not reset FM_first for NO_USE.
                Error useError = new Error(Error.NO_USE, "");
                listener.onInstallFinish(null, useError); //安装数据解析异常
            }
        }
    }

    private void requestInstallData(AppInstallListener listener) {
        // No network gives NETWORK_NULL at once, which makes getInstall set FM_first back to true
        // so a later call retries.
        if (!DeviceInfo.isNetworkAvailable(context)) {
            Error networkNullError = new Error(Error.NETWORK_NULL, "network unavailable");
            listener.onInstallFinish(null, networkNullError); //network unavailable
            return;
        }
        // appKey, pkg and platform are put after the device fields, so they override any entries
        // of the same name.
        Map params = DeviceInfo.getDeviceInfo();
        String packageName = context.getPackageName();
        params.put("appKey", appKey);
        params.put("pkg", packageName);
        params.put("platform", "android");

        UnbindTask task = new UnbindTask(params, listener);
        // executeOnExecutor runs the task on this client's pool rather than AsyncTask's default
        // executor; the empty array fills the varargs.
        task.executeOnExecutor(executor, new String[0]);

    }

    private void reportInstall(String channel) {
        HashMap params = new HashMap();
        String packageName = context.getPackageName();
        params.put("appKey", appKey);
        params.put("pkg", packageName);
        params.put("platform", "android");
        // A null channel becomes an empty string so encodeParams never gets a null value.
        if (channel == null) {
            channel = "";
        }
        params.put("channelCode", channel);
        InstallReporter report = new InstallReporter(params);
        executor.execute(report);
    }

    public final void handleWakeUp(Uri uri, final AppWakeUpListener listener) {
        final String originalLink = uri.toString();
        SdkLogger.log("uri.getPath() = " + uri.getPath());

        // For a path /c/abc the segments are [c, abc]; the first segment picks the branch,
        // compared case-insensitively.
        List<String> pathSegments = uri.getPathSegments();
        // A link with no path segments gives NO_USE and sends no report.
        if (pathSegments == null || pathSegments.size() <= 0) {
            Error linkNullError = new Error(Error.NO_USE, "");
            listener.onWakeUpFinish(null, linkNullError);
            return;
        }

        if (pathSegments.get(0).equalsIgnoreCase("h")) {  //解析h类型Uri
            // Only exactly two segments go to the server; /h alone or /h/a/b skip decoding and
            // return an empty AppData.
            if (pathSegments.size() == 2) {
                if (!DeviceInfo.isNetworkAvailable(context)) {
                    Error networkNullError = new Error(Error.NETWORK_NULL, "network unavailable");
                    listener.onWakeUpFinish(null, networkNullError); //network unavailable
                    return;
                }
                // The second segment becomes the last part of the decode URL, and postForm adds
                // the parameters as its query string.
                String requestUrl = "https://open-link.example/decode/" + pathSegments.get(1);
                HashMap params = new HashMap();
                String packageName = context.getPackageName();
                params.put("appKey", appKey);
                params.put("pkg", packageName);
                params.put("platform", "android");

                WakeUpTask task = new WakeUpTask(this, requestUrl, params, listener, originalLink);
                task.executeOnExecutor(executor, new String[0]);
            } else {
                // An empty AppData with no error still counts as a wake-up and is reported with an
                // empty channel.
                AppData appData = new AppData();
                listener.onWakeUpFinish(appData, null);
                reportWakeUp("", originalLink);  //wakeUp 上报
            }
        } else if (pathSegments.get(0).equalsIgnoreCase("c")) {     //解析c类型Uri(base64编码)
            if (pathSegments.size() == 2) {

                try {
                    // URL_SAFE decoding expects - and _ in place of + and /; input that is not
                    // valid base64 makes Base64.decode throw IllegalArgumentException, caught
                    // below.
                    String linkData = new String(Base64.decode(pathSegments.get(1), Base64.URL_SAFE), Charset.forName("UTF-8"));
                    SdkLogger.log("link-data = " + linkData);
                    JSONObject linkJson = new JSONObject(linkData);
                    AppData appData = new AppData();
                    if (linkJson.has("c")) {
                        appData.setChannel(linkJson.getString("c"));
                    }
                    if (linkJson.has("d")) {
                        appData.setData(linkJson.getString("d"));
                    }
                    listener.onWakeUpFinish(appData, null);
                    reportWakeUp(appData.getChannel(), originalLink);  //wakeUp 上报
                } catch (JSONException | IllegalArgumentException e) {
                    // Malformed base64 or JSON still triggers a wake-up report, with an empty channel.
                    Error error = new Error(Error.DATA_ERROR, e.toString()); //data format exception
                    listener.onWakeUpFinish(null, error);
                    reportWakeUp("", originalLink);  //wakeUp 上报
                }

            } else {
                AppData appData = new AppData();
                listener.onWakeUpFinish(appData, null);
                reportWakeUp("", originalLink);  //wakeUp 上报
            }

        } else {
            // Any other first segment gives NO_USE and sends no report.
            Error useError = new Error(Error.NO_USE, "");
            listener.onWakeUpFinish(null, useError); //无法识别的链接类型
        }

    }

    /**
     * Package-private so WakeUpTask can report through its owner; url carries the full link as
     * received.
     */
    void reportWakeUp(String channel, String originalLink) {
        HashMap params = new HashMap();
        String packageName = context.getPackageName();
        params.put("appKey", appKey);
        params.put("pkg", packageName);
        params.put("platform", "android");
        params.put("url", originalLink);
        if (channel == null) {
            channel = "";
        }
        params.put("channelCode", channel);
        WakeUpReporter report = new WakeUpReporter(params);
        executor.execute(report);
    }

    public final void release() {
        // The context is dropped and the executor shut down once its queued reports have run.
        this.context = null;
        this.executor.shutdown();
    }

}
