package com.fm.openinstall.listener;

import com.fm.openinstall.model.AppData;
import com.fm.openinstall.model.Error;

/**
 * 安装数据回调, appData 与 error 只有一个不为 null
 */
public interface AppInstallListener {

    void onInstallFinish(AppData appData, Error error);
}
