/*
 * Supplies the footer's four texts in the order StateText requires: idle, release, running,
 * finished.
 */
package org.syvarel.hybridx.views.refresh.footer;

import android.content.Context;

import org.syvarel.hybridx.views.refresh.RefreshLayout;

/**
 * The footer below the content that tells the pull-up state in words.
 */
public class LoadMoreFooter extends RefreshLayout.StateText {

    public LoadMoreFooter(Context context) {
        super(context, "上拉加载更多", "释放立即加载", "正在加载...", "加载完成");
    }
}
