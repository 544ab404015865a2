/*
 * Hosts a web-based account-opening flow in a WebView and lets the page call native code through a
 * JavaScript bridge. loadPage builds the WebView, attaches JsBridgeImpl and loads a URL taken from
 * the launching intent, or from a resource default, with brokerId and an optional channel
 * appended. Bridge methods do native work such as certificates, photos, QR scans, video queueing,
 * network checks and file saving. They reply by building script text such as callback('a','b') and
 * passing it to handle. On API 23 and above, onCreate waits for permissions; the permission and
 * settings callbacks call loadPage later. openPhotoPicker and openQrScanner store a callback name
 * and picker settings in fields that onActivityResult reads back, so only the latest pending
 * request is tracked.
 */
package com.beldavia.app.cfmmckh.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.beldavia.app.cfmmckh.R;
import com.beldavia.app.cfmmckh.common.MyCallback;
import com.beldavia.app.cfmmckh.handle.ActivityHandle;
import com.beldavia.app.cfmmckh.handle.JSHandle;
import com.beldavia.app.cfmmckh.webview.WebViewFactory;
import com.beldavia.common.handle.CertHandle;
import com.beldavia.common.handle.MyHandle;
import com.beldavia.common.handle.RunnableHandle;
import com.beldavia.common.layout.MyRelativeLayout;
import com.beldavia.common.permission.PermissionsChecker;
import com.beldavia.common.utils.CacheUtil;
import com.beldavia.common.utils.FileUtils;
import com.beldavia.common.utils.SecuritySharedPreference;
import com.beldavia.common.utils.StringUitl;
import com.beldavia.common.utils.WriteLogFile;
import com.beldavia.common.view.NormalDialog;
import com.beldavia.picture.manager.PhotoManager;
import com.beldavia.video.common.VideoManager;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * 开户流程主界面
 */
public class BeldaviaMainActivity extends AppCompatActivity {
    /**
     * Created only in onCreate on API 23 and above; the permission-result paths use it after that.
     */
    private PermissionsChecker permissionsChecker;

    /**
     * Bridge methods that touch the WebView, UI or cookies post their bodies here instead of
     * running them directly on the calling thread.
     */
    private RunnableHandle runnableHandler = new RunnableHandle();
    /**
     * Holds the full page URL, query string included, once loadPage has run; syncCookies,
     * clearCacheReload and reconnectNetwork reuse it.
     */
    private String url;
    private MyHandle handle;
    private RelativeLayout layout;
    private PhotoManager photoManager;
    private WebView webView;
    private VideoManager videoManager;
    private MyCallback callback;
    private CertHandle certHandle;
    private ActivityHandle activityHandle;


    /**
     * Set by openPhotoPicker and echoed back to the page, together with the image result, in
     * onActivityResult; "66" is only the value before the first picker request.
     */
    private String photoCallbackType = "66";
    /**
     * Target size handed to getImageResultByData; openPhotoPicker replaces it with the page's
     * requested width and height.
     */
    private int imageWidth = 298;
    private int imageHeight = 168;
    /**
     * Counts returns from the settings screen (request 601); the second return ends the activity.
     */
    private int permissionRequestCount;
    /**
     * Shared by the photo picker and the QR scanner, so whichever of the two was opened last
     * receives the next result.
     */
    private String jsCallbackName = "";

