/*
 * Requests the install data and the wake-up data as the activity is created, and prints each
 * answer to standard output. Both requests start in onCreate, and both listeners hand their answer
 * to print, tagged "install" or "wakeup".
 */
package com.fm.openinstall.example;

import android.app.Activity;
import android.os.Bundle;

import com.fm.openinstall.OpenInstall;
import com.fm.openinstall.listener.AppInstallListener;
import com.fm.openinstall.listener.AppWakeUpListener;
import com.fm.openinstall.model.AppData;
import com.fm.openinstall.model.Error;

/**
 * 示例 Activity: 打印安装数据与唤醒数据
 */
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OpenInstall.getInstall(this, new AppInstallListener() {
            @Override
            public void onInstallFinish(AppData appData, Error error) {
                print("install", appData, error);
            }
        });
        OpenInstall.getWakeUp(this, new AppWakeUpListener() {
            @Override
            public void onWakeUpFinish(AppData appData, Error error) {
                print("wakeup", appData, error);
            }
        });
    }

    private static void print(String job, AppData appData, Error error) {
        // A non-null error wins and is printed as code and message. appData is dereferenced only
        // in the else branch, so this relies on a null error meaning appData is set.
        if (error != null) {
            System.out.println(job + ": error " + error.getCode() + " " + error.getMsg());
        } else {
            System.out.println(job + ": channel=" + appData.getChannel() + " data=" + appData.getData());
        }
    }
}
