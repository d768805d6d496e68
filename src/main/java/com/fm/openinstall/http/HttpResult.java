/*
 * Immutable pair of a status code and a response body, where 0 means success and other codes are
 * Error constants, plus a helper that stores a string in the FM_config preferences.
 */
package com.fm.openinstall.http;

import android.content.Context;

/**
 * 请求结果
 */
public final class HttpResult {

    private int code;
    private String body;

    public HttpResult() {
        super();
    }

    public HttpResult(int code, String body) {
        super();
        this.code = code;
        this.body = body;
    }

    public final int getCode() {
        return code;
    }

    public final String getBody() {
        return body;
    }

    public static void putPref(Context context, String key, String value) {
        context.getSharedPreferences("FM_config", Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