    @SuppressLint("JavascriptInterface")
    private void loadPage() {
        webView = WebViewFactory.createWebView(getApplicationContext());
        JSHandle jsHandle = new JSHandle(new JsBridgeImpl());
        webView.addJavascriptInterface(jsHandle, "jsHandle");


        // handle is given the layout, WebView and activity before message -100 is sent and before
        // any bridge reply, so that whatever handles them finds these already set.
        handle.setLayout(layout);
        handle.setWebView(webView);
        handle.setActivity(BeldaviaMainActivity.this);
        handle.sendEmptyMessage(-100);

        // With brokerId "B1" and channel "c2", the result is the base URL +
        // "?brokerId=B1&channel=c2"; a blank channel leaves only the brokerId parameter.
        url = getIntent().getStringExtra("beldaviaUrl");

        if (StringUitl.isBlank(url)) {
            url = getResources().getString(R.string.beldavia_url);
        }

        String brokerId = getIntent().getStringExtra("brokerId");
        String channel = getIntent().getStringExtra("channel");
        url = url + "?brokerId=" + brokerId;
        if (StringUitl.isNotBlank(channel)) {
            url = url + "&channel=" + channel;
        }

        // syncCookies returns at once and does its work on another thread, so it does not hold
        // back the load below.
        syncCookies();
        webView.loadUrl(url);
    }

