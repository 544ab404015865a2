/*
 * Drives the page target of HybridActivity through the bridge and checks the native effects:
 * activities started, results returned to the page as native-page-result scripts, camera and
 * picker files, refresh and load-more texts, full screen and the back key. Each test opens a fresh
 * page with PageHarness.open, and results from other activities are simulated with receiveResult
 * on the recorded started intents. Media tests first mount storage and grant permissions, and wait
 * with awaitJs for work done off the main thread. The static helpers at the end write a JPEG,
 * grant permissions and play a touch drag.
 */
package org.syvarel.hybridx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.syvarel.hybridx.views.imagecropper.CropImageActivity;
import org.syvarel.hybridx.views.refresh.RefreshLayout;
import org.syvarel.hybridx.views.refresh.footer.LoadMoreFooter;
import org.syvarel.hybridx.views.refresh.header.RefreshHeader;

/** The page target: pages, params, media, refresh, events and the back key. */
@RunWith(RobolectricTestRunner.class)
public class PageTest extends PageHarness {

    @Test
    public void openForResultReachesTheOpenersPageResultEvent() {
        // An intent with a uri opens a page that is not the main page, so closing it later only
        // finishes the activity.
        open("a.html", null, null);
        post("page", "open", "{\"uri\":\"b.html\",\"params\":\"p\",\"options\":\"{}\"}");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(HybridActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("b.html", opened.getStringExtra("uri"));
        assertEquals("p", opened.getStringExtra("params"));

        // The page's requestCode becomes the real startActivityForResult code here, and the opener
        // later reports back that same code.
        post("page", "openForResult", "{\"uri\":\"c.html\",\"requestCode\":5}");
        ShadowActivity.IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(5, forResult.requestCode);

        HybridActivity opener = activity;
        // Opening the child page from the recorded intent replaces the harness fields, which is
        // why the opener was saved first.
        open(forResult.intent);
        // completed=true and result become RESULT_OK and the result intent's extras.
        post("page", "closeWithResult", "{\"completed\":true,\"result\":\"it's done\"}");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        Intent result = shadowOf(activity).getResultIntent();
        // Points the harness back at the opener so that js() reads the opener's WebView.
        activity = opener;
        webView = find(opener.getWindow().getDecorView(), android.webkit.WebView.class);
        shadowOf(opener).receiveResult(forResult.intent, Activity.RESULT_OK, result);
        assertTrue(js().contains("native-page-result"));
        assertTrue(js().contains("e.requestCode=5;e.completed=true;"));
        // The single quote in the result is escaped so it stays inside the script's quoted string.
        assertTrue(js().contains("e.extras='it\\'s done'"));
    }

    @Test
    public void paramsOrientationAndRemotePages() {
        open("a.html", "{\"id\":7}", null);
        assertEquals("{\"id\":7}", query("page", "getParams", null));
        // The test pins "1" as the answer for a page opened without an orientation option.
        assertEquals("1", query("page", "getOrientation", null));
        // params that are no JSON reach the module as none; an unknown target answers nothing
        assertEquals("1", query("page", "getOrientation", "{not json"));
        // This page does not answer the camera target, so the synchronous call returns null.
        assertEquals(null, query("camera", "getParams", null));

        post("page", "openUrl", "{\"url\":\"https://example.com/doc\"}");
        Intent remote = shadowOf(activity).getNextStartedActivity();
        assertEquals(RemoteActivity.class.getName(), remote.getComponent().getClassName());
        // Building an activity from the recorded intent shows that RemoteActivity reads the
        // address from it and loads it.
        RemoteActivity page = Robolectric.buildActivity(RemoteActivity.class, remote).setup().get();
        WebView remoteView = find(page.getWindow().getDecorView(), WebView.class);
        assertEquals("https://example.com/doc", shadowOf(remoteView).getLastLoadedUrl());
        // a link in the remote page: the WebView follows it (and its redirects) itself
        assertFalse(shadowOf(remoteView).getWebViewClient().shouldOverrideUrlLoading(remoteView, "https://example.com/next"));

        // a new window the local page opens on a remote address goes to a remote page too
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        // isUserGesture is true, and the transport in the message carries back the new window's
        // WebView.
        shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true,
                Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        WebView window = transport.getWebView();
        shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, "https://example.com/ad");
        // The local page stays where it was, and the remote address goes to a newly started
        // activity in its uri extra.
        assertEquals("file:///android_asset/www/a.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals("https://example.com/ad", shadowOf(activity).getNextStartedActivity().getStringExtra("uri"));
    }

    @Test
    public void thePageHearsPauseAndResumeAndNothingReachesItOnceClosed() {
        open("a.html", null, null);
        controller.pause();
        assertTrue(js().contains("native-page-inactive"));
        controller.resume();
        assertTrue(js().contains("native-page-active"));
        // After destroy the modules are gone, so both directions fail quietly: post throws nothing
        // and query answers null.
        controller.pause().stop().destroy();
        // messages the page sent as it was closed find no module
        post("topbar", "hide", "{}");
        assertNull(query("page", "getParams", null));
    }

    @Test
    public void theMainPageIsRecreatedForAConfigurationChange() throws Exception {
        // An intent with no uri opens the main page; exitStatusOf catches any System.exit during
        // creation or recreation, and -1 means none was requested.
        assertEquals(-1, exitStatusOf(() -> {
            open(new Intent(RuntimeEnvironment.getApplication(), HybridActivity.class));
            return controller.recreate();
        }));
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void anAppWithoutMetaDataStartsWithoutAMainPage() {
        Application app = RuntimeEnvironment.getApplication();
        // Clearing metaData and the cached main page before init makes init read an app with no
        // main page configured.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
        HybridX.getInstance().clearMainPage();
        HybridX.getInstance().init(app);
        assertNull(HybridX.getInstance().getMainPage());
    }

    @Test
    public void aPageThatIsNotLocalGetsAnErrorPage() {
        open("https://example.com/", null, null);
        // The remote address is not loaded; an error document is loaded as data instead, and its
        // text is checked.
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("禁止访问远程页面"));
    }

    @Test
    public void captureHandsThePhotoToThePage() throws Exception {
        grantMediaPermissions();
        open("a.html", null, null);
        // The page's requestCode stays with the module, while the camera request uses a code the
        // test pins per case, 2001 for a jpeg capture without edit.
        post("page", "capture", "{\"mime\":\"image/jpeg\",\"requestCode\":11}");
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(2001, camera.requestCode);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The shadow camera writes nothing, so a real image is written into the URI the camera was
        // told to fill.
        writeJpeg(output);

        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // The result script appears only after other-thread work posts back, so the test polls for
        // it.
        awaitJs("native-page-result");
        assertTrue(js().contains("e.requestCode=11;e.completed=true;"));
        // The photo reaches the page inline as a base64 data URL.
        assertTrue(js().contains("jpeg;base64,"));
    }

    @Test
    public void captureWithEditGoesThroughTheCrop() throws Exception {
        grantMediaPermissions();
        open("a.html", null, null);
        post("page", "capture", "{\"mime\":\"image/jpeg\",\"edit\":true,\"requestCode\":14}");
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2002, camera.requestCode);
        writeJpeg(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);

        // With edit, a successful capture starts the cropper instead of answering the page.
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2005, crop.requestCode);
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        // Confirming the crop sets the cropper's result, which is then fed back to the page
        // activity.
        cropper.findViewById(R.id.crop_confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
        awaitJs("native-page-result");
        assertTrue(js().contains("e.requestCode=14;e.completed=true;"));
        assertTrue(js().contains("jpeg;base64,"));
    }

