/*
 * Supplies the header's four texts in the order StateText requires: idle, release, running,
 * finished.
 */
package org.syvarel.hybridx.views.refresh.header;

import android.content.Context;

import org.syvarel.hybridx.views.refresh.RefreshLayout;

/**
 * The header above the content that tells the pull-down state in words.
 */
public class RefreshHeader extends RefreshLayout.StateText {

    public RefreshHeader(Context context) {
        super(context, "下拉可以刷新", "释放立即刷新", "正在刷新...", "刷新完成");
    }
}
