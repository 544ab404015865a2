package org.syvarel.hybridx.views.refresh.header;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import org.syvarel.hybridx.views.refresh.RefreshLayout;

/**
 * The header above the content that tells the pull-down state in words.
 */
public class RefreshHeader extends TextView implements RefreshLayout.StateView {

    public RefreshHeader(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        onStateChanged(RefreshLayout.State.NONE);
    }

    @Override
    public void onStateChanged(RefreshLayout.State state) {
        switch (state) {
            case RELEASE:
                setText("释放立即刷新");
                break;
            case RUNNING:
                setText("正在刷新...");
                break;
            case FINISHED:
                setText("刷新完成");
                break;
            default:
                setText("下拉可以刷新");
        }
    }
}
