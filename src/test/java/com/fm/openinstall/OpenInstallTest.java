/*
 * Checks, under Robolectric, the SDK calls that are answered without the service. These cover
 * init's key rules, the debug log switch, install data taken from the installed APK's zip comment,
 * and wake-up links that carry Base64 JSON. Requests go through TestApp, and each test inspects
 * the Answer that TestApp records; most assertions follow the call with no waiting, so these
 * answers are expected before the call returns. After every test, release turns debug off and
 * calls destory, so the next test's init is not ignored as a second call.
 */
package com.fm.openinstall;

import static com.fm.openinstall.TestApp.install;
import static com.fm.openinstall.TestApp.installedApkComment;
import static com.fm.openinstall.TestApp.wakeUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.fm.openinstall.model.Error;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The jobs that need no server. The example app's onCreate has run init(this) before each test.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenInstallTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void release() {
        OpenInstall.setDebug(false);
        OpenInstall.destory();
    }

    /**
     * Appends the URL-safe Base64 (padded) of the UTF-8 JSON after /c/. For example, {"c":"a"} is
     * 9 bytes, which gives 12 characters and no '=' padding.
     */
    static String base64Link(String json) {
        return "https://open-link.example/c/"
                + Base64.getUrlEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void initNeedsAKeyAndIgnoresASecondCall() {
        OpenInstall.destory();
        // An empty key throws only while nothing is initialised, which the destory above ensures.
        assertThrows(IllegalArgumentException.class, () -> OpenInstall.init(app, ""));
        OpenInstall.init(app); // the manifest's meta-data key; without one this throws
        OpenInstall.init(app, ""); // ignored, so its empty key does not throw
    }

    @Test
    public void setDebugSwitchesTheLog() {
        OpenInstall.setDebug(true);
        OpenInstall.init(app, "other-key");
        // The app has already run init, so this call is a second one: with debug on it leaves
        // exactly one OpenInstall log line, and with debug off the same call adds none, so the
        // count stays 1.
        assertEquals(1, ShadowLog.getLogsForTag("OpenInstall").size());
        OpenInstall.setDebug(false);
        OpenInstall.init(app, "other-key");
        assertEquals(1, ShadowLog.getLogsForTag("OpenInstall").size());
    }

    @Test
    public void destoryLetsInitRunAgain() throws Exception {
        OpenInstall.destory();
        OpenInstall.init(app, "given-key");
        // Points the app's sourceDir at a fresh APK whose zip comment is the install JSON; its "c"
        // field becomes the channel.
        installedApkComment("{\"c\":\"store-7\"}");
        assertEquals("store-7", install().appData.getChannel());
    }

    @Test
    public void apkCommentIsTheInstallDataOnlyOnTheFirstCall() throws Exception {
        installedApkComment("{\"c\":\"store-7\",\"d\":\"uid=5\"}");
        TestApp.Answer first = install();
        assertEquals("store-7", first.appData.getChannel());
        assertEquals("uid=5", first.appData.getData());
        assertNull(first.error);
        // A second install() in the same run gets NOT_INSTALL, so the APK comment is handed out
        // only once.
        assertEquals(Error.NOT_INSTALL, install().error.getCode());
    }

    @Test
    public void malformedApkCommentGivesNoUse() throws Exception {
        // A comment that is not JSON gives NO_USE, whereas a Base64 link that decodes to non-JSON
        // gives DATA_ERROR.
        installedApkComment("store-7");
        assertEquals(Error.NO_USE, install().error.getCode());
    }

    @Test
    public void offlineDeviceGetsNetworkNull() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, both the install and an /h/ id link fail with NETWORK_NULL.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(Error.NETWORK_NULL, install().error.getCode());
        assertEquals(Error.NETWORK_NULL, wakeUp("https://open-link.example/h/ad42").error.getCode());
        installedApkComment("{\"c\":\"store-7\"}"); // the failed first fetch is made again
        // The network is still null at this point, yet the APK-comment install answers, so that
        // path needs no network.
        assertEquals("store-7", install().appData.getChannel());
    }

    @Test
    public void base64LinkIsDecodedOnTheDevice() {
        TestApp.Answer answer = wakeUp(base64Link("{\"c\":\"wechat\",\"d\":\"room=9\"}"));
        assertEquals("wechat", answer.appData.getChannel());
        assertEquals("room=9", answer.appData.getData());
    }

    @Test
    public void refusedLinks() {
        // Cases in order. No link gives NOT_LINK. Another host, a mailto link, or an unknown path
        // prefix on the right host each give NO_USE. A /c/ payload that is not valid Base64, or
        // that decodes to non-JSON, gives DATA_ERROR.
        assertEquals(Error.NOT_LINK, wakeUp(null).error.getCode());
        assertEquals(Error.NO_USE, wakeUp("https://elsewhere.example/c/eyJjIjoiYSJ9").error.getCode());
        assertEquals(Error.NO_USE, wakeUp("mailto:someone@open-link.example").error.getCode());
        assertEquals(Error.NO_USE, wakeUp("https://open-link.example/x/1").error.getCode());
        assertEquals(Error.DATA_ERROR, wakeUp("https://open-link.example/c/a").error.getCode());
        assertEquals(Error.DATA_ERROR, wakeUp(base64Link("not json")).error.getCode());
    }

    @Test
    public void sameIntentAnswersOnce() {
        Activity activity = TestApp.activity(new Intent(Intent.ACTION_VIEW, Uri.parse(base64Link("{\"c\":\"a\"}"))));
        TestApp.Answer answer = new TestApp.Answer();
        // The same activity and intent are asked twice, but the listener is called once, so the
        // repeat request for that intent gets no callback.
        OpenInstall.getWakeUp(activity, answer);
        OpenInstall.getWakeUp(activity, answer);
        assertEquals(1, answer.calls);
    }
}
