/*
 * Checks that an update query posted from a page is answered through the page's callback. The test
 * starts a local server on a free port and publishes main version 1, sub version 3 there. It
 * points HybridX at that server, opens a page, posts the update check and waits for the JavaScript
 * call.
 */
package org.syvarel.hybridx;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.file.Files;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The update target: a page asks whether a new version waits. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest extends PageHarness {

    @Test
    public void checkAnswersThePageCallback() throws Exception {
        LocalServer server = LocalServer.start(0);
        try {
            Application app = RuntimeEnvironment.getApplication();
            server.update.configure("k", "s");
            File zip = new File(app.getCacheDir(), "h5.zip");
            // The package holds one byte; a check only compares versions and never unpacks it.
            Files.write(zip.toPath(), new byte[]{1});
            server.update.publish(false, 1, 3, "pages", zip);
            HybridX.getInstance().configure(server.baseUrl(), "k", "s", false);

            open("a.html", null, null);
            post("update", "check", "{\"callback\":\"onCheck\"}");
            awaitJs("onCheck(");
            assertTrue(js(), js().contains("onCheck(true,{\"id\""));
            // The callback lists the published entry with subCode 3 first and an object with
            // subCode 1 after it.
            assertTrue(js(), js().matches(".*\"subCode\":3.*\\},\\{.*\"subCode\":1.*"));
        } finally {
            server.stop();
        }
    }
}
