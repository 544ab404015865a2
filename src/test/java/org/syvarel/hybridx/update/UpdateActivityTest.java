/*
 * Runs the whole update flow of UpdateManager against a local server that publishes signed
 * packages. Each test publishes a package, then calls update(). update() runs the automatic check
 * and lets the lifecycle listener open UpdateActivity from a resumed page. It then accepts the
 * offer and waits for the activity to finish. The download runs through a DownloadService bound
 * for real. setUp registers the listener that fills results, which update() polls. The outcome is
 * read from the files folder, the shared preferences and the toasts. One test drives DownloadTask
 * directly against a socket that stalls.
 */
package org.syvarel.hybridx.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import localserver.LocalServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.syvarel.hybridx.ActivityLifecycleListener;
import org.syvarel.hybridx.HybridActivity;
import org.syvarel.hybridx.HybridX;
import org.syvarel.hybridx.PageHarness;
import org.syvarel.hybridx.R;
import org.syvarel.hybridx.update.download.DownloadListener;
import org.syvarel.hybridx.update.download.DownloadService;
import org.syvarel.hybridx.update.download.DownloadTask;
import org.syvarel.hybridx.update.model.VersionInfo;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {
    private static final String KEY = "test-key";
    private static final String SECRET = "test-secret";
    private LocalServer server;
    private Application app;
    /**
     * Each entry is the pair {new version map, installed version map} of one successful check;
     * update() waits until there is at least one.
     */
    private final List<Map<String, Object>[]> results = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps the roots it read, which were another test's storage folders
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        server = LocalServer.start(0);
        server.update.configure(KEY, SECRET);
        app = RuntimeEnvironment.getApplication();
        // Binding to DownloadService hands over the binder of a real service, so the activity's
        // bindService connects and the download actually runs.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
                Robolectric.setupService(DownloadService.class).onBind(null));
        // the app's own start checks its shipped (unreachable) server too: only successes count here
        HybridX.getInstance().registerUpdateListener((success, newInfo, oldInfo) -> {
            if (success) {
                results.add(new Map[]{newInfo, oldInfo});
            }
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls up to 1000 times with a 10 ms sleep, about 10 s. The main looper is idled each round
     * so callbacks posted from background work run. The last idle and assert fail the test if the
     * condition never held.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /**
     * Always writes the same cache file h5.zip, so a second call replaces the contents of a
     * package already published.
     */
    private File zip(String html) throws Exception {
        File file = new File(app.getCacheDir(), "h5.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry("pages/index.html"));
            out.write(html.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /** Auto-checks as HybridX.configure does, resumes a page, and says yes to the offer. */
    private UpdateActivity update() throws Exception {
        // The last argument turns on the automatic check, which reports to the listener registered
        // in setUp.
        UpdateManager.getInstance().init(app, server.baseUrl() + "/api", KEY, SECRET, true);
        await(() -> !results.isEmpty());
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        // Resuming any activity through the lifecycle listener makes it start UpdateActivity with
        // the pending offer, which is the next started activity read below.
        new ActivityLifecycleListener().onActivityResumed(page);
        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class,
                shadowOf(page).getNextStartedActivity()).setup().get();
        activity.findViewById(R.id.update_now).performClick();
        // Finishing marks the end of the flow, so the download, check and unpack results are in
        // place when this returns.
        await(activity::isFinishing);
        return activity;
    }

    private SharedPreferences shared() {
        return app.getSharedPreferences("hbridx_update_share_data", Context.MODE_PRIVATE);
    }

    @Test
    public void subVersionIsDownloadedVerifiedAndUnpacked() throws Exception {
        // The first argument false publishes a sub version: main 1, sub 2, whose pages are
        // unpacked rather than installed.
        server.update.publish(false, 1, 2, "new pages", zip("<p>v2</p>"));
        // Counts broadcasts of the update action; a successful unpack must send exactly one.
        AtomicInteger reloads = new AtomicInteger();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reloads.incrementAndGet();
            }
        }, new IntentFilter("org.syvarel.hybridx.action.update"));

        UpdateActivity activity = update();

        // the registered listener got the maps of the new sub version and the installed version
        Map<String, Object> newV = results.get(0)[0];
        Map<String, Object> oldV = results.get(0)[1];
        assertEquals("new pages", newV.get("desc"));
        assertEquals(2, newV.get("subCode"));
        assertEquals(1, oldV.get("subCode"));
        // The title is built from the new main and sub codes, 1 and 2, as "1.2".
        assertEquals(app.getString(R.string.update_title, "1.2"),
                ((TextView) activity.findViewById(R.id.update_title)).getText().toString());

        File hybridx = new File(app.getFilesDir(), "hybridx");
        assertEquals("<p>v2</p>", new String(Files.readAllBytes(new File(hybridx, "www/pages/index.html").toPath()),
                StandardCharsets.UTF_8));
        assertFalse(new File(hybridx, "h5.zip").exists());
        assertTrue(shared().getBoolean("hbridx_update_share_data_status", false));
        // The version codes are kept as strings, not ints.
        assertEquals("1", shared().getString("hbridx_update_share_data_maincode", null));
        assertEquals("2", shared().getString("hbridx_update_share_data_subcode", null));
        assertEquals(1, reloads.get());

        // the next page load reads the new pages
        HybridActivity page = Robolectric.buildActivity(HybridActivity.class, new Intent(app, HybridActivity.class)
                .putExtra("uri", "pages/index.html")).setup().get();
        WebView webView = PageHarness.find(page.getWindow().getDecorView(), WebView.class);
        // HybridActivity now loads the page from files/hybridx/www instead of the shipped pages.
        assertEquals("file:///" + new File(hybridx, "www/pages/index.html").getAbsolutePath(),
                shadowOf(webView).getLastLoadedUrl());

        // the next check compares with the sub version now installed
        List<Object[]> check = new CopyOnWriteArrayList<>();
        // With sub version 2 installed, the same server offers nothing new, so hasUpdate is false.
        UpdateManager.getInstance().checkUpdate((hasUpdate, remote, local) -> check.add(new Object[]{hasUpdate, local}));
        await(() -> !check.isEmpty());
        assertEquals(false, check.get(0)[0]);
        assertEquals(2, ((VersionInfo) check.get(0)[1]).getSubCode());
    }

    @Test
    public void packageAlteredAfterSigningIsRefused() throws Exception {
        File zip = zip("<p>v2</p>");
        server.update.publish(false, 1, 2, "new pages", zip);
        // The package is rewritten after publishing, so the bytes served no longer match the
        // signature made at publish time.
        zip("<p>evil</p>");

        update();

        // A refused package shows the failure toast and leaves no www folder, no zip and a false
        // status.
        assertEquals(app.getString(R.string.update_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(app.getFilesDir(), "hybridx/www").exists());
        assertFalse(new File(app.getFilesDir(), "hybridx/h5.zip").exists());
        assertFalse(shared().getBoolean("hbridx_update_share_data_status", false));
        // The sub code preference is left as an empty string, not removed.
        assertEquals("", shared().getString("hbridx_update_share_data_subcode", null));

        // the user tries again once a sound package is out
        results.clear();
        server.update.publish(false, 1, 2, "new pages", zip("<p>v2</p>"));
        update();
        assertEquals("<p>v2</p>", new String(Files.readAllBytes(new File(app.getFilesDir(), "hybridx/www/pages/index.html")
                .toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aDownloadTheServerStallsFails() throws Exception {
        // A one-connection socket on loopback that accepts the download request and answers it by
        // hand.
        try (ServerSocket stalling = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            List<Socket> open = new CopyOnWriteArrayList<>();
            new Thread(() -> {
                try {
                    Socket socket = stalling.accept();
                    open.add(socket);
                    // a third of the package, then nothing more
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 3000\r\n\r\n".getBytes(StandardCharsets.UTF_8));
                    socket.getOutputStream().write(new byte[1000]);
                    socket.getOutputStream().flush();
                } catch (IOException e) {
                    // the test has ended
                }
            }).start();
            AtomicInteger failures = new AtomicInteger();
            // The task gets the secret, the value 1 and the target folder, and only onFailure is
            // counted.
            new DownloadTask(SECRET, 1, new File(app.getFilesDir(), "hybridx").getPath(), new DownloadListener() {
                @Override
                public void onProgress(int progress) {
                }

                @Override
                public void onSuccess(int downType, String savePath, String fileName) {
                }

                @Override
                public void onFailure() {
                    failures.incrementAndGet();
                }
            }).execute("http://127.0.0.1:" + stalling.getLocalPort() + "/v1/packages/1");
            // Waits up to 1500 rounds of 10 ms, about 15 s, for the failure, idling the main
            // looper so the listener call can run.
            for (int i = 0; i < 1500 && failures.get() == 0; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            // Closing the accepted socket releases the connection the task was left waiting on.
            for (Socket socket : open) {
                socket.close();
            }
            // Exactly one failure: the stalled download must be reported once, not again on close.
            assertEquals(1, failures.get());
        }
    }

    @Test
    public void mainVersionGoesToTheInstaller() throws Exception {
        File apk = new File(app.getCacheDir(), "app-2.apk");
        Files.write(apk.toPath(), new byte[]{1, 2, 3});
        // The first argument true publishes a main version, main 2, sub 1, delivered as an APK.
        server.update.publish(true, 2, 1, "new app", apk);

        UpdateActivity activity = update();

        // A main version ends with a view intent for the package installer instead of an unpack.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is saved under the cache folder, and no pages are written to the files folder.
        assertTrue(new File(app.getCacheDir(), "hybridx/app-2.apk").exists());
        assertFalse(new File(app.getFilesDir(), "hybridx/www").exists());
    }
}
