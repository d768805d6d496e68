package com.fm.openinstall.model;

/**
 * 回调错误. Code 0 is never used, since HttpResult passes its non-zero codes on as error codes.
 */
public class Error {

    public static final int NOT_INSTALL = 1;
    public static final int NOT_LINK = 2;
    public static final int NO_USE = 3;
    public static final int FAILURE = 4;
    public static final int EXCEPTION = 5;
    public static final int NETWORK_NULL = 6;
    public static final int DATA_ERROR = 7;

    private int code;
    private String msg;

    public Error(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
