package org.syvarel.hybridx.handlers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;

import localserver.LocalServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.syvarel.hybridx.update.UpdateActivityTest;
import org.syvarel.hybridx.update.UpdateManager;

@RunWith(RobolectricTestRunner.class)
public class UpdateModuleTest {

    @Test
    public void checkAnswersThePageCallback() throws Exception {
        LocalServer server = LocalServer.start(0);
        try {
            Application app = RuntimeEnvironment.getApplication();
            server.update.configure("k", "s");
            File zip = new File(app.getCacheDir(), "h5.zip");
            Files.write(zip.toPath(), new byte[]{1});
            server.update.publish(false, 1, 3, "pages", zip);
            UpdateManager.getInstance().init2(app, server.baseUrl() + "/api", "k", "s", false);
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            WebView webView = new WebView(activity);
            activity.setContentView(webView);

            // as HybridViewBridge.postAsyncMessage("update", "check", ...) calls it
            new UpdateModule(activity, webView, null).handleAction("check", new JSONObject("{\"callback\":\"onCheck\"}"));

            UpdateActivityTest.await(() -> shadowOf(webView).getLastEvaluatedJavascript() != null);
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            assertTrue(js, js.contains("onCheck(true,{\"id\""));
            assertTrue(js, js.matches(".*\"subCode\":3.*\\},\\{.*\"subCode\":1.*"));
        } finally {
            server.stop();
        }
    }
}
