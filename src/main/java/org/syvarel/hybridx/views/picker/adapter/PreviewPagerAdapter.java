/*
 * Builds the preview pager's pages on demand. Each page is a FrameLayout holding a full-size
 * ImageView filled through the session's ActivityHolder, plus a centered play button for videos.
 * Clicks on either are passed to the PreviewListener with the page's position. The page view
 * itself is the ViewPager's key object. Because getItemPosition answers POSITION_NONE, every
 * notifyDataSetChanged rebuilds all pages, so their captured positions match the list again.
 */
package org.syvarel.hybridx.views.picker.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

import org.syvarel.hybridx.views.picker.manager.PickerConfig;
import org.syvarel.hybridx.views.picker.model.MediaItem;

/**
 * One page per item: the whole image (a video's frame) fitted to the screen, with a play button
 * over videos.
 */
public class PreviewPagerAdapter extends PagerAdapter {

    public interface PreviewListener {
        void onItemClick(View view, int position);

        void onVideoPlayClick(View view, int position);
    }

    private final Context context;
    private final List<MediaItem> items;
    private final int imageSize;
    private PreviewListener previewListener;

    public PreviewPagerAdapter(Context context, List<MediaItem> items) {
        this.context = context;
        this.items = items;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The longer screen side is used, so one cache key serves both orientations; a 1080 by
        // 2340 screen gives 2340 either way.
        this.imageSize = Math.max(metrics.widthPixels, metrics.heightPixels);
    }

    public void setPreviewListener(PreviewListener previewListener) {
        this.previewListener = previewListener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the page view itself, so the key object and the view are the
        // same.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        MediaItem item = items.get(position);
        FrameLayout page = new FrameLayout(context);
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        PickerConfig.getInstance().getCache().load(image, item, imageSize);
        // position is captured when the page is built; it stays right only because a data change
        // rebuilds every page.
        image.setOnClickListener(v -> previewListener.onItemClick(v, position));
        page.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (item.getType() == MediaItem.Type.VIDEO) {
            ImageView play = new ImageView(context);
            play.setImageResource(android.R.drawable.ic_media_play);
            play.setOnClickListener(v -> previewListener.onVideoPlayClick(v, position));
            // Added after the image so it draws on top, centered at its own drawable size.
            page.addView(play, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    /**
     * Every page is rebuilt on a change, since an item inserted (a crop) moves the ones after it.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }
}
