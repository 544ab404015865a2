/*
 * A LinearLayout that centers a ProgressBar.
 */
package com.beldavia.common.view;

import android.app.Activity;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * 页面加载完成前显示的加载视图：w×h区域正中的进度圈
 */
public class LLoading extends LinearLayout {

    public LLoading(Activity activity, int w, int h) {
        super(activity);
        setGravity(Gravity.CENTER);
        // Example: w = 1080 and h = 1920 give a 180-pixel square spinner, a sixth of the shorter
        // side.
        int size = Math.min(w, h) / 6;
        addView(new ProgressBar(activity), new LayoutParams(size, size));
    }
}