    @Test
    public void aCancelledCaptureDropsItsFileAndFails() {
        grantMediaPermissions();
        open("a.html", null, null);
        post("page", "capture", "{\"mime\":\"video/mp4\",\"requestCode\":12}");
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2003, camera.requestCode);
        File dir = new File(activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "Camera");
        // The output file is created before the camera starts, so the folder already holds one
        // entry.
        assertEquals(1, dir.list().length);

        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        // Cancelling deletes that file and answers the page with completed=false.
        assertEquals(0, dir.list().length);
        assertTrue(js().contains("e.requestCode=12;e.completed=false;"));
    }

    @Test
    public void pickedVideosReachThePageAsFiles() throws Exception {
        // Picking here needs only mounted storage; unlike capture, this test grants no
        // permissions.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open("a.html", null, null);
        post("page", "pick", "{\"mime\":\"video/*\",\"multi\":true,\"requestCode\":13}");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2008, picker.requestCode);

        File video = new File(activity.getCacheDir(), "clip.mp4");
        java.nio.file.Files.write(video.toPath(), new byte[]{1, 2, 3});
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(Uri.fromFile(video));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("selected-media-uris", uris));
        awaitJs("native-page-result");
        assertTrue(js().contains("e.requestCode=13;e.completed=true;"));
        // Picked files are described to the page by name and size, 3 here, rather than by their
        // bytes.
        assertTrue(js().contains("clip.mp4") && js().contains("\"size\":3"));
    }

    @Test
    public void refreshAndLoadMoreFromThePageAndFromAPull() {
        // Both flags in options put the refresh header and the load-more footer into the layout.
        open("a.html", null, "{\"pageRefreshEnabled\":true,\"pageLoadMoreEnabled\":true}");
        RefreshLayout layout = find(activity.getWindow().getDecorView(), RefreshLayout.class);
        TextView header = find(layout, RefreshHeader.class);
        TextView footer = find(layout, LoadMoreFooter.class);

        // startRefresh from the page both shows the header as refreshing and tells the page
        // through native-page-refresh.
        post("page", "startRefresh", null);
        assertTrue(js().contains("native-page-refresh"));
        assertEquals("正在刷新...", header.getText().toString());
        post("page", "stopRefresh", null);
        assertEquals("刷新完成", header.getText().toString());

        post("page", "startLoadMore", null);
        assertTrue(js().contains("native-page-loadmore"));
        assertEquals("正在加载...", footer.getText().toString());
        // No stopLoadMore is sent; after three seconds of main-looper time the footer is back at
        // its idle text.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertEquals("上拉加载更多", footer.getText().toString());

        // A user's pull down at the top of the page.
        swipe(layout, 100, 400);
        assertEquals("正在刷新...", header.getText().toString());
    }

    @Test
    public void fullScreenAndBackKey() {
        open("a.html", null, null);
        post("page", "setFullScreen", "{\"fullScreen\":true}");
        assertFalse(activity.getSupportActionBar().isShowing());
        // Full screen both hides the action bar and sets the fullscreen system UI flag.
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility()
                & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);

        // The back key goes to the page first, and the activity stays open until the page answers.
        activity.onBackPressed();
        assertTrue(js().contains("native-device-backpress"));
        assertFalse(activity.isFinishing());
        // No listener of the page took the back press.
        bridge.__back_pressed();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fireEventReachesTheHost() {
        open("a.html", null, null);
        ShadowLog.clear();
        post("page", "fireEvent", "{\"name\":\"saved\",\"data\":\"42\"}");
        // ShadowLog was cleared before the post, so only the lines this post logged under the
        // activity's tag are searched.
        assertTrue(ShadowLog.getLogsForTag("HybridActivity").stream()
                .anyMatch(l -> l.msg.equals("onPageEvent() name=saved data=42")));
    }

    /**
     * Prepares the device for media tests: external storage is mounted and camera and storage
     * permissions are granted to the application.
     */
    static void grantMediaPermissions() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static void writeJpeg(Uri uri) throws Exception {
        // A 40x30 bitmap compressed at quality 90 gives a small valid JPEG, written through the
        // content resolver so that a FileProvider URI works too.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(uri)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    static void swipe(View view, float fromY, float toY) {
        // All events share one down time, and later events are stamped 10 ms and 20 ms after it.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, fromY, 0));
        // From 100 to 400 this sends moves at 120, 140, …, 400, fifteen events, before the up at
        // 400.
        for (float y = fromY + 20; y <= toY; y += 20) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 50, toY, 0));
        // Runs the callbacks the release posted, so the header text reflects it before the caller
        // checks.
        idle();
    }
}
