/*
 * Runnable that posts wake-up statistics with HttpHelper.sendStatistics on InstallClient's
 * executor and discards the result.
 */
package com.fm.openinstall.http;

import java.util.HashMap;

/**
 * 数据上报任务
 */
final class WakeUpReporter implements Runnable {

    private HashMap params;

    WakeUpReporter(HashMap params) {
        super();
        this.params = params;
    }

    @Override
    public void run() {
        HttpHelper.sendStatistics("https://open-link.example/stats/wakeup/",params);
    }
}
