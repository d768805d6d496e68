package com.fm.openinstall.example;

import android.app.Application;

import com.fm.openinstall.OpenInstall;

/**
 * 示例 Application: appKey 来自 AndroidManifest 的 com.openinstall.APP_KEY meta-data
 */
public class ExampleApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        OpenInstall.init(this);
    }
}
