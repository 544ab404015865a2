/*
 * Starts the whole app under Robolectric the way the launcher does. OnThisMachine writes the
 * server URLs and update credentials into the app's preferences before MainApplication.onCreate
 * runs, so the app's servers at start are one LocalServer shared by the class. The test builds
 * SplashActivity from the package's launch intent and advances the looper three seconds. It then
 * builds the HybridActivity that the splash started and checks the loaded page, the hidden action
 * bar and the version that the page bridge reports. The server is started in @BeforeClass because
 * onCreate reads its base URL.
 */
package com.talsaza.htqh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.talsaza.htqh.util.AppSettings;

import java.io.IOException;
import java.time.Duration;

import localserver.LocalServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.syvarel.hybridx.HybridActivity;
import org.syvarel.hybridx.HybridViewBridge;
import org.syvarel.hybridx.PageHarness;

/**
 * The app's start as a user starts it: the launcher intent opens SplashActivity, which opens the
 * main page. Its servers are the local stand-ins (stubs/server), pointed at by the app's settings.
 * Run alone, this is the app's start command: mvn -B test -Dtest=AppStartTest
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppStartTest.OnThisMachine.class)
public class AppStartTest {
    /**
     * Static because OnThisMachine.onCreate reads it, and shared by every test in the class.
     */
    private static LocalServer server;

    /** The app, with its server settings pointed at the local stand-ins before it starts. */
    public static class OnThisMachine extends MainApplication {
        @Override
        public void onCreate() {
            // Written before super.onCreate so that MainApplication's start already sees these
            // URLs and keys; commit writes them synchronously.
            getSharedPreferences(AppSettings.PREFERENCES, MODE_PRIVATE).edit()
                    .putString("update_server_url", server.baseUrl())
                    .putString("update_app_key", "app-key").putString("update_app_secret", "app-secret")
                    .putString("analytics_server_url", server.baseUrl())
                    .putString("oss_endpoint", server.baseUrl()).commit();
            super.onCreate();
        }
    }

    @BeforeClass
    public static void startStandIns() throws IOException {
        server = LocalServer.start(0);
        // The update server accepts the same key and secret that OnThisMachine stores.
        server.update.configure("app-key", "app-secret");
    }

    @AfterClass
    public static void stopStandIns() {
        server.stop();
    }

    @Test
    public void launcherOpensTheMainPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // Advances the looper clock three seconds; by then the splash has started the next
        // activity and is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(splash.isFinishing());
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(HybridActivity.class.getName(), main.getComponent().getClassName());

        HybridActivity page = Robolectric.buildActivity(HybridActivity.class, main).setup().get();
        // PageHarness.find searches the decor view tree for the WebView.
        WebView webView = PageHarness.find(page.getWindow().getDecorView(), WebView.class);
        String url = shadowOf(webView).getLastLoadedUrl();
        assertEquals("file:///android_asset/www/index.html", url);
        assertFalse(page.getSupportActionBar().isShowing());
        HybridViewBridge bridge = (HybridViewBridge) shadowOf(webView).getJavascriptInterface("HybridX");
        // A synchronous getParams on the "page" target answers a JSON string; null sends no data.
        JSONObject version = new JSONObject(bridge.postSyncMessage("page", "getParams", null));
        assertEquals("android", version.getString("platform"));
        assertEquals("1.0.0", version.getString("currentVersion"));

        // Prints a summary of how the app started.
        System.out.println("HTQH started under Robolectric, its servers at " + server.baseUrl() + ":\n"
                + "  launcher    " + launcher.getComponent().getClassName() + "\n"
                + "  main page   " + url + " in " + page.getClass().getSimpleName() + " (top bar hidden)\n"
                + "  it shows    HTQH / " + version.getString("platform") + " " + version.getString("currentVersion"));
    }
}
