/*
 * Plain holder of a channel string and a data string, each null until its setter is called.
 */
package com.fm.openinstall.model;

/**
 * 安装或唤醒时携带的渠道与数据
 */
public class AppData {

    private String channel;
    private String data;

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
