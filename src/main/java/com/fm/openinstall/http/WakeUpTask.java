/*
 * Decodes an h wake-up link through the server and reports the wake-up afterwards. doInBackground
 * posts to the decode URL built by InstallClient.handleWakeUp; onPostExecute turns a code 0 JSON
 * body into AppData, and a parse error or non-zero code into an Error. Every branch then calls the
 * owner's reportWakeUp, passing the decoded channel only on success.
 */
package com.fm.openinstall.http;

import android.os.AsyncTask;

import com.fm.openinstall.listener.AppWakeUpListener;
import com.fm.openinstall.model.AppData;
import com.fm.openinstall.model.Error;
import com.fm.openinstall.support.SdkLogger;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WakeUp callback
 */

final class WakeUpTask extends AsyncTask {

    private String requestUrl;
    private HashMap params;
    private AppWakeUpListener listener;
    private String originalLink;
    /**
     * reportWakeUp needs the owner's context and executor, so release must not run before this
     * task finishes.
     */
    private InstallClient owner;

    WakeUpTask(InstallClient owner, String requestUrl, HashMap params, AppWakeUpListener listener, String originalLink) {
        super();
        this.owner = owner;
        this.requestUrl = requestUrl;
        this.params = params;
        this.listener = listener;
        this.originalLink = originalLink;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return HttpHelper.postForm(requestUrl, params);
    }

    @Override
    protected void onPostExecute(Object o) {
        HttpResult result = (HttpResult) o;
        if (result.getCode() == 0) {
            SdkLogger.log("link->data = " + result.getBody());
            // An empty body is not checked separately as in UnbindTask: new JSONObject fails on it
            // and the catch below gives DATA_ERROR.
            try {
                JSONObject remoteResult = new JSONObject(result.getBody());
                AppData appData = new AppData();
                if (remoteResult.has("c")) {
                    appData.setChannel(remoteResult.getString("c"));
                }
                if (remoteResult.has("d")) {
                    appData.setData(remoteResult.getString("d"));
                }
                listener.onWakeUpFinish(appData, null);
                // The listener runs before the report is queued, and the report's outcome is not
                // passed back.
                owner.reportWakeUp(appData.getChannel(), originalLink);  //wakeUp 上报
            } catch (JSONException je) {
                Error error = new Error(Error.DATA_ERROR, je.toString());
                listener.onWakeUpFinish(null, error); //data format exception
                owner.reportWakeUp("", originalLink);  //wakeUp 上报
            }

        } else {
            SdkLogger.log("link->error = " + result.getBody());
            // Non-zero codes pass through, e.g. Error.EXCEPTION with the exception text when the
            // request could not be made.
            Error useError = new Error(result.getCode(), result.getBody());
            listener.onWakeUpFinish(null, useError);
            owner.reportWakeUp("", originalLink);  //wakeUp 上报
        }
    }
}
