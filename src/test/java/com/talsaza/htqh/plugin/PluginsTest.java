/*
 * Runs each plugin the way a page does. execute posts a plugin.execute message carrying className,
 * action, params and the fixed callback name cb, then reads the last script evaluated in the
 * WebView, of the form cb(true|false,"..."). Plugins that answer from a background thread are
 * awaited by polling the main looper, and successData unwraps the JSON text inside a success
 * script. A LocalServer started for each test takes analytics events and uploads, read back
 * through analyticsEvents() and uploads(); its base URL is written into the app's preferences
 * before the plugin that uses it runs.
 */
package com.talsaza.htqh.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import com.talsaza.htqh.MainApplication;
import com.talsaza.htqh.util.AppSettings;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Set;

import localserver.LocalServer;
import ly.count.android.sdk.Countly;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.syvarel.hybridx.PageHarness;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest extends PageHarness {
    private LocalServer server;
    @Rule
    public TemporaryFolder files = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // The page opens before the server starts; tests that need the server's URL write it into
        // preferences themselves.
        open("a.html", null, null);
        server = LocalServer.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs plugin.execute as a page does and returns the callback script evaluated so far. */
    private String execute(String className, String action, String params) throws Exception {
        // params is put in as a string, so JSON params travel as text inside the message.
        post("plugin", "execute", new JSONObject().put("className", className)
                .put("action", action).put("params", params).put("callback", "cb").toString());
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** Waits (bounded) for a callback that a background thread answers. */
    private String awaitCallback() throws InterruptedException {
        // 500 rounds of 20 ms bounds the wait at roughly ten seconds; null means no script was
        // evaluated in that time.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null) {
                return js;
            }
            Thread.sleep(20);
        }
        return null;
    }

    /** The data string of a successful callback script cb(true,"..."). */
    private static JSONObject successData(String js) throws Exception {
        assertTrue(js, js != null && js.startsWith("cb(true,"));
        // substring(8) drops the eight-character prefix cb(true, and the last character drops the
        // closing parenthesis. Wrapping the rest in brackets lets JSONArray unescape the quoted
        // string, so cb(true,"{\"a\":1}") yields {"a":1}.
        return new JSONObject(new JSONArray("[" + js.substring(8, js.length() - 1) + "]").getString(0));
    }

    private SharedPreferences settings() {
        return activity.getSharedPreferences(AppSettings.PREFERENCES, Context.MODE_PRIVATE);
    }

    @Test
    public void unknownClassAnswersNotFound() throws Exception {
        // An unknown class name answers false with the full class name in the message.
        assertEquals("cb(false,\"Plugin: com.talsaza.htqh.plugin.NoSuchPlugin not found\")",
                execute("com.talsaza.htqh.plugin.NoSuchPlugin", "", ""));
    }

    @Test
    public void authenAnswersSaltedMd5() throws Exception {
        assertEquals("cb(true,\"f6c54defa539f913472ed785b2655b8e\")",
                execute(AuthenPlugin.class.getName(), "", "abc"));
    }

    @Test
    public void exitFinishesAndEndsProcess() throws Exception {
        // exitStatusOf captures the status the process would end with; the asserts expect 0 and a
        // finishing activity.
        assertEquals(0, exitStatusOf(() -> execute(ExitPlugin.class.getName(), "", "")));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pushStatusAndSettings() throws Exception {
        String push = PushPlugin.class.getName();
        // The action codes choose the operation: 1001 status, 1002 notification settings, 1003 and
        // 1004 set and clear the alias, 1005 and 1006 add and remove tags, 1007 the push time
        // window.
        assertEquals("cb(true,\"ON\")", execute(push, "1001", ""));

        execute(push, "1002", "");
        Intent settingsIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settingsIntent.getAction());
        assertEquals(activity.getPackageName(), settingsIntent.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        SharedPreferences jpush = activity.getSharedPreferences("jpush", Context.MODE_PRIVATE);
        execute(push, "1003", "user-7");
        assertEquals("user-7", jpush.getString("alias", null));
        execute(push, "1004", "");
        assertNull(jpush.getString("alias", null));

        // Tags containing a space and empty tags are dropped, so only vip and gold are stored.
        execute(push, "1005", "[\"vip\",\"gold\",\"not valid\",\"\"]");
        assertEquals(Set.of("vip", "gold"), jpush.getStringSet("tags", null));
        execute(push, "1006", "[\"vip\"]");
        assertEquals(Set.of("gold"), jpush.getStringSet("tags", null));
        // Empty params for 1006 removes the whole tag set, not just listed tags.
        execute(push, "1006", "");
        assertNull(jpush.getStringSet("tags", null));

        // startTime and endTime are stored as hours, and all seven days are stored.
        execute(push, "1007", "{\"startTime\":8,\"endTime\":22}");
        assertEquals(8, jpush.getInt("pushStartHour", -1));
        assertEquals(22, jpush.getInt("pushEndHour", -1));
        assertEquals(7, jpush.getStringSet("pushDays", Collections.emptySet()).size());
    }

    @Test
    public void analyticsEventArrivesAtServer() throws Exception {
        // the Application already started Countly with the shipped settings: start it again on the stand-in
        Countly.sharedInstance().halt();
        settings().edit().putString("analytics_server_url", server.baseUrl()).commit();
        ((MainApplication) RuntimeEnvironment.getApplication()).onCreate();
        // Opened again so the page runs with analytics restarted against the local server.
        open("a.html", null, null);

        execute(AnalyticsPlugin.class.getName(), "openAccount", "{\"step\":\"idCard\",\"channel\":\"app\"}");
        execute(AnalyticsPlugin.class.getName(), "submitForm", "{\"form\":\"risk\"}");
        execute(AnalyticsPlugin.class.getName(), "tapBanner", "");
        // The activity goes through pause, stop and destroy before the server is polled, for up to
        // about ten seconds, for the first batch.
        controller.pause().stop().destroy();
        for (int i = 0; i < 500 && server.analyticsEvents().isEmpty(); i++) {
            Thread.sleep(20);
        }
        // The first batch holds all three events in call order, with each params object as
        // segmentation; tapBanner, with empty params, still produces an event.
        JSONArray events = new JSONArray(server.analyticsEvents().get(0));
        assertEquals(3, events.length());
        assertEquals("openAccount", events.getJSONObject(0).getString("key"));
        assertEquals("app", events.getJSONObject(0).getJSONObject("segmentation").getString("channel"));
        assertEquals("risk", events.getJSONObject(1).getJSONObject("segmentation").getString("form"));
        assertEquals("tapBanner", events.getJSONObject(2).getString("key"));
        // Halted again so the shared Countly instance does not carry this server into later tests.
        Countly.sharedInstance().halt();
    }

    /**
     * Stores the server as the OSS endpoint and writes a three-byte front image to a temporary
     * file; state, back image path and video path vary between tests.
     */
    private String hsProperParams(String state, String cardBackPath, String videoPath) throws Exception {
        settings().edit().putString("oss_endpoint", server.baseUrl()).commit();
        File front = files.newFile();
        Files.write(front.toPath(), new byte[]{1, 2, 3});
        return new JSONObject().put("state", state).put("serverUrl", server.baseUrl() + "/oss/credentials")
                .put("userId", "u1").put("cardFrontPath", front.getPath())
                .put("cardBackPath", cardBackPath).put("videoPath", videoPath).toString();
    }

    @Test
    public void hsProperUploadsCardImages() throws Exception {
        File back = files.newFile();
        Files.write(back.toPath(), new byte[]{4, 5});
        // With state S2 and a missing video file, the answer holds keys for the card images only.
        // The server's two uploads are the front and back, and the back's key holds its bytes.
        execute(HsProperPlugin.class.getName(), "", hsProperParams("S2", back.getPath(), "/no/video.mp4"));
        JSONObject keys = successData(awaitCallback());
        assertFalse(keys.has("video"));
        assertArrayEquals(new byte[]{4, 5},
                server.uploads().get("/sample-upload-bucket/" + keys.getString("cardBack")));
        assertEquals(2, server.uploads().size());
    }

    @Test
    public void hsProperReportsFailedUpload() throws Exception {
        // With state S1 and a missing back image, the plugin answers failure with a message.
        execute(HsProperPlugin.class.getName(), "", hsProperParams("S1", "/no/back.jpg", "/no/video.mp4"));
        assertEquals("cb(false,\"上传失败\")", awaitCallback());
    }

    @Test
    public void deepSuperviseReportsCollectedInfo() throws Exception {
        // Every permission the plugin uses is granted; without them it asks with request code 112,
        // as the next test shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        execute(DeepSupervisePlugin.class.getName(), "", "");
        JSONObject report = successData(awaitCallback());
        // collectInfo is base64 of a JSON object. It is decoded with NO_WRAP, and model must equal
        // Build.MODEL.
        JSONObject info = new JSONObject(new String(Base64.decode(report.getString("collectInfo"), Base64.NO_WRAP)));
        assertEquals(Build.MODEL, info.getString("model"));
    }

    @Test
    public void deepSuperviseWithoutPermissionsAsksForThem() throws Exception {
        assertEquals("cb(false,\"noPermissions\")", execute(DeepSupervisePlugin.class.getName(), "", ""));
        assertEquals(112, shadowOf(activity).getLastRequestedPermission().requestCode);
    }
}
