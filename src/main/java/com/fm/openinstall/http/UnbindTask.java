/*
 * Runs the server request for install data off the main thread and turns its HttpResult into the
 * install listener's callback. doInBackground posts the device parameters with
 * HttpHelper.postForm, and onPostExecute maps code 0 with a JSON body to AppData and every other
 * outcome to an Error.
 */
package com.fm.openinstall.http;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.fm.openinstall.listener.AppInstallListener;
import com.fm.openinstall.model.AppData;
import com.fm.openinstall.model.Error;
import com.fm.openinstall.support.SdkLogger;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * install callback
 */

final class UnbindTask extends AsyncTask {

    private Map params;
    private AppInstallListener listener;


    UnbindTask(Map params, AppInstallListener listener) {
        super();
        this.params = params;
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return HttpHelper.postForm("https://open-link.example/unbind/", params);
    }

    @Override
    protected void onPostExecute(Object o) {
        // postForm returns an HttpResult on every path, so this cast always holds.
        HttpResult result = (HttpResult) o;
        if (result.getCode() == 0) {
            SdkLogger.log("install->data = " + result.getBody());
            // A successful reply with an empty body gives NO_USE, which getInstall does not treat
            // as a reason to retry.
            if (TextUtils.isEmpty(result.getBody())) {
                Error useError = new Error(Error.NO_USE, "");
                listener.onInstallFinish(null, useError); //无安装数据
                return;
            }
            try {
                JSONObject remoteResult = new JSONObject(result.getBody());
                AppData appData = new AppData();
                if (remoteResult.has("c")) {
                    appData.setChannel(remoteResult.getString("c"));
                }
                if (remoteResult.has("d")) {
                    appData.setData(remoteResult.getString("d"));
                }
                listener.onInstallFinish(appData, null);
            } catch (JSONException je) {
                // A body that is not a JSON object gives DATA_ERROR with the parser's message.
                Error error = new Error(Error.DATA_ERROR, je.toString());
                listener.onInstallFinish(null, error); //data format exception
            }
        } else {
            SdkLogger.log("install->error = " + result.getBody());
            // Non-zero codes pass through unchanged, e.g. Error.FAILURE with body "404 : ...", so
            // getInstall can reset FM_first for FAILURE and EXCEPTION.
            Error error = new Error(result.getCode(), result.getBody());
            listener.onInstallFinish(null, error);
        }
    }
}
