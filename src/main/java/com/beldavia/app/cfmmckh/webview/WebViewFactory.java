/*
 * Builds a full-size WebView with JavaScript, DOM storage, file access, zoom controls and
 * multi-window support turned on, and an app cache stored in the app's cache directory. Page loads
 * go through BeldaviaWebViewClient, and JavaScript alert() is shown as a toast.
 */
package com.beldavia.app.cfmmckh.webview;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.beldavia.common.utils.CacheUtil;

public class WebViewFactory {

    public static WebView createWebView(final Context context) {
        Log.e("alert", "activitye:" + context);
        WebView webView = new WebView(context);//创建webView
        webView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        WebSettings settings = webView.getSettings();

        //支持多窗口
        settings.setSupportMultipleWindows(true);
        //耗时的优先级调高点,可以加快页面加载的时间
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        //显示webView自带的放大缩小
        settings.setBuiltInZoomControls(true);
        //支持javaScript
        settings.setJavaScriptEnabled(true);
        //使能通过js打开新窗口
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        //设置DOM存储API的启用
        settings.setDomStorageEnabled(true);
        //设置应用缓存内容的最大大小
        settings.setAppCacheMaxSize(1024 * 1024 * 5);
        //设置应用缓存API的缓存路径
        settings.setAppCachePath(CacheUtil.getAppCacheDir(context));
        //设置WebView是否应该访问文件系统上的文件
        settings.setAllowFileAccess(true);
        //设置是否为应用程序缓存API启用应用程序缓存支持
        settings.setAppCacheEnabled(true);
        //默认缓存模式(LOAD_DEFAULT)
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android 8.0 and above, the renderer's priority is bound to the app, and the
            // second argument waives that when the view is not visible.
            webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_BOUND, true);
        }
        webView.setWebViewClient(new BeldaviaWebViewClient(context));
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        //设置WebChromeClient,处理JavaScript的alert对话框
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                //alert
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                // The alert is confirmed at once, so the page's script carries on without waiting
                // for the user.
                result.confirm();
                return true;
            }

        });

        return webView;
    }

}
