package com.fm.openinstall.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import openlink.OpenLinkService;

/**
 * Runs the example app under Robolectric, the Android host here, against the stand-in for the
 * open-link.example service: mvn -q test -Dtest=ExampleRun -Dlink=&lt;link&gt;. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        OpenLinkService service = OpenLinkService.start("stubs/open-link-data.txt");
        try {
            String link = System.getProperty("link");
            Intent intent = link == null ? new Intent() : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            Robolectric.buildActivity(ExampleActivity.class, intent).setup();
            // The answers and reports arrive from the SDK's threads while the main looper idles.
            for (int i = 0; i < 30; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            service.stop();
        }
    }
}
