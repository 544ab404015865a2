/*
 * Passes both constructors straight to WebView and adds no behaviour of its own, so it renders and
 * runs scripts exactly as a plain WebView does.
 */
package org.syvarel.hybridx.views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView of HybridX pages, created in code or inflated from a layout.
 */
public class HxWebView extends WebView {

    public HxWebView(Context context) {
        super(context);
    }

    public HxWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
