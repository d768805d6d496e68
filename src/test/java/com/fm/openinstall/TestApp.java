package com.fm.openinstall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.fm.openinstall.listener.AppInstallListener;
import com.fm.openinstall.listener.AppWakeUpListener;
import com.fm.openinstall.model.AppData;
import com.fm.openinstall.model.Error;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What the tests do as the app: its activity, its listeners and its installed APK.
 */
final class TestApp {

    /** Records what a listener is handed, and how often. */
    static final class Answer implements AppInstallListener, AppWakeUpListener {
        AppData appData;
        Error error;
        int calls;

        @Override
        public void onInstallFinish(AppData appData, Error error) {
            this.appData = appData;
            this.error = error;
            calls++;
        }

        @Override
        public void onWakeUpFinish(AppData appData, Error error) {
            onInstallFinish(appData, error);
        }
    }

    static Activity activity(Intent intent) {
        return Robolectric.buildActivity(Activity.class, intent).create().get();
    }

    static Answer install() {
        Answer answer = new Answer();
        OpenInstall.getInstall(activity(new Intent()), answer);
        return answer;
    }

    static Answer wakeUp(String link) {
        Answer answer = new Answer();
        Intent intent = link == null ? new Intent() : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        OpenInstall.getWakeUp(activity(intent), answer);
        return answer;
    }

    /** Installs the app from an APK, here a one-entry zip, that carries the given comment. */
    static void installedApkComment(String comment) throws IOException {
        File apk = File.createTempFile("installed", ".apk");
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.setComment(comment);
        }
        RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir = apk.getPath();
    }

    /** Idles the main looper, where AsyncTask answers arrive, until done or 10 s have passed. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
