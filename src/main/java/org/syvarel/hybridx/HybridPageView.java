/*
 * A RelativeLayout that hosts an HxWebView for locally packaged HTML pages and connects it to a
 * HybridViewBridge, which script sees as "HybridX" and which sends page requests back through
 * PageBridgeCallback to a host-supplied PageListener. The constructor reads XML attributes and
 * builds the views. The host must then call setPageHost, any setters, and initWebView, which
 * attaches the clients, optionally wraps the WebView in a RefreshLayout, and loads pageUri from
 * the asset root or the hot-update root. The host Activity passes its pause/resume, back press,
 * activity results and permission results into the matching public methods. callbackId and
 * cameraUri, set by the bridge, carry state from a launched capture or picker activity into
 * handleActivityResult, and destroyPage must come last.
 */
package org.syvarel.hybridx;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.syvarel.hybridx.handlers.BroadcastManager;
import org.syvarel.hybridx.handlers.NetworkManager;
import org.syvarel.hybridx.handlers.TopBarManager;
import org.syvarel.hybridx.tasks.FileUploadTask;
import org.syvarel.hybridx.tasks.ImageUploadTask;
import org.syvarel.hybridx.utils.FileUtils;
import org.syvarel.hybridx.views.HxWebView;
import org.syvarel.hybridx.views.imagecropper.CropImage;
import org.syvarel.hybridx.views.imagecropper.CropImageView;
import org.syvarel.hybridx.views.refresh.RefreshLayout;
import org.syvarel.hybridx.views.refresh.api.RefreshHandle;
import org.syvarel.hybridx.views.refresh.footer.LoadMoreFooter;
import org.syvarel.hybridx.views.refresh.header.RefreshHeader;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 内置WebView控件
 */
public class HybridPageView extends RelativeLayout {
    /**
     * 日志标签
     */
    private static final String logTag = "HybridPageView";

    /**
     * 关联的Activity对象
     */
    private Activity hostActivity;

    /**
     * 页面背景虚拟控件
     */
    private RelativeLayout rootLayout;
    /**
     * 页面加载进度画面
     */
    private RelativeLayout progressBar;
    /**
     * 下拉、上拉控件
     */
    private RefreshLayout refreshLayout;
    /**
     * 页面WebView控件
     */
    private HxWebView webView;
    /**
     * 页面底层映射对象
     */
    private HybridViewBridge bridge;

    /**
     * 当前背景色
     */
    private int backgroundColor;
    /**
     * 上下文句柄
     */
    private Context context;

    /**
     * 是否允许下拉刷新
     */
    private boolean refreshEnabled;
    /**
     * 是否允许上拉加载更多
     */
    private boolean loadMoreEnabled;
    /**
     * 是否允许放大、缩小页面
     */
    private boolean zoomDisabled;

    /**
     * 页面加载的参数
     */
    private String pageParams;
    /**
     * 页面URI
     */
    private String pageUri;

    /**
     * 回调模块标识
     */
    private int callbackId;

    /**
     * 图像处理临时文件
     */
    private Uri cameraUri = null;
    /**
     * 当前的ChromeClient对象
     */
    private HybridChromeClient chromeClient = null;
    /**
     * 当前处于打开状态的视图
     */
    private View customView = null;