    //退出提示信息
    private void showExitDialog() {

        // Type 2 dialog with confirm and cancel buttons; the cancel listener is empty, and only
        // the confirm path notifies and finishes.
        NormalDialog.Builder builder = new NormalDialog.Builder(BeldaviaMainActivity.this);
        builder.setTitle("温馨提示");
        builder.setMsg("是否要退出开户流程？");
        builder.setOk("确   认");
        builder.setCancel("取   消");
        builder.setType(2);
        builder.setOkListener(new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The status notification is posted, so it runs after onClick returns; by then
                // finish has already been called.
                handle.post(new Runnable() {
                    @Override
                    public void run() {

                        if (null != activityHandle) {
                            activityHandle.notifyStatus(-9);
                        }
                    }
                });
                finish();
            }
        });
        builder.setCancelListener(new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        builder.create().show();

    }

    //同步cookie：在后台线程取站点的Set-Cookie（主线程不能访问网络），再回主线程写入
    private void syncCookies() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // If the request fails, the cookie stays ""; if there is no Set-Cookie header,
                // getHeaderField returns null. In both cases the value is still written after the
                // existing cookies are removed.
                String cookie = "";
                try {
                    URL httpUrl = new URL(url);
                    HttpURLConnection urlcon = (HttpURLConnection) httpUrl.openConnection();
                    // getHeaderField returns only the last Set-Cookie value when the server sends
                    // several.
                    cookie = urlcon.getHeaderField("Set-Cookie");
                    urlcon.disconnect();
                } catch (Exception e) {

                }
                final String siteCookie = cookie;
                handle.post(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            // Before Lollipop, CookieSyncManager must exist before CookieManager
                            // is used, and sync() at the end pushes the change to storage.
                            CookieSyncManager.createInstance(BeldaviaMainActivity.this);
                        }
                        CookieManager cm = CookieManager.getInstance();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            cm.setAcceptThirdPartyCookies(webView, true);
                        }
                        cm.setAcceptCookie(true);
                        // Clearing first leaves the WebView holding only the cookie just fetched
                        // for url.
                        cm.removeAllCookie();
                        cm.setCookie(url, siteCookie);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            CookieSyncManager.getInstance().sync();
                        }
                    }
                });
            }
        }).start();
    }


    /**
     * 视频服务器相关处理
     */
    public void anychatVideo(Map<String, String> params) {
        String status = params.get("status");//远程视频服务状态 0:连接服务器 1:排队 2:取消排队 3:排队查询
        String callbackName = params.get("callback");
        String serverIp = params.get("serverIp");
        String serverPort = params.get("serverPort");
        String queueId = params.get("queueId");
        String agentName = params.get("agentName");//业务代表号
        String hallbuinessNum = params.get("hallbuinessNum");//视频大厅编号
        String videoAppId = params.get("appId");
        String timeStamp = params.get("timeStamp");
        String signStr = params.get("signStr");//视频签名
        String priority;
        // An absent priority defaults to "10"; serverPort, timeStamp and priority are parsed as
        // ints further down.
        if (params.get("priority") == null) {
            priority = "10";
        } else {
            priority = params.get("priority");
        }
        // The shared callback gets the page's function name before VideoManager is fetched with
        // it, so video events are reported to that function.
        callback.setCallbackName(callbackName);

        videoManager = VideoManager.getInstance(getApplicationContext(), callback);
        if ("0".equals(status)) {
            WriteLogFile.witeLog("开始连接视频服务器");
            // A non-numeric port, timestamp or priority throws NumberFormatException here; it is
            // caught and the parameters are logged instead.
            try {
                videoManager.loginVideo(serverIp, Integer.parseInt(serverPort), agentName, hallbuinessNum, videoAppId, Integer.parseInt(timeStamp), signStr, Integer.parseInt(priority));
            } catch (Exception e) {
                WriteLogFile.witeLog("视频登录异常：   IP:" + serverIp + "   端口：" + serverPort +

                        "  videoAppId:" + videoAppId +
                        "  时间戳：" + timeStamp +
                        "  签名值：" + signStr +
                        "   用户：" + agentName +
                        "   优先级：" + priority);
            }

        } else if ("1".equals(status)) {
            // A blank queue id is reported through callback.errorInfo, and nothing is queued.
            if (StringUitl.isBlank(queueId)) {
                callback.errorInfo("队列号为空");
                return;
            }

            // queueId must be numeric; it is not checked beyond being non-blank.
            int queueIdNo = Integer.valueOf(queueId);

            videoManager.queue(queueIdNo);
        } else if ("2".equals(status)) {
            videoManager.queueLeave();
        } else if ("3".equals(status)) {
            videoManager.qryQueue();
        }

    }


    /**
     * 清除缓存和cookie，reload不为0时重新加载页面
     */
    public void clearCacheReload(final int reload) {

        runnableHandler.post(new Runnable() {
            @SuppressWarnings("deprecation")
            @Override
            public void run() {
                try {
                    webView.clearCache(true);
                    // Pre-Lollipop devices use the old synchronous cookie calls; newer ones use
                    // removeAllCookies and flush to write the cleared store.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        CookieSyncManager.createInstance(BeldaviaMainActivity.this);
                        CookieManager cookieManager = CookieManager.getInstance();
                        cookieManager.removeAllCookie();
                        cookieManager.removeSessionCookie();
                        CookieSyncManager.getInstance().startSync();
                    } else {
                        CookieManager.getInstance().removeAllCookies(null);
                        CookieManager.getInstance().flush();
                    }
                    CacheUtil.clearWebViewCache(BeldaviaMainActivity.this, CacheUtil.getAppCacheDir(BeldaviaMainActivity.this));
                    if (reload != 0) {
                        webView.loadUrl(url);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * JavaScript调用Android方法
     */
    public class JsBridgeImpl implements JSHandle.JsBridgeListener {

        @Override
        public void getDeviceInfo(final String callbackName) {
            handle.callJSFunc(callbackName + "('" + Build.MODEL + "'," + "'" + Build.VERSION.RELEASE + "')");

        }

        @Override
        public void reloadCache() {
            clearCacheReload(1);
        }

        @Override
        public void exitPage() {
            showExitDialog();
        }

        @Override
        public void checkNetwork(final String callbackName) {
            runnableHandler.post(new Runnable() {
                @Override
                public void run() {
                    ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                    // 获取WIFI网络连接状态
                    boolean isWifiConn;
                    // 获取移动网络连接状态
                    boolean isMobileConn;
                    // 没有WIFI或移动网络模块的设备上对应的NetworkInfo为null
                    NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    isWifiConn = wifi != null && wifi.isConnectedOrConnecting();
                    isMobileConn = mobile != null && mobile.isConnectedOrConnecting();
                    if (isWifiConn || isMobileConn) {
                        //有网络
                        handle.callJSFunc(callbackName + "('1')");
                    } else {
                        //没网络
                        Toast.makeText(BeldaviaMainActivity.this, "网络未连接！", Toast.LENGTH_LONG).show();
                        handle.callJSFunc(callbackName + "('0')");
                    }

                }
            });


        }

        @Override
        public void openUrl(final String callbackName, String url) {
            Uri httpUri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, httpUri);
            startActivity(intent);

        }

        @Override
        public void exportLog() {
        }

        @Override
        public void saveFile(String displayStr, String name, final String callbackName) {
            String kaihuLogFile = Environment.getExternalStorageDirectory().getPath() + "/" + "Beldavia";
            if (!isInsideDir(kaihuLogFile, name)) {
                return;
            }
            String file = FileUtils.saveBase64(displayStr, kaihuLogFile, name);
            String path = "文件管理/手机存储(SD卡)/Beldavia/" + name;
            handle.callJSFunc(callbackName + "('" + file + "','" + path + "')");

        }

        @Override
        public void handleCert(Map<String, String> params) {
            String status = params.get("status");//1：安全密码  2：证书存储  3：比较证书  4：签名数据
            String callbackName = params.get("callback");
            String password = params.get("password");
            String sn = params.get("sn");
            String cert = params.get("cert");
            String text = params.get("text");
            String flagStr = "";
            if ("1".equals(status)) {//设置安全密码
                flagStr = certHandle.setPassword(password);
            } else if ("2".equals(status)) {//保存证书
                certHandle.saveCert(sn, cert);
                flagStr = "";
            } else if ("3".equals(status)) {//检查sn对应的证书
                flagStr = certHandle.checkSn(sn, 5);
            } else if ("4".equals(status)) {//密码正确时签名文本text
                String passwordStr = certHandle.readPassword(sn);
                if (StringUitl.isBlank(password) || !password.equals(passwordStr)) {
                    flagStr = "-1";
                } else {
                    flagStr = certHandle.sign(sn, text);
                }

            }
            handle.callJSFunc(callbackName + "('" + status + "','" + flagStr + "')");

        }

        /**
         * Resolves both paths canonically, which removes ".." and follows links. It then requires
         * the target to start with base plus a separator. Example: base /sd/D with name "../D2/x"
         * resolves to /sd/D2/x, which fails the "/sd/D/" prefix test. A null name or an
         * IOException also gives false.
         */
        private boolean isInsideDir(String dir, String name) {
            if (name == null) {
                return false;
            }
            try {
                File base = new File(dir).getCanonicalFile();
                File target = new File(base, name).getCanonicalFile();
                return target.getPath().startsWith(base.getPath() + File.separator);
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        public void finishActivity() {

            finish();

        }

        @Override
        public void readSecret(String displayStr, String callbackName) {
            // The key is a fixed prefix plus displayStr, the same key saveSecret writes. A stored
            // entry gives "1"; a missing one gives the default "-1".
            SecuritySharedPreference prefs = new SecuritySharedPreference(BeldaviaMainActivity.this, "cfmmckhy", "com.beldavia.kh", MODE_PRIVATE);

            String secret = prefs.getString("secret_20191001_" + displayStr, "-1");

            if (1 == 5) {
                handle.callJSFunc(callbackName + "('" + secret + "'," + "'0')");
            } else {
                handle.callJSFunc(callbackName + "('" + secret + "'," + "'1')");
            }

        }

        @Override
        public void saveSecret(String displayStr, String name) {

            // Writes "1" under the key readSecret looks up; the name argument is not used. commit
            // writes synchronously.
            SecuritySharedPreference prefs = new SecuritySharedPreference(BeldaviaMainActivity.this, "cfmmckhy", "com.beldavia.kh", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("secret_20191001_" + displayStr, "1");
            editor.commit();
        }


        @Override
        public void reconnectNetwork() {
            // Uses the same Wi-Fi or mobile test as checkNetwork, but reloads url instead of
            // replying to the page.
            runnableHandler.post(new Runnable() {
                @Override
                public void run() {
                    ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                    // 获取WIFI网络连接状态
                    boolean isWifiConn;
                    // 获取移动网络连接状态
                    boolean isMobileConn;
                    // 没有WIFI或移动网络模块的设备上对应的NetworkInfo为null
                    NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    isWifiConn = wifi != null && wifi.isConnectedOrConnecting();
                    isMobileConn = mobile != null && mobile.isConnectedOrConnecting();
                    if (isWifiConn || isMobileConn) {
                        //有网络,重新加载网页
                        webView.loadUrl(url);
                    } else {
                        //没有网络
                        Toast.makeText(BeldaviaMainActivity.this, "网络未连接！", Toast.LENGTH_SHORT).show();
                    }

                }
            });
        }


        @Override
        public void openFileChooser() {
            // 创建连接文件管理器intent
            if (!Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                Toast.makeText(BeldaviaMainActivity.this, "无效SD卡或存储路径", Toast.LENGTH_LONG)
                        .show();
                return;
            }

            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_DEFAULT);//设置该Intent是默认
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // 跳转到文件管理器,并设置起始目录为SD卡下的Cfmmc目录

            Uri uri = null;
            File file = new File(Environment.getExternalStorageDirectory().getPath() + "/" + "Beldavia" + "/");
            // From API 24, file URIs cannot be passed to other apps, so a FileProvider URI is used
            // together with a read grant. getUriForFile throws IllegalArgumentException if the
            // directory is outside the provider's configured paths.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                uri = FileProvider.getUriForFile(BeldaviaMainActivity.this, getPackageName() + ".fileprovider", file);
            } else {
                uri = Uri.fromFile(file); //获取文件uri
            }

            intent.setDataAndType(uri, "*/*");

            startActivity(intent);//启动Activity
        }

        @Override
        public void notifyAppVersion(String appversion) {
            // The argument is used as the callback function name, and the call carries two fixed
            // numbers.
            handle.callJSFunc(appversion + "(5,20191001)");
        }

        @Override
        public void openPhotoPicker(String status, int width, int height, String callbackName) {
            // These fields are read back in onActivityResult when the picked image arrives
            // (requests 9990 and 9991).
            photoCallbackType = status;
            imageWidth = width;
            imageHeight = height;
            jsCallbackName = callbackName;

            runnableHandler.post(new Runnable() {
                @Override
                public void run() {
                    int noJpeg = 0;
                    // Types "6A", "6B" and "81" pass noJpeg 1 to the picker dialog; every other
                    // type passes 0.
                    if ("6A".equals(photoCallbackType)
                            || "6B".equals(photoCallbackType)
                            || "81".equals(photoCallbackType)
                            ) {

                        noJpeg = 1;
                    }

                    photoManager.photoSelectDialog(photoCallbackType, noJpeg);
                }
            });


        }

        @Override
        public void openQrScanner(String callbackName) {
            // The scan result comes back in onActivityResult under request 9992.
            jsCallbackName = callbackName;
            photoManager.qrCode();
        }

        @Override
        public void startVideo(Map<String, String> params) {
            anychatVideo(params);
        }
    }


    //生命周期开始
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shared helpers are obtained before any permission check, so they exist whichever
        // path later calls loadPage.
        certHandle = CertHandle.getCertInstance(BeldaviaMainActivity.this);
        handle = MyHandle.getMyHandle();
        callback = MyCallback.getInstance(getApplicationContext());
        photoManager = PhotoManager.initInstance(BeldaviaMainActivity.this);
        WriteLogFile.initLogFile(this);
        WriteLogFile.witeLog("启动系统。。。");
        layout = MyRelativeLayout.initLayoutImg(BeldaviaMainActivity.this);
        WriteLogFile.witeLog("手机系统版本：" + Build.VERSION.SDK_INT);
        // 版本判断。当手机系统大于等于 23 时，才有必要去判断权限是否获取
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionsChecker = new PermissionsChecker(this);
            // 缺少权限时, 进入权限配置页面
            permissionsChecker.checkPermissions(PermissionsChecker.PERMISSIONS);
            if (permissionsChecker.lacksPermissions(PermissionsChecker.PERMISSIONS)) {
                return;
            }
        }
        loadPage();
    }

    @Override
    protected void onDestroy() {
        // Logs shutdown before the superclass teardown.
        WriteLogFile.witeLog("程序关闭");
        super.onDestroy();
        if ("1".equals("5")) {
            System.exit(0);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 601 is the return from the settings screen. On the first return, permissions are
        // rechecked and the page loads if all are granted. On the second return, the activity
        // shows a toast and finishes.
        if (requestCode == 601) {
            permissionRequestCount++;
            permissionsChecker.checkPermissions(PermissionsChecker.PERMISSIONS);
            if (permissionRequestCount > 1) {
                Toast.makeText(this, "请重新启动应用,并赐予权限!", Toast.LENGTH_LONG).show();
                finish();
            }
            if (!permissionsChecker.lacksPermissions(PermissionsChecker.PERMISSIONS)) {
                loadPage();
            }


        } else if (requestCode == 9990 || requestCode == 9991) {

            // A value of "-1" means the picked image was rejected, and only a toast is shown; any
            // other value goes to the stored callback with the stored type through callPostJSFunc.
            String value = photoManager.getImageResultByData(requestCode, resultCode, data, imageWidth, imageHeight, 1024);

            if ("-1".equals(value)) {
                Toast.makeText(this, "请选择jpg格式图片", Toast.LENGTH_LONG).show();
            } else {
                handle.callPostJSFunc(jsCallbackName + "('" + photoCallbackType + "','" + value + "')");
            }

        } else if (requestCode == 9992) {//扫码结果
            // String.valueOf turns a null result into the text "null"; for example, scanned text
            // ab'c reaches the page as ab\'c.
            String value = String.valueOf(photoManager.getResultByData(requestCode, resultCode, data));
            // 扫描到的文本转义后放入单引号字符串，不能结束字符串或脚本
            handle.callJSFunc(jsCallbackName + "('" + value.replace("\\", "\\\\").replace("'", "\\'")
                    .replace("\n", "\\n").replace("\r", "\\r") + "')");
        }
    }

    @Override
    @TargetApi(value = Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only request 600 is handled. The loop stops at the first denied permission. If no
        // rationale is to be shown, as after the user chose not to be asked again, it opens app
        // settings; otherwise it asks again. The loop reaches permissions.length only when nothing
        // was denied, and then the page loads.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && requestCode == 600) {
            int index = 0;
            for (; index < permissions.length; index++) {
                String permission = permissions[index];
                if (grantResults[index] == PackageManager.PERMISSION_DENIED) {
                    if (!shouldShowRequestPermissionRationale(permission)) {
                        Toast.makeText(this, "请赐予我权限:" + permission, Toast.LENGTH_LONG).show();
                        permissionsChecker.startAppSettings();
                    } else {
                        permissionsChecker.checkPermissions(PermissionsChecker.PERMISSIONS);
                    }
                    break;
                }
            }
            if (index == permissions.length) { //所有权限都已获取
                if (!permissionsChecker.lacksPermissions(PermissionsChecker.PERMISSIONS)) {
                    loadPage();
                }
            }
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Goes back only when the current page is a local asset page and the original URL is not,
        // which returns from an asset page to the site. Every other back press opens the exit
        // dialog.
        if (((keyCode == KeyEvent.KEYCODE_BACK))) {
            // 缺少权限时页面还未加载，webView为null
            String currentUrl = webView == null ? null : webView.getUrl();
            String originalUrl = webView == null ? null : webView.getOriginalUrl();
            if (webView != null && webView.canGoBack() && !originalUrl.contains("android_asset") && currentUrl.contains("android_asset")) {
                webView.goBack();
            } else {
                showExitDialog();
            }
        }
        return false;
    }

    @Override
    public void finish() {
        if (null != videoManager) {
            videoManager.anychatRelease();
            videoManager = null;
        }

        clearCacheReload(0);
        super.finish();
    }

}
