package com.fm.openinstall.listener;

import com.fm.openinstall.model.AppData;
import com.fm.openinstall.model.Error;

/**
 * 唤醒数据回调, appData 与 error 只有一个不为 null
 */
public interface AppWakeUpListener {

    void onWakeUpFinish(AppData appData, Error error);
}