    /**
     * HybridX更新完成测试更新事件的广播处理
     */
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        // Reloads the current page each time the local update broadcast arrives. Because
        // loadPageUrl checks the hot-update flag again on every call, an update that has just
        // finished switches the page to the files-directory root without recreating the view. The
        // receiver is registered only while the view is attached to a window.
        @Override
        public void onReceive(Context context, Intent intent) {
            loadPageUrl();
        }
    };

    /**
     * Android 5.0+ WebChromeClient.onShowFileChooser() 回传的Callback对象
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Target for top-bar, full-screen, back and custom page events. Every forwarding site checks
     * it for null, so a view without a listener simply drops those events, and destroyPage clears
     * it so nothing reaches the host afterwards.
     */
    private PageListener listener;

    /**
     * Every method has a logging default, so a host overrides only the callbacks it cares about.
     * Calls arrive from PageBridgeCallback, from updateTitle, and from the chrome client when
     * full-screen video starts or ends.
     */
    public interface PageListener {
        /**
         * 页面事件
         *
         * @param name 事件名称
         * @param data 事件数据
         */
        default void onPageEvent(String name, String data) {
            Log.d(logTag, "Listener.onPageEvent() name=" + name + " data=" + data);
        }

        /**
         * 控制页面是否需要全屏显示
         *
         * @param isFullScreen true全屏; false非全屏
         */
        default void onPageSetFullScreen(boolean isFullScreen) {
            Log.d(logTag, "Listener.onPageSetFullScreen() isFullScreen=" + isFullScreen);
        }

        /**
         * 按下后退键处理
         */
        default void onPageBack() {
            Log.d(logTag, "Listener.onPageBack()");
        }

        /**
         * 隐藏顶部工具栏
         *
         * @param animate 是否显示动画
         */
        default void onTopBarHide(boolean animate) {
            Log.d(logTag, "Listener.onTopBarHide() animate=" + animate);
        }

        /**
         * 刷新顶部工具栏菜单
         */
        default void onTopBarMenuInvalidate() {
            Log.d(logTag, "Listener.onTopBarMenuInvalidate()");
        }

        /**
         * 设置顶部工具栏背景色
         *
         * @param color 新的背景色
         */
        default void onTopBarSetBackgroundColor(String color) {
            Log.d(logTag, "Listener.onTopBarSetBackgroundColor() color=" + color);
        }

        /**
         * 设置顶部工具栏前景样式
         *
         * @param style 样式名
         */
        default void onTopBarSetForegroundStyle(String style) {
            Log.d(logTag, "Listener.onTopBarSetForegroundStyle() style=" + style);
        }

        /**
         * 设置顶部工具栏标题
         *
         * @param title    标题名称
         * @param subTitle 子标题名称
         */
        default void onTopBarSetTitle(String title, String subTitle) {
            Log.d(logTag, "Listener.onTopBarSetTitle() title=" + title + " subTitle=" + subTitle);
        }

        /**
         * 设置顶部工具栏标题选项
         *
         * @param optionTitles 标题名称列表数据
         * @param index        默认选择项索引
         */
        default void onTopBarSetTitleOptions(JSONArray optionTitles, int index) {
            // The default calls toString on optionTitles, so it expects a non-null array;
            // onTopBarSetTitleTabs below makes the same assumption about titleTabs.
            Log.d(logTag, "Listener.onTopBarSetTitleOptions() optionTitles=" + optionTitles.toString() + " index=" + index);
        }

        /**
         * 设置顶部工具栏标题页签
         *
         * @param titleTabs 页签选项列表数据
         * @param index     默认选择项索引
         */
        default void onTopBarSetTitleTabs(JSONArray titleTabs, int index) {
            Log.d(logTag, "Listener.onTopBarSetTitleTabs() titleTabs=" + titleTabs.toString() + " index=" + index);
        }

        /**
         * 显示顶部工具栏
         *
         * @param animate 是否显示动画
         */
        default void onTopBarShow(boolean animate) {
            Log.d(logTag, "Listener.onTopBarShow() animate=" + animate);
        }
    }

    /**
     * 构造
     *
     * @param context  上下文句柄
     */
    public HybridPageView(Context context) {
        // Passing null attrs skips the attribute block, so pageUri and pageParams stay null and
        // every flag stays false until a setter runs. The transparent colour left in
        // backgroundColor is then replaced by the fixed default in initViews.
        this(context, null);
    }

    /**
     * 构造
     *
     * @param context  上下文句柄
     * @param attrs    属性对象
     */
    public HybridPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        if (attrs != null) {
            // A missing page_background_color yields Color.TRANSPARENT, which initViews and
            // setPageBackgroundColor both treat as "no colour given". The TypedArray is recycled
            // as soon as the six values are copied into fields.
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.HybridView);
            pageUri = typedArray.getString(R.styleable.HybridView_page_uri);
            pageParams = typedArray.getString(R.styleable.HybridView_page_params);
            backgroundColor = typedArray.getColor(R.styleable.HybridView_page_background_color, Color.TRANSPARENT);
            refreshEnabled = typedArray.getBoolean(R.styleable.HybridView_page_refresh_enabled, false);
            loadMoreEnabled = typedArray.getBoolean(R.styleable.HybridView_page_load_more_enabled, false);
            zoomDisabled = typedArray.getBoolean(R.styleable.HybridView_page_zoom_disabled, false);
            typedArray.recycle();
        }

        // initViews runs for both constructors, so rootLayout, webView and progressBar exist
        // before any setter is called; setPageBackgroundColor depends on this. The WebView is not
        // yet placed in the hierarchy at this point.
        initViews(context);
    }

    /**
     * 通知页面在还处于不活跃状态
     */
    public void pausePage() {
        // The null check makes this a no-op before initWebView has created the bridge and after
        // destroyPage has cleared it. resumePage and the other notify methods below follow the
        // same rule.
        if (bridge != null) {
            bridge.notifyPageInactive();
        }
    }

    /**
     * 通知页面已经处于活跃状态
     */
    public void resumePage() {
        if (bridge != null) {
            bridge.notifyPageActive();
        }
    }

    /**
     * 通知页面占用的资源需要释放
     */
    public void destroyPage() {
        Log.d(logTag, "pageDestroy()");

        if (bridge != null) {
            // 关闭监听
            BroadcastManager broadcastHandler = bridge.getBroadcastHandler();
            // Broadcast listening and the network registration are stopped while bridge is still
            // reachable, because once bridge.destroy() runs and the field is nulled their handlers
            // can no longer be fetched.
            if (broadcastHandler != null) {
                broadcastHandler.stopListening();
            }

            NetworkManager networkHandler = bridge.getNetworkHandler();
            if (networkHandler != null) {
                networkHandler.unregister();
            }

            bridge.destroy();
            bridge = null;
        }

        // 释放页面资源
        ViewGroup parent = (ViewGroup) webView.getParent();
        // The WebView is removed from whichever parent currently holds it, either rootLayout or
        // refreshLayout, before its clients are cleared and destroy() is called. webView is used
        // here without a null check and is nulled at the end, so this method must run at most
        // once.
        if (parent != null) {
            parent.removeView(webView);
        }
        webView.setWebViewClient(null);
        webView.setWebChromeClient(null);
        webView.setDownloadListener(null);
        webView.clearHistory();
        webView.removeAllViews();
        webView.destroy();
        webView = null;
        // The listener is dropped last, so no host callback can fire once the page has been torn
        // down.
        listener = null;
    }

    /**
     * 通知页面即将关闭
     */
    public void notifyPageClose() {
        if (bridge != null) {
            bridge.notifyPageClose();
        }
    }

    /**
     * 通知页面屏幕方向发生变化
     *
     * @param orientation 新的屏幕方向
     */
    public void notifyOrientationChanged(int orientation) {
        if (bridge != null) {
            bridge.notifyOrientationChanged(orientation);
        }
    }

    /**
     * 通知页面选中了标题栏的页签
     *
     * @param index 选中页签的下标
     */
    public void notifyTitleTabChanged(int index) {
        if (bridge != null) {
            bridge.notifyTopbarTitleTabChanged(index);
        }
    }

    /**
     * 通知页面选中了标题栏的选项
     *
     * @param index 选中选项的下标
     */
    public void notifyTitleOptionChanged(int index) {
        if (bridge != null) {
            bridge.notifyTopbarTitleOptionChanged(index);
        }
    }

    /**
     * 通知页面点击了顶部工具栏的菜单项
     *
     * @param id 菜单项的ID
     */
    public void dispatchMenuClick(int id) {
        // Menu clicks are forwarded by id to the TopBarManager. They are silently ignored before
        // initWebView, after destroyPage, or when the bridge has no top-bar handler.
        if (bridge != null) {
            TopBarManager topbarHandler = bridge.getTopbarHandler();
            if (topbarHandler != null) {
                topbarHandler.dispatchMenuClick(id);
            }
        }
    }

    /**
     * 刷新顶部工具栏菜单的显示
     */
    public void prepareTopBarMenu(Menu menu) {
        // The host's Menu is passed to applyMenuItems, so the page-defined items are put in by the
        // TopBarManager. listener.onTopBarMenuInvalidate is the signal that this should be called
        // again.
        if (bridge != null) {
            TopBarManager topbarHandler = bridge.getTopbarHandler();
            if (topbarHandler != null) {
                topbarHandler.applyMenuItems(menu);
            }
        }
    }

    /**
     * 处理页面的后退事件
     */
    public void handleBackPress() {
        // 如果页面正在全屏播放视频，退出全屏显示
        if (customView != null) {
            // While full-screen video is showing, back only leaves full screen and the page is not
            // told. Otherwise the page decides what back does, and listener.onPageBack is reached
            // only if the bridge calls the callback's handleBackPressed.
            if (chromeClient != null) {
                chromeClient.onHideCustomView();
            }
        } else {
            if (bridge != null) {
                bridge.notifyDeviceBackPress();
            }
        }
    }

    /**
     * Activity的onActivityResult事件
     *
     * @param requestCode 请求的Code
     * @param resultCode  返回的Code
     * @param intent      返回的Intent
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent intent) {
        // Android5.0+ WebView.onShowFileChooser()返回值
        if (requestCode == 2000) {
            // Code 2000 is the one onShowFileChooser starts the chooser with. It is checked before
            // the bridge test so the WebView's pending callback is always answered. The field is
            // then cleared, so a later 2000 result with no pending chooser is ignored.
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                filePathCallback = null;
            }
            return;
        }

        // Every remaining branch reports through bridge, so results that arrive before initWebView
        // or after destroyPage are dropped.
        if (bridge == null) {
            return;
        }

        // 拍照
        if (requestCode == 2001) {
            // Code 2001 is a still photo written to cameraUri, which the bridge stored earlier
            // through setCameraUri. On success ImageUploadTask takes over reporting under
            // callbackId, and on Android versions below N the media scanner is asked to index the
            // file first. A cancel, or a null cameraUri, deletes the temporary file and sends a
            // failure result with empty strings.
            if (resultCode == Activity.RESULT_OK) {
                if (cameraUri != null) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        scanMediaFile(cameraUri);
                    }
                    new ImageUploadTask(hostActivity, bridge, callbackId).execute(cameraUri);
                    return;
                }
            }
            // 删除临时文件
            FileUtils.deleteFile(hostActivity, cameraUri);
            bridge.notifyPageResult(callbackId, false, "", "");
            return;
        }

        // 拍照并裁剪
        if (requestCode == 2002) {
            // Code 2002 runs the same capture path, but passes the photo to CropImage with
            // guidelines on, a rectangular 400 by 400 crop, and request code 2005. The 2005 branch
            // below then uploads the cropped file, so no page result is sent from here on success.
            if (resultCode == Activity.RESULT_OK) {
                if (cameraUri != null) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        scanMediaFile(cameraUri);
                    }
                    CropImage.activity(cameraUri)
                            .setGuidelines(CropImageView.Guidelines.ON)
                            .setCropShape(CropImageView.CropShape.RECTANGLE)
                            .setCropSize(400, 400)
                            .start(hostActivity, 2005);
                    return;
                }
            }
            // 删除临时文件
            FileUtils.deleteFile(hostActivity, cameraUri);
            bridge.notifyPageResult(callbackId, false, "", "");
            return;
        }

        // 拍摄
        if (requestCode == 2003) {
            // Code 2003 is a captured recording. It follows the same success and failure rules as
            // 2001 but uploads through FileUploadTask instead of ImageUploadTask.
            if (resultCode == Activity.RESULT_OK) {
                if (cameraUri != null) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        scanMediaFile(cameraUri);
                    }
                    new FileUploadTask(hostActivity, bridge, callbackId).execute(cameraUri);
                    return;
                }
            }
            // 删除临时文件
            FileUtils.deleteFile(hostActivity, cameraUri);
            bridge.notifyPageResult(callbackId, false, "", "");
            return;
        }

        // 无需处理
        if (requestCode == 2004) {
            // Codes 2004 and 2006 return without sending any page result, so nothing is reported
            // under callbackId for them.
            return;
        }

        // 裁剪
        if (requestCode == 2005) {
            // Code 2005 is the crop started by the 2002 branch. The cropped file's Uri is
            // uploaded, and the scan request for versions below N is sent after the upload task
            // starts. Any non-OK result sends a failure result to the page under callbackId.
            if (resultCode == Activity.RESULT_OK) {
                Uri resultUri = CropImage.getActivityResult(intent).getUri();
                new ImageUploadTask(hostActivity, bridge, callbackId).execute(resultUri);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    scanMediaFile(resultUri);
                }
            } else {
                bridge.notifyPageResult(callbackId, false, "", "");
            }
            return;
        }

        // 无需处理
        if (requestCode == 2006) {
            return;
        }

        // 选择图像或视频(单选)
        if (requestCode == 2007) {
            if (resultCode == Activity.RESULT_OK) {
                // The picker must return its selection as a Uri list under "selected-media-uris",
                // and intent must be non-null whenever the result is OK. A missing list reports
                // failure just as a cancel does. The whole list goes to ImageUploadTask as
                // varargs, so two picked items produce one upload call with two Uris.
                ArrayList<Uri> resultUriList = intent.getParcelableArrayListExtra("selected-media-uris");
                if (resultUriList == null) {
                    bridge.notifyPageResult(callbackId, false, "", "");
                    return;
                }
                ImageUploadTask imageUploadTask = new ImageUploadTask(hostActivity, bridge, callbackId);
                imageUploadTask.execute(resultUriList.toArray(new Uri[0]));
            } else {
                bridge.notifyPageResult(callbackId, false, "", "");
            }
            return;
        }

        // 选择图像或视频(多选)
        if (requestCode == 2008) {
            if (resultCode == Activity.RESULT_OK) {
                // Code 2008 reads the same extra as 2007, but the selected Uris go to
                // FileUploadTask rather than ImageUploadTask.
                ArrayList<Uri> resultUriList = intent.getParcelableArrayListExtra("selected-media-uris");
                if (resultUriList == null) {
                    bridge.notifyPageResult(callbackId, false, "", "");
                    return;
                }
                FileUploadTask fileUploadTask = new FileUploadTask(hostActivity, bridge, callbackId);
                fileUploadTask.execute(resultUriList.toArray(new Uri[0]));
            } else {
                bridge.notifyPageResult(callbackId, false, "", "");
            }
            return;
        }

        // 安全验证结果
        if (requestCode == 2009) {
            // Code 2009 passes the verification outcome only to the security handler: RESULT_OK
            // gives true and any other code gives false. No page result is sent, and nothing
            // happens if the bridge has no security handler.
            if (bridge.getSecurityHandler() != null) {
                if (resultCode == Activity.RESULT_OK) {
                    bridge.getSecurityHandler().sendCallback(true);
                } else {
                    bridge.getSecurityHandler().sendCallback(false);
                }
            }
            return;
        }

        // 缺省消息结果处理
        boolean success = false;
        // Any other code is treated as an activity the page started itself, so the request code
        // doubles as the callback id. Success means RESULT_OK only, and the "result" extra goes in
        // the fourth argument even on success. For example, 3100 with RESULT_OK and result="done"
        // gives notifyPageResult(3100, true, "", "done"), while a cancel gives (3100, false, "",
        // "").
        String errorMsg = "";
        if (resultCode == Activity.RESULT_OK) {
            success = true;
            if (intent != null) {
                Bundle b = intent.getExtras();
                if (b != null) {
                    errorMsg = b.getString("result");
                }
            }
        }
        bridge.notifyPageResult(requestCode, success, "", errorMsg);
    }

    /**
     * Activity的onRequestPermissionsResult事件
     *
     * @param requestCode  请求的状态码
     * @param permissions  请求项
     * @param grantResults 请求结果
     */
    public void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // EasyPermissions receives the raw result with this view as the receiver, and then the
        // grant codes are counted just for the toast. For example, {GRANTED, DENIED} gives 1 and 1
        // and shows the failure toast. An empty array gives 0 and 0 and also shows the failure
        // toast, because success needs at least one grant and no denial.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
        int succeed = 0;
        int failed = 0;
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                succeed++;
            } else {
                failed++;
            }
        }
        Log.d(logTag, "Permit Succeed:" + succeed + " Failed:" + failed);
        if (succeed > 0 && failed == 0) {
            showToast(hostActivity.getString(R.string.permit_succeed));
        } else {
            showToast(hostActivity.getString(R.string.permit_failed));
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration follows window attachment, and onDetachedFromWindow undoes it. A view that
        // has been taken off screen therefore stops reloading on update broadcasts, and a
        // reattached view starts again.
        LocalBroadcastManager.getInstance(context).registerReceiver(updateReceiver, new IntentFilter("org.syvarel.hybridx.action.update"));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(updateReceiver);
    }

    /**
     * 设置Activity对象,必须在initWebView()方法前调用
     *
     * @param activity 绑定的Activity对象
     */
    public void setPageHost(Activity activity) {
        // hostActivity is also the context for dialogs, toasts, intents and permission requests.
        // initWebView throws IllegalStateException if this has not been called first.
        hostActivity = activity;
    }

    /**
     * 设置页面事件监听器
     *
     * @param pageListener 事件监听器对象
     */
    public void setListener(PageListener pageListener) {
        listener = pageListener;
    }

    /**
     * 设置页面背景色
     *
     * @param color 背景色
     */
    public void setPageBackgroundColor(int color) {
        // Transparent is ignored because it is the "unset" marker, so a page can't be made
        // see-through this way. Both rootLayout and the WebView are repainted, and both already
        // exist because the constructor built them.
        if (color != Color.TRANSPARENT) {
            backgroundColor = color;
            rootLayout.setBackgroundColor(backgroundColor);
            webView.setBackgroundColor(backgroundColor);
        }
    }

    /**
     * 设置页面是否支持向上拉动加载更多
     *
     * @param enabled true支持页面更多; false不支持向上拉动加载更多
     */
    public void setPageLoadMoreEnabled(boolean enabled) {
        // Like setPageRefreshEnabled, this flag is read only inside initWebView. Changing it
        // afterwards does not add or remove the RefreshLayout.
        loadMoreEnabled = enabled;
    }

    /**
     * 设置页面的初始化参数
     *
     * @param params 页面参数
     */
    public void setPageParams(String params) {
        // getPageParams in PageBridgeCallback returns this field when it is called, so a new value
        // is seen by the next read from the bridge.
        pageParams = params;
    }

    /**
     * 设置页面是否支持向下拉动刷新
     *
     * @param enabled true支持页面刷新; false不支持向下拉动刷新
     */
    public void setPageRefreshEnabled(boolean enabled) {
        refreshEnabled = enabled;
    }

    /**
     * 设置页面的URL地址
     *
     * @param uri 页面URL地址
     */
    public void setPageUri(String uri) {
        // Read by loadPageUrl when it builds the URL. After initWebView, a new value takes effect
        // on the next loadPageUrl or reloadPage. Unlike initWebView, neither of those refuses
        // remote prefixes.
        pageUri = uri;
    }

    /**
     * 设置页面是否支持缩放
     *
     * @param disabled true不支持缩放; false支持缩放
     */
    public void setPageZoomDisabled(boolean disabled) {
        // Read in onPageFinished, so a change applies the next time a page finishes loading.
        zoomDisabled = disabled;
    }

    /**
     * 重新加载页面
     */
    void reloadPage() {
        // Does nothing when there is no WebView or no page path, so it never loads the bare root
        // directory.
        if (webView != null && pageUri != null && !pageUri.isEmpty()) {
            loadPageUrl();
        }
    }

    /**
     * 取消正在加载的页面
     */
    public void stopPageLoading() {
        if (webView != null) {
            webView.stopLoading();
        }
    }

    /**
     * 加载页面内容
     */
    public void loadPageUrl() {
        // 处理热更新
        String urlRoot = "file:///android_asset/www/";
        SharedPreferences shared = context.getSharedPreferences("hbridx_update_share_data", Context.MODE_PRIVATE);
        if (shared.getBoolean("hbridx_update_share_data_status", false)) {
            urlRoot = "file:///" + context.getFilesDir().getAbsolutePath() + File.separator + "hybridx" + File.separator + "www" + File.separator;
        }
        if (webView != null) {
            webView.loadUrl(urlRoot + pageUri);
        }
    }

    /**
     * 向页面派发自定义事件
     *
     * @param name 事件名称
     * @param data 事件数据
     */
    public void notifyUserEvent(String name, String data) {
        if (bridge != null) {
            bridge.notifyUserEvent(name, data);
        }
    }

    /**
     * 初始化页面控件
     */
    @SuppressLint("setJavaScriptEnabled")
    private void initViews(Context context) {
        // view_hybrid is inflated into this layout and must contain root_view and
        // modal_progressbar. A transparent backgroundColor, the marker for "no colour given", is
        // replaced by a fixed default ARGB value.
        LayoutInflater.from(context).inflate(R.layout.view_hybrid, this);
        // 初始化根控件
        if (backgroundColor == Color.TRANSPARENT) {
            backgroundColor = -1052684;
        }
        rootLayout = findViewById(R.id.root_view);
        rootLayout.setBackgroundColor(backgroundColor);

        // 打开WebView网页调试模式
        int appFlag = context.getApplicationInfo().flags;
        // Remote debugging follows the app's debuggable flag. setWebContentsDebuggingEnabled is
        // static, so it applies to every WebView in the process, not just this one.
        appFlag &= ApplicationInfo.FLAG_DEBUGGABLE;
        if (appFlag != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // 初始化WebView对象
        webView = new HxWebView(context);
        webView.setBackgroundColor(backgroundColor);
        // 设置WebView属性
        WebSettings webSettings = webView.getSettings();
        webSettings.setDefaultTextEncodingName("UTF-8");
        // This replaces the whole user agent string, so scripts and servers see exactly this text
        // and none of the platform's default tokens.
        webSettings.setUserAgentString("HybridX/Android");

        // 设置支持JavaScript
        webSettings.setJavaScriptEnabled(true);
        // Together with multiple-window support, this sends window.open calls to
        // HybridChromeClient.onCreateWindow instead of loading them in the current view.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);

        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        // 设置支持本地存储
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
        // 设置用户浏览同时参加https和http的混合模式
        webSettings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // 允许页面缩放
        webSettings.setSupportZoom(true);
        // 防止页面缩放时改变网页字体大小
        webSettings.setTextZoom(100);
        // Built-in zoom is on while its on-screen controls are hidden, so only pinch zoom works.
        // zoomDisabled later removes even that by injecting a viewport meta tag after each page
        // finishes.
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        // Images are held back at first, and onPageFinished turns them on once the first page is
        // done.
        webSettings.setLoadsImagesAutomatically(false);
        // 设置支持第三方Cookie
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        // 控制获得焦点
        webView.requestFocusFromTouch();

        // 取消WebView的父连接
        ViewGroup wvp = (ViewGroup) webView.getParent();
        // A WebView that has just been constructed has no parent, so this only matters if one was
        // given a parent by other means. It makes sure the later addView in initWebView gets a
        // detached view.
        if (wvp != null) {
            wvp.removeView(webView);
        }

        // 初始化模态加载画面控件
        progressBar = findViewById(R.id.modal_progressbar);
    }

    /**
     * 初始化之后加载内置WebView控件
     */
    public void initWebView() {
        // This must run once, after setPageHost. A second call would try to add the same WebView
        // to a second parent.
        if (hostActivity == null) {
            throw new IllegalStateException("Host activity cannot be null.");
        }

        // 实例化自定义的ChromeClient
        chromeClient = new HybridChromeClient();
        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(new HybridWebViewClient());
        webView.setDownloadListener(new DownloadHandler());
        // PageBridgeCallback is the only path by which page requests reach the listener, the
        // progress overlay and the refresh layout. Registering the bridge under "HybridX" exposes
        // it to script as window.HybridX from the next page load.
        bridge = new HybridViewBridge(hostActivity, webView, new PageBridgeCallback());
        // 界面底节点对象: JSBridge
        webView.addJavascriptInterface(bridge, "HybridX");

        RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // 处理是否支持刷新
        if (refreshEnabled || loadMoreEnabled) {
            // The WebView is nested in a RefreshLayout only when refresh or load-more is enabled.
            // Either way it is added at index 0 of rootLayout, behind any children the inflated
            // layout already placed there.
            refreshLayout = new RefreshLayout(hostActivity);
            // 下拉刷新支持
            if (refreshEnabled) {
                refreshLayout.setRefreshHeader(new RefreshHeader(hostActivity));
                refreshLayout.setOnRefreshListener(this::onRefresh);
            }
            // 上拉加载更多支持
            if (loadMoreEnabled) {
                refreshLayout.setRefreshFooter(new LoadMoreFooter(hostActivity));
                // Automatic load-more is turned off, so the footer fires onLoadMore only on an
                // explicit pull-up or when the page calls startLoadMore.
                refreshLayout.setEnableAutoLoadMore(false);
                refreshLayout.setOnLoadMoreListener(this::onLoadMore);
            }
            ViewGroup.LayoutParams refreshParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            refreshLayout.addView(webView, refreshParams);
            rootLayout.addView(refreshLayout, 0, rootParams);
        } else {
            rootLayout.addView(webView, 0, rootParams);
        }

        if (pageUri != null && !pageUri.isEmpty()) {
            if (pageUri.startsWith("http://") || pageUri.startsWith("https://") || pageUri.startsWith("www.")) {
                loadErrorPage("错误的调用", "禁止访问远程页面", "请使用PageManager.openUrl(...)打开远程页面");
            } else {
                // 加载HybridX对应的页面
                loadPageUrl();
            }
        } else {
            loadErrorPage("未指定页面", "未指定要载入的页面", "请通过Manifest文件或PageManager的open()/openForResult()方法指定要加载的页面");
        }
    }

    /**
     * 页面上拉加载更多
     *
     * @param refreshLayout 下拉刷新布局
     */
    private void onLoadMore(@NonNull RefreshHandle refreshLayout) {
        Log.d(logTag, "onLoadMore()");
        // Unlike onRefresh, which leaves the header open until the page calls stopRefresh,
        // load-more is finished here with finishLoadMore(2000) before the page is even notified.
        refreshLayout.finishLoadMore(2000);
        if (bridge != null) {
            bridge.notifyPageLoadMore();
        }
    }

    /**
     * 页面下拉刷新
     *
     * @param refreshLayout 下拉刷新布局
     */
    private void onRefresh(@NonNull RefreshHandle refreshLayout) {
        Log.d(logTag, "onRefresh()");
        if (bridge != null) {
            bridge.notifyPageRefresh();
        }
    }

    /**
     * 在页面中显示Toast消息
     *
     * @param text 要显示的文本内容
     */
    private void showToast(String text) {
        // Uses hostActivity as its context, so it depends on setPageHost having run; the toast is
        // centred on screen.
        Toast toast = Toast.makeText(hostActivity, text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * 通知媒体库扫描文件
     *
     * @param uri 文件Uri地址
     */
    private void scanMediaFile(Uri uri) {
        // Callers send this only on versions below Android N. The broadcast asks the media scanner
        // to index the captured or cropped file so it shows up in the gallery.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        hostActivity.sendBroadcast(mediaScanIntent);
    }

    /**
     * 显示错误页面
     *
     * @param title   标题
     * @param name    名称
     * @param message 错误信息
     */
    private void loadErrorPage(String title, String name, String message) {
        // The three strings are placed into a fixed HTML template whose viewport stops scaling. It
        // is loaded with a null base URL, so the error page is not tied to the asset root.
        String html = String.format("<html><head><title>%s</title><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0, user-scalable=no\"/></head><body>ERROR: %s。<br><br>%s</body></html>", title, name, message);
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    /**
     * 根据页面返回进行刷新页面标题
     *
     * @param title 页面返回的标题名称
     */
    private void updateTitle(String title) {
        if (title != null && !title.contains(".htm") && !title.startsWith("file://") && !title.startsWith("http://") && !title.startsWith("https://")) {
            if (listener != null) {
                listener.onTopBarSetTitle(title, null);
            }
        }
    }

    /**
     * 页面底层映射对象的回调处理
     */
    private class PageBridgeCallback implements BridgeCallback {
        /**
         * Returns the field's value at the moment the bridge asks, so params set after initWebView
         * are still seen.
         */
        @Override
        public String getPageParams() {
            return pageParams;
        }

        @Override
        public void setTopBarBackgroundColor(String color) {
            if (listener != null) {
                listener.onTopBarSetBackgroundColor(color);
            }
        }

        @Override
        public void setTopBarTitle(String title, String subTitle) {
            if (listener != null) {
                listener.onTopBarSetTitle(title, subTitle);
            }
        }

        @Override
        public void setTopBarTitleTabs(JSONArray titleTabs, int index) {
            if (listener != null) {
                listener.onTopBarSetTitleTabs(titleTabs, index);
            }
        }

        @Override
        public void showTopBar(boolean animate) {
            if (listener != null) {
                listener.onTopBarShow(animate);
            }
        }

        @Override
        public void showLoading() {
            // progressBar comes from the inflated layout, so no null check is needed. hideLoading
            // below reverses this by setting GONE.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void setTopBarForegroundStyle(String style) {
            if (listener != null) {
                listener.onTopBarSetForegroundStyle(style);
            }
        }

        @Override
        public void fireEvent(String name, String data) {
            if (listener != null) {
                listener.onPageEvent(name, data);
            }
        }

        @Override
        public void setTopBarTitleOptions(JSONArray optionTitles, int index) {
            if (listener != null) {
                listener.onTopBarSetTitleOptions(optionTitles, index);
            }
        }

        @Override
        public void hideTopBar(boolean animate) {
            if (listener != null) {
                listener.onTopBarHide(animate);
            }
        }

        @Override
        public void hideLoading() {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void setFullScreen(boolean isFullScreen) {
            if (listener != null) {
                listener.onPageSetFullScreen(isFullScreen);
            }
        }

        @Override
        public void startRefresh() {
            // Does nothing when neither refresh nor load-more was enabled at initWebView time,
            // because then there is no refreshLayout. The WebView is scrolled to the top before
            // the header is opened.
            if (refreshLayout != null) {
                // 先滚动到顶部再开始刷新
                if (webView != null) {
                    webView.scrollTo(0, 0);
                }
                refreshLayout.autoRefresh();
            }
        }

        @Override
        public void stopRefresh() {
            if (refreshLayout != null) {
                refreshLayout.finishRefresh();
            }
        }

        @Override
        public void startLoadMore() {
            // Like startRefresh, this needs a RefreshLayout. The WebView is scrolled with a very
            // large vertical offset before autoLoadMore opens the footer.
            if (refreshLayout != null) {
                // 先滚动到底部再开始加载更多
                if (webView != null) {
                    webView.scrollTo(0, 100000);
                }
                refreshLayout.autoLoadMore();
            }
        }

        @Override
        public void stopLoadMore() {
            if (refreshLayout != null) {
                refreshLayout.finishLoadMore();
            }
        }

        @Override
        public void invalidateTopBarMenu() {
            if (listener != null) {
                listener.onTopBarMenuInvalidate();
            }
        }

        @Override
        public void handleBackPressed() {
            if (listener != null) {
                listener.onPageBack();
            }
        }

        @Override
        public void setCallbackId(int id) {
            // Holds the id that handleActivityResult reports under for codes 2001 to 2008. Only
            // one request can be pending at a time, so a newer capture or pick overwrites the id
            // of one that has not yet returned.
            callbackId = id;
        }

        @Override
        public void setCameraUri(Uri uri) {
            // The capture target used by codes 2001 to 2003. It is also what those branches delete
            // when the capture is cancelled.
            cameraUri = uri;
        }
    }

    /**
     * 下载支持
     */
    private class DownloadHandler implements DownloadListener {
        /**
         * The app never downloads anything itself: the URL is handed to any activity that can view
         * it. If none exists, a toast shows the not-found message followed by the MIME type.
         */
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            // 启动浏览器,由浏览器进行下载
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            try {
                hostActivity.startActivity(i);
            } catch (ActivityNotFoundException e) {
                showToast(hostActivity.getString(R.string.app_not_found) + mimetype);
            }
        }
    }

    /**
     * HybridX的WebChromeClient扩展对象
     */
    public class HybridChromeClient extends WebChromeClient {
        /**
         * Full Screen对应的CustomViewCallback
         */
        private CustomViewCallback customViewCallback = null;

        /**
         * 页面请求关闭窗体事件
         */
        @Override
        public void onCloseWindow(WebView window) {
            // Script-initiated close goes back one history entry in the main WebView, and nothing
            // happens when there is no history.
            Log.d("HybridWebChromeClient", "HybridWebChromeClient.onCloseWindow()");
            if (webView.canGoBack()) {
                webView.goBack();
            }
        }

        /**
         * 页面请求新窗体事件
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
            Log.d("HybridWebChromeClient", "HybridWebChromeClient.onCreateWindow()");

            // The child WebView is never shown. It only serves as the transport target so that the
            // first URL the new window would load can be caught. That URL is routed through a new
            // HybridWebViewClient against the main webView, so local files open in place and
            // remote ones go to RemoteActivity, and then the child is destroyed.
            WebView childWebView = new WebView(view.getContext());
            childWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Log.d("HybridWebChromeClient", "HybridWebChromeClient.onCreateWindow() ==> shouldOverrideUrlLoading() url=" + url);
                    // 新窗体的地址与页面内的链接走同样的路由，外部地址不在带桥接的主视图中加载
                    new HybridWebViewClient().shouldOverrideUrlLoading(webView, url);
                    childWebView.destroy();
                    return true;
                }
            });

            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(childWebView);
            resultMsg.sendToTarget();

            // Returning true tells the WebView that a window was provided through the transport,
            // which completes the window.open request.
            return true;
        }

        @Override
        public void onHideCustomView() {
            // decorView is the container onShowCustomView swapped the WebView out of, either
            // rootLayout or refreshLayout. Putting the WebView back at index 0 keeps it behind its
            // siblings. customViewCallback is always set together with customView, so it is
            // non-null here.
            if (customView == null) {
                return;
            }

            // Remove the custom view from its container.
            ViewGroup decorView = (ViewGroup) customView.getParent();
            decorView.removeView(customView);
            customView = null;

            // Show the content view.
            decorView.addView(webView, 0);

            // Call back
            customViewCallback.onCustomViewHidden();

            if (listener != null) {
                listener.onPageSetFullScreen(false);
            }
        }

        @Override
        public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
            // Returning true means the app shows the dialog, and the JsResult must be confirmed or
            // cancelled exactly once for the script to continue. This dialog can be dismissed with
            // back, which cancels the result.
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(hostActivity);
            alertDialog.setTitle(hostActivity.getString(R.string.widget_alert));
            alertDialog.setMessage(message);
            alertDialog.setPositiveButton(android.R.string.ok, (dialog, which) -> result.confirm());
            alertDialog.setOnCancelListener(dialog -> result.cancel());
            alertDialog.create();
            alertDialog.show();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, final String message, final JsResult result) {
            // The dialog can't be dismissed with back, so only OK (confirm) or the neutral Cancel
            // button (cancel) can settle the result.
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(hostActivity);
            alertDialog.setTitle(hostActivity.getString(R.string.widget_confirm));
            alertDialog.setMessage(message);
            alertDialog.setCancelable(false);
            alertDialog.setPositiveButton(android.R.string.ok, (dialog, which) -> result.confirm());
            alertDialog.setNeutralButton(android.R.string.cancel, (dialog, which) -> result.cancel());
            alertDialog.create();
            alertDialog.show();
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
            // A vertical LinearLayout with padding wraps the EditText. The dialog is shown first,
            // and then the default value is filled in with the cursor at its end and focus given
            // to the field. OK returns the edited text and Cancel cancels.
            LinearLayout linearLayout = new LinearLayout(hostActivity);
            linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setPadding(20, 30, 20, 25);

            final EditText input = new EditText(hostActivity);
            input.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            input.setFocusable(true);
            input.setFocusableInTouchMode(true);
            linearLayout.addView(input);

            AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
            builder.setTitle(message);
            builder.setView(linearLayout);
            builder.setCancelable(false);
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> result.confirm(input.getText().toString()));
            builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> result.cancel());
            builder.create();
            builder.show();

            input.setText(defaultValue);
            input.setSelection(defaultValue.length());
            input.requestFocus();
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // Passes the document title through updateTitle, which drops titles that look like
            // file names or URLs before they reach the listener.
            updateTitle(title);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // if a view already exists then immediately terminate the new one
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }

            // Add the custom view to its container.
            view.setBackgroundColor(Color.BLACK);
            // The full-screen view replaces the WebView inside the WebView's current parent rather
            // than in the window's decor. The listener is then told to go full screen, and
            // customView makes handleBackPress leave full screen instead of notifying the page.
            ViewGroup decorView = (ViewGroup) webView.getParent();
            decorView.removeView(webView);
            decorView.addView(view);
            customView = view;
            customViewCallback = callback;

            if (listener != null) {
                listener.onPageSetFullScreen(true);
            }
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, FileChooserParams fileChooserParams) {
            // The callback is kept until handleActivityResult sees code 2000, so the host must
            // forward that result. If no activity can handle the intent, the callback is dropped
            // and false tells the WebView no chooser was shown.
            filePathCallback = valueCallback;
            Intent intent = fileChooserParams.createIntent();
            try {
                hostActivity.startActivityForResult(intent, 2000);
            } catch (ActivityNotFoundException e) {
                filePathCallback = null;
                return false;
            }
            return true;
        }
    }

    /**
     * HybridX的WebViewClient扩展对象
     */
    public class HybridWebViewClient extends WebViewClient {

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            Log.d("HybridViewClient", "onLoadResource() url: " + url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs after every page finish. It turns image loading back on, adds the zoom-blocking
            // viewport meta tag when zoomDisabled is set, and pushes the finished page's title
            // through updateTitle.
            super.onPageFinished(view, url);
            Log.d("HybridViewClient", "onPageFinished() url: " + url);

            WebSettings webSettings = view.getSettings();
            if (! webSettings.getLoadsImagesAutomatically()) {
                webSettings.setLoadsImagesAutomatically(true);
            }

            if (zoomDisabled) {
                final String disableZoom = "javascript:(function(){var e=document.createElement('meta');e.name='viewport';e.content=\"width=device-width," +
                        "initial-scale=1.0,maximum-scale=1.0,minimum-scale=1.0,user-scalable=no\";document.getElementsByTagName('head')[0].appendChild(e);})()";
                // The script appends a second viewport meta tag to head after load. It runs only
                // when zoomDisabled is set, and its result is not awaited.
                view.evaluateJavascript(disableZoom, null);
            }

            String title = view.getTitle();
            updateTitle(title);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap bitmap) {
            super.onPageStarted(view, url, bitmap);
            Log.d("HybridViewClient", "onPageStarted() url: " + url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // The platform's description text is shown to the user as a toast, and the error page
            // itself is left to the WebView.
            showToast(description);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // 证书校验失败时不加载页面内容
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Routing depends only on the scheme. file loads in this view and returns true. http
            // and https go to RemoteActivity through the "uri" extra, so remote pages never load
            // in the view that exposes HybridX. tel and sms need their permission, and if it is
            // missing a request is made with code 2100 or 2102 and the link is not opened on this
            // tap. mailto and geo go to outside apps. Any other scheme returns false, so the
            // WebView loads it itself.
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            if ("file".equals(scheme)) {
                view.loadUrl(url);
            } else if ("http".equals(scheme) || "https".equals(scheme)) {
                // 通过RemoteActivity打开外部地址
                Intent intent = new Intent(hostActivity, RemoteActivity.class);
                intent.putExtra("uri", url);
                try {
                    hostActivity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e("HybridViewClient", "RemoteActivity Not Found");
                }
            } else if ("tel".equals(scheme)) {
                // 打电话
                if (EasyPermissions.hasPermissions(hostActivity, "android.permission.CALL_PHONE")) {
                    Intent i = new Intent(Intent.ACTION_DIAL);
                    i.setData(Uri.parse(url));
                    try {
                        hostActivity.startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        showToast(hostActivity.getString(R.string.app_not_found_tel));
                    }
                } else {
                    EasyPermissions.requestPermissions(hostActivity, hostActivity.getString(R.string.perm_call_phone_needed),
                            2100, "android.permission.CALL_PHONE");
                }
            } else if ("sms".equals(scheme)) {
                // 发短信
                if (EasyPermissions.hasPermissions(hostActivity, "android.permission.SEND_SMS")) {
                    Intent i = new Intent(Intent.ACTION_SENDTO);
                    i.setData(Uri.parse(url));
                    try {
                        hostActivity.startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        showToast(hostActivity.getString(R.string.app_not_found_sms));
                    }
                } else {
                    EasyPermissions.requestPermissions(hostActivity, hostActivity.getString(R.string.perm_send_sms_needed),
                            2102, "android.permission.SEND_SMS");
                }
            } else if ("mailto".equals(scheme)) {
                // 发邮件
                Intent i = new Intent(Intent.ACTION_SENDTO);
                i.setData(Uri.parse(url));
                try {
                    hostActivity.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    showToast(hostActivity.getString(R.string.app_not_found_mail));
                }
            } else if ("geo".equals(scheme)) {
                // 看地图
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                try {
                    hostActivity.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    showToast(hostActivity.getString(R.string.app_not_found_map));
                }
            } else {
                return false;
            }
            return true;
        }
    }
}
