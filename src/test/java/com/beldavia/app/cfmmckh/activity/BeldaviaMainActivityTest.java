/*
 * Drives BeldaviaMainActivity under Robolectric against a LocalServer started for each test. It
 * reaches the activity's private WebView by reflection and gets the JSHandle bound to it as
 * "jsHandle" through the WebView shadow. Each test calls handle methods as the page would, then
 * idles the main looper and reads the last loaded URL, because replies come back as javascript:
 * URLs loaded into that WebView. open() grants every permission in PermissionsChecker.PERMISSIONS
 * before setup so the page loads at once; the first test does not, so it can walk through the
 * request and the settings fallback. The fields webView, layout and activityHandle are read or
 * replaced by name, so renaming them breaks these tests.
 */
package com.beldavia.app.cfmmckh.activity;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.beldavia.app.cfmmckh.handle.ActivityHandle;
import com.beldavia.app.cfmmckh.handle.JSHandle;
import com.beldavia.common.handle.MyHandle;
import com.beldavia.common.permission.PermissionsChecker;
import com.beldavia.common.view.LLoading;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class BeldaviaMainActivityTest {
    // EC certificates made with openssl: valid 2000-2099, and expired in 2001
    private static final String CERT = "MIIBADCBqAIBATAKBggqhkjOPQQDAjAMMQowCAYDVQQDDAF0MCAXDTAwMDEwMTAwMDAwMFoYDzIwOTkxMjMxMDAwMDAwWjAMMQowCAYDVQQDDAF0MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEkF6tuh5DjqdmeM2E9X/wgIKVdagDWY47CA/cYuG4zz3JcR/Ntdd8Hjqid1QbhU1muA+L3tE9s+z6g2mlZZpEbzAKBggqhkjOPQQDAgNHADBEAiBFXKbHwtdLsTl7QCNmNZ1fmkvwiKvLUpsxy+EWcaBH/wIgWOYKh14ib7yh597YXsPptfXvVj+1GnwvzaaTfRv9x9g=";
    /**
     * Stored under sn B2, so the status 3 check expects 0 for it, while A1, stored with CERT,
     * expects 1.
     */
    private static final String OLD_CERT = "MIIBADCBpgIBAjAKBggqhkjOPQQDAjAMMQowCAYDVQQDDAF0MB4XDTAwMDEwMTAwMDAwMFoXDTAxMDEwMTAwMDAwMFowDDEKMAgGA1UEAwwBdDBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABBZ4Q6IzRZCKeeM3+SaWJMEoHU38xjNQ8/M2f9ga07EDCX33ULyx3Yvkn9F2JL5vdVgMmClmaRvP+ag2i94xQccwCgYIKoZIzj0EAwIDSQAwRgIhANVQ/qnb9XM68IgPAxrtdSgVxd3NO+APIJby/K4FG1BMAiEA6NFj4IldfPz9Lw4b0JaaYLTEstcDLUls9JjnN+YCDc8=";
    /**
     * Created in setUp and stopped in tearDown, so each test gets its own server and base URL.
     */
    private LocalServer server;
    private String pageUrl;
    /**
     * Set by open() or bind(); the WebView and handle stay null until the activity has created its
     * WebView.
     */
    private BeldaviaMainActivity activity;
    private WebView webView;
    private JSHandle js;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, so tests that run close together don't clash
        // over one port.
        server = LocalServer.start(0);
        pageUrl = server.baseUrl() + "/beldavia/index.html";
        // FileProvider keeps the roots it read, which were another test's storage folders
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds the activity without starting it. The intent carries beldaviaUrl, brokerId and
     * channel, and the first test shows the loaded URL is beldaviaUrl with brokerId and channel
     * appended as query parameters.
     */
    private ActivityController<BeldaviaMainActivity> controller() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BeldaviaMainActivity.class)
                .putExtra("beldaviaUrl", pageUrl).putExtra("brokerId", "0001").putExtra("channel", "app");
        return Robolectric.buildActivity(BeldaviaMainActivity.class, intent);
    }

    private void open() {
        // Granting before setup keeps the activity from stopping at the permission request, so it
        // creates its WebView straight away.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionsChecker.PERMISSIONS);
        activity = controller().setup().get();
        bind();
    }

    /**
     * Must run after the WebView exists. The first test calls it again after the settings result,
     * because only then has the WebView been created.
     */
    private void bind() {
        webView = ReflectionHelpers.getField(activity, "webView");
        js = (JSHandle) shadowOf(webView).getJavascriptInterface("jsHandle");
        idle();
    }

    /**
     * Runs every task queued on the main looper; results that arrive through posted work are read
     * only after this.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The latest reply is the last URL loaded after idling. If nothing new was loaded, the
     * previous URL comes back, which saveFileWritesInsideItsFolderOnly uses to show that no reply
     * came.
     */
    private String reply() {
        idle();
        return shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * Arguments alternate key and value, and every value goes in as a string, e.g.
     * json("status","1") gives {"status":"1"}. An odd count throws ArrayIndexOutOfBoundsException
     * on the last key.
     */
    private static String json(String... pairs) throws Exception {
        JSONObject object = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            object.put(pairs[i], pairs[i + 1]);
        }
        return object.toString();
    }

    @Test
    public void startAsksPermissionsThenLoadsPageShowsItWhenLoadedAndSyncsCookie() throws Exception {
        // No permissions are granted here, so setup stops at the request with code 600 and no
        // WebView exists yet.
        activity = controller().setup().get();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(600, request.requestCode);
        assertNull(ReflectionHelpers.getField(activity, "webView"));
        // back before any page: the exit dialog
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("是否要退出开户流程？", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        // denied for good: the app's settings page (601); back from there with all granted
        activity.onRequestPermissionsResult(600, request.requestedPermissions, new int[]{-1, -1});
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(601, settings.requestCode);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionsChecker.PERMISSIONS);
        shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
        // The WebView is only created now, so look it up again.
        bind();

        String url = pageUrl + "?brokerId=0001&channel=app";
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        ViewGroup layout = ReflectionHelpers.getField(activity, "layout");
        // Until the page finishes, the first child of the layout is the LLoading view; after
        // onPageFinished and an idle it is the WebView.
        assertTrue(layout.getChildAt(0) instanceof LLoading);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        idle();
        assertSame(webView, layout.getChildAt(0));

        String cookie;
        // The cookie is polled for up to five seconds, idling the looper each round, because it
        // may arrive only after the page event.
        long end = System.currentTimeMillis() + 5000;
        while ((cookie = CookieManager.getInstance().getCookie(url)) == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(cookie, cookie.startsWith("BELDAVIA_SESSION="));
    }

    @Test
    public void pageCallsReplyAsJavascriptUrls() {
        open();
        js.getDeviceInfo("dev");
        // Reply values are single-quoted and comma-separated, after the callback name the page
        // passed in.
        assertEquals("javascript:dev('" + Build.MODEL + "','" + Build.VERSION.RELEASE + "')", reply());
        js.notifyAppVersion("ver");
        assertEquals("javascript:ver(5,20191001)", reply());
        js.checkNetwork("net");
        assertEquals("javascript:net('1')", reply());
        // Before any saveSecret for this number the first value is -1; after saveSecret it is 1,
        // while the second value stays '1' both times.
        js.readSecret("13800000000", "sec");
        assertEquals("javascript:sec('-1','1')", reply());
        js.saveSecret("13800000000", "x");
        js.readSecret("13800000000", "sec");
        assertEquals("javascript:sec('1','1')", reply());
    }

    @Test
    public void pageRequestsReachTheirEffects() {
        open();
        ShadowActivity shadow = shadowOf(activity);
        js.openUrl("u", "https://example.com/agreement");
        assertEquals(Uri.parse("https://example.com/agreement"), shadow.getNextStartedActivity().getData());
        // Storage is marked mounted before the chooser opens. The chooser's data is a FileProvider
        // content URI for the Beldavia folder on external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        js.openFileChooser();
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        assertEquals("content://com.talsaza.htqh.fileprovider/external/Beldavia", chooser.getData().toString());

        // The scanner starts with request code 9992, and the SCAN_RESULT extra comes back to the
        // callback named in openQrScanner.
        js.openQrScanner("qr");
        ShadowActivity.IntentForResult scan = shadow.getNextStartedActivityForResult();
        assertEquals(9992, scan.requestCode);
        shadow.receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "KH2019"));
        assertEquals("javascript:qr('KH2019')", reply());
        js.openQrScanner("qr");
        scan = shadow.getNextStartedActivityForResult();
        // A single quote in the result is escaped with a backslash so the javascript: string
        // literal stays closed; in the Java source, \\' is one backslash followed by the quote.
        shadow.receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "Tom's shop"));
        assertEquals("javascript:qr('Tom\\'s shop')", reply());

        String url = pageUrl + "?brokerId=0001&channel=app";
        // The cookie set beforehand shows that reloadCache clears cookies as well as the WebView
        // cache, then loads the page URL again.
        CookieManager.getInstance().setCookie(url, "a=1");
        js.reloadCache();
        assertEquals(url, reply());
        assertTrue(shadowOf(webView).wasClearCacheCalled());
        assertNull(CookieManager.getInstance().getCookie(url));
        // getDeviceInfo loads a javascript: reply first, so the page URL seen after
        // reconnectNetwork comes from a fresh reload and is not left over from reloadCache.
        js.getDeviceInfo("dev");
        js.reconnectNetwork();
        assertEquals(url, reply());

        // a wifi-only tablet, its wifi off: no mobile network at all
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        // With no mobile network info, reconnectNetwork shows a toast instead of reloading, and
        // checkNetwork then answers 0 where it answered 1 before.
        js.reconnectNetwork();
        idle();
        assertEquals("网络未连接！", ShadowToast.getTextOfLatestToast());
        js.checkNetwork("net");
        assertEquals("javascript:net('0')", reply());
    }

    @Test
    public void saveFileWritesInsideItsFolderOnly() throws Exception {
        open();
        // Base64.DEFAULT wraps its output and ends it with a newline. The file must still hold the
        // decoded UTF-8 text.
        String data = Base64.encodeToString("合同".getBytes(UTF_8), Base64.DEFAULT);
        // The URL before the refused call; the asserts check that a name with ../ loads no reply
        // at all.
        String before = reply();
        js.saveFile(data, "../escape.txt", "saved");
        assertEquals(before, reply());
        js.saveFile(data, "a.txt", "saved");
        File file = new File(Environment.getExternalStorageDirectory(), "Beldavia/a.txt");
        // The reply carries the absolute path first, then a display path ending in the same
        // Beldavia/a.txt.
        assertEquals("javascript:saved('" + file.getPath() + "','文件管理/手机存储(SD卡)/Beldavia/a.txt')", reply());
        assertEquals("合同", new String(Files.readAllBytes(file.toPath()), UTF_8));
        // escape.txt would sit in the storage root if the ../ had been followed.
        assertFalse(new File(file.getParentFile().getParentFile(), "escape.txt").exists());
    }

    @Test
    public void handleCertSetsStoresChecksAndSigns() throws Exception {
        open();
        // Status 1 with a password answers '1' and the public key in base64; the regex keeps only
        // the key, for verifying the signature later.
        js.handleCert(json("status", "1", "callback", "c", "password", "123456"));
        String publicKey = reply().replaceFirst("^javascript:c\\('1','(.+)'\\)$", "$1");
        // Status 2 stores a certificate under its sn. This JSON is written by hand so that status
        // is the number 2, where json() would give the string "2".
        js.handleCert("{\"status\":2,\"callback\":\"c\",\"sn\":\"A1\",\"cert\":\"" + CERT + "\"}");
        assertEquals("javascript:c('2','')", reply());
        js.handleCert(json("status", "2", "callback", "c", "sn", "B2", "cert", OLD_CERT));
        // Status 3 checks an sn: 1 for A1, whose certificate is current, and 0 for B2, whose
        // certificate has expired, and for C3, which was never stored.
        for (String sn : new String[]{"A1", "B2", "C3"}) {
            js.handleCert(json("status", "3", "callback", "c", "sn", sn));
            assertEquals(sn, "javascript:c('3','" + ("A1".equals(sn) ? 1 : 0) + "')", reply());
        }

        // Status 4 signs the text using the key made in status 1. The result must verify as
        // SHA256withECDSA over the UTF-8 bytes of "agree" with that public key.
        js.handleCert(json("status", "4", "callback", "c", "sn", "A1", "password", "123456", "text", "agree"));
        String signed = reply().replaceFirst("^javascript:c\\('4','(.+)'\\)$", "$1");
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
        verifier.update("agree".getBytes(UTF_8));
        assertTrue(verifier.verify(Base64.decode(signed, Base64.DEFAULT)));
        // A password that differs from the one given in status 1 gives -1 instead of a signature.
        js.handleCert(json("status", "4", "callback", "c", "sn", "A1", "password", "654321", "text", "agree"));
        assertEquals("javascript:c('4','-1')", reply());
    }

    @Test
    public void photoPickerRepliesWithTheImageAndRefusesNonJpegWhereJpegIsRequired() throws Exception {
        open();
        List<String> posted = new ArrayList<>();
        // MyHandle's WebView is swapped for one that records postUrl calls. Picker replies are
        // counted there, not in the activity WebView's loaded URLs.
        MyHandle.getMyHandle().setWebView(new WebView(activity) {
            @Override
            public void postUrl(String url, byte[] postData) {
                posted.add(url);
            }
        });
        ShadowActivity shadow = shadowOf(activity);
        js.openPhotoPicker("66", 100, 80, "photo");
        idle();
        // In the choice dialog, item 0 opens the camera with request 9990 and item 1 the gallery
        // with 9991.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
        assertEquals(9990, camera.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content://com.talsaza.htqh.fileprovider/pictures/beldavia_photo.jpg", output.toString());
        // A real 400x300 JPEG is written to the app's external Pictures folder, under the name in
        // the camera's output URI, before the result arrives.
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg",
                new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "beldavia_photo.jpg"));
        shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals(1, posted.size());
        // The pattern allows base64 characters and newlines, since wrapped base64 may contain line
        // breaks.
        assertTrue(posted.get(0), posted.get(0).matches("javascript:photo\\('66','[A-Za-z0-9+/=\\n]+'\\)"));

        // The first argument is "6A" here instead of "66". With it, the PNG is refused with a
        // toast and nothing more is posted.
        js.openPhotoPicker("6A", 100, 80, "photo");
        idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult gallery = shadow.getNextStartedActivityForResult();
        assertEquals(9991, gallery.requestCode);
        File png = new File(activity.getCacheDir(), "id.png");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        shadow.receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        idle();
        assertEquals("请选择jpg格式图片", ShadowToast.getTextOfLatestToast());
        assertEquals(1, posted.size());

        // a picked file that is no image: the page gets no picture
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        js.openPhotoPicker("66", 100, 80, "photo");
        idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        gallery = shadow.getNextStartedActivityForResult();
        File text = new File(activity.getCacheDir(), "note.txt");
        Files.write(text.toPath(), "not an image".getBytes(UTF_8));
        shadow.receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
        idle();
        // The second post goes to the same callback with an empty image string.
        assertEquals("javascript:photo('66','')", posted.get(1));
    }

    @Test
    public void startVideoReportsToTheNamedCallback() throws Exception {
        open();
        js.startVideo(json("status", "1", "callback", "v"));
        // Status 1 without queue details answers -1 with an error message.
        assertEquals("javascript:v('-1','队列号为空')", reply());
        js.startVideo(json("status", "0", "callback", "v", "serverIp", "10.0.0.8", "serverPort", "8906",
                "agentName", "a", "appId", "x", "timeStamp", "1", "signStr", "s"));
        // Status 0 answers 0 with serverIp and serverPort joined by a colon.
        assertEquals("javascript:v('0','10.0.0.8:8906')", reply());
    }

    @Test
    public void exitDialogCancelStaysOkLeaves() {
        open();
        List<Integer> statuses = new ArrayList<>();
        // activityHandle is replaced with a lambda that collects every status passed to it, so the
        // assert can see the -9 reported on leaving.
        ReflectionHelpers.setField(activity, "activityHandle", (ActivityHandle) statuses::add);
        js.exitPage();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("是否要退出开户流程？", shadowOf(dialog).getMessage());
        // Cancel leaves the activity running.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());

        // The back key brings up the same dialog; its positive button finishes the activity and
        // reports -9 exactly once.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(List.of(-9), statuses);
    }
}
