/*
 * Reports every finished page load to MyHandle as message -101, after WebView's default handling.
 */
package com.beldavia.app.cfmmckh.webview;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.beldavia.common.handle.MyHandle;

/**
 * 开户页面的WebViewClient：页面加载完成时通知MyHandle(-101)
 */
public class BeldaviaWebViewClient extends WebViewClient {

    public BeldaviaWebViewClient(Context context) {
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // onPageFinished can fire more than once for one navigation, such as after redirects, so
        // this message may arrive repeatedly.
        MyHandle.getMyHandle().sendEmptyMessage(-101);
    }
}
