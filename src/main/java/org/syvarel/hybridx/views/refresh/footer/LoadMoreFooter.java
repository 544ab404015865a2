package org.syvarel.hybridx.views.refresh.footer;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import org.syvarel.hybridx.views.refresh.RefreshLayout;

/**
 * The footer below the content that tells the pull-up state in words.
 */
public class LoadMoreFooter extends TextView implements RefreshLayout.StateView {

    public LoadMoreFooter(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        onStateChanged(RefreshLayout.State.NONE);
    }

    @Override
    public void onStateChanged(RefreshLayout.State state) {
        switch (state) {
            case RELEASE:
                setText("释放立即加载");
                break;
            case RUNNING:
                setText("正在加载...");
                break;
            case FINISHED:
                setText("加载完成");
                break;
            default:
                setText("上拉加载更多");
        }
    }
}
