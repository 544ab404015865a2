/*
 * Adds nothing to ViewPager, and has only the two-argument constructor, so it is built by layout
 * inflation or with an explicit AttributeSet.
 */
package org.syvarel.hybridx.views.mediapicker.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The preview's pager.
 */
public class HackyViewPager extends ViewPager {

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
