/*
 * Creates the full-screen RelativeLayout that becomes an activity's content view and returns it so
 * callers can add child views.
 */
package com.beldavia.common.layout;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * 开户界面的根布局
 */
public class MyRelativeLayout {

    /**
     * 创建充满界面的根布局并设为activity的内容
     */
    public static RelativeLayout initLayoutImg(Activity activity) {
        RelativeLayout layout = new RelativeLayout(activity);
        // Replaces whatever content view the activity had before.
        activity.setContentView(layout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return layout;
    }
}
