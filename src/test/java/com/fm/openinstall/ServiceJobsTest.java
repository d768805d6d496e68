package com.fm.openinstall;

import static com.fm.openinstall.TestApp.await;
import static com.fm.openinstall.TestApp.install;
import static com.fm.openinstall.TestApp.installedApkComment;
import static com.fm.openinstall.TestApp.wakeUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.SharedPreferences;

import com.fm.openinstall.model.Error;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import openlink.OpenLinkService;

/**
 * The jobs that reach open-link.example, here its stand-in, with the example app's manifest key.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {

    /**
     * The SDK's preference file: clearing it stands for wiped app data, and the stored market is
     * read back from it as FM_market.
     */
    private final SharedPreferences prefs =
            RuntimeEnvironment.getApplication().getSharedPreferences("FM_config", Context.MODE_PRIVATE);
    private OpenLinkService service;

    @Before
    public void start() throws Exception {
        service = OpenLinkService.start("stubs/open-link-data.txt");
    }

    @After
    public void stop() {
        OpenInstall.destory();
        service.stop();
    }

    /**
     * await stops after its time limit without failing, so a missing answer shows up afterwards as
     * null fields in the returned Answer.
     */
    private static TestApp.Answer answered(TestApp.Answer answer) throws InterruptedException {
        await(() -> answer.calls > 0);
        return answer;
    }

    private Map<String, String> report(String path, String url) throws InterruptedException {
        // A one-slot array lets the lambda store the match, since a lambda cannot assign a local
        // variable.
        Map<String, String>[] found = new Map[1];
        await(() -> {
            for (Map<String, String> report : service.reports) {
                // A later matching report overwrites an earlier one, so the last match is kept; a
                // null url accepts any url.
                if (report.get("path").equals(path) && (url == null || url.equals(report.get("url")))) {
                    found[0] = report;
                }
            }
            return found[0] != null;
        });
        assertNotNull("no report to " + path, found[0]);
        assertEquals("example-app-key", found[0].get("appKey"));
        return found[0];
    }

    @Test
    public void serverInstallIsClaimedOnce() throws Exception {
        TestApp.Answer first = answered(install());
        assertEquals("spring-ads", first.appData.getChannel());
        assertEquals("uid=1001&invite=7", first.appData.getData());
        prefs.edit().clear().commit(); // as when the app's data is cleared
        assertEquals(Error.NO_USE, answered(install()).error.getCode());
    }

    @Test
    public void marketCommentIsStoredAndTheServerAsked() throws Exception {
        installedApkComment("{\"m\":\"app-store\"}");
        assertEquals("spring-ads", answered(install()).appData.getChannel());
        // A comment with only "m" and no "c" yields no channel, so the server's install data is
        // used, while the market is stored under FM_market.
        assertEquals("app-store", prefs.getString("FM_market", null));
    }

    @Test
    public void apkCommentInstallIsReported() throws Exception {
        installedApkComment("{\"c\":\"store-7\"}");
        install();
        assertEquals("store-7", report("/stats/install/", null).get("channelCode"));
    }

    @Test
    public void idLinkIsAnsweredAndReported() throws Exception {
        TestApp.Answer answer = answered(wakeUp("https://open-link.example/h/ad42"));
        assertEquals("summer-sale", answer.appData.getChannel());
        assertEquals("page=shoes", answer.appData.getData());
        assertEquals("summer-sale", report("/stats/wakeup/", "https://open-link.example/h/ad42").get("channelCode"));
    }

    @Test
    public void unknownIdFailsAndIsStillReported() throws Exception {
        assertEquals(Error.FAILURE, answered(wakeUp("https://open-link.example/h/gone")).error.getCode());
        // A lookup that fails with FAILURE still posts a wake-up report, with channelCode empty.
        assertEquals("", report("/stats/wakeup/", "https://open-link.example/h/gone").get("channelCode"));
    }

    @Test
    public void base64LinkIsReported() throws Exception {
        String link = OpenInstallTest.base64Link("{\"c\":\"wechat\"}");
        wakeUp(link);
        assertEquals("wechat", report("/stats/wakeup/", link).get("channelCode"));
    }
}
