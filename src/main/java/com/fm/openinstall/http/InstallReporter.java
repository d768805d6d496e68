/*
 * Runnable that, when run, posts its parameter map to the install statistics path through
 * HttpHelper.sendStatistics.
 */
package com.fm.openinstall.http;

import java.util.HashMap;

/**
 * 安装上报任务
 */
final class InstallReporter implements Runnable {

    private HashMap params;

    InstallReporter(HashMap params) {
        super();
        this.params = params;
    }

    @Override
    public void run() {
        HttpHelper.sendStatistics("https://open-link.example/stats/install/",params);
    }
}
