/*
 * Loads thumbnails and previews for the picker. load shows a cached bitmap at once, or clears the
 * view and decodes on TaskExecutor, then posts the result to the main thread. The view's tag
 * records the last key asked for, so a late result for a reused view is dropped. One cache serves
 * every load until release empties it.
 */
package org.syvarel.hybridx.views.picker.holder;

import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.util.LruCache;
import android.util.Size;
import android.widget.ImageView;

import org.syvarel.hybridx.utils.BitmapDecoder;
import org.syvarel.hybridx.views.picker.executor.TaskExecutor;
import org.syvarel.hybridx.views.picker.model.MediaItem;

/**
 * Holds the activity that opens the picker; the picker's screens load their thumbnails and
 * previews through it, decoded off the main thread and kept in a memory cache until release().
 */
public class ActivityHolder {

    private final Activity activity;
    private final LruCache<String, Bitmap> cache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };

    public ActivityHolder(Activity activity) {
        this.activity = activity;
    }

    /**
     * Shows the item in view, about size pixels on its longer side. A view bound to another item
     * before the decoding ends keeps that one.
     */
    public void load(ImageView view, MediaItem item, int size) {
        // Size is part of the key, so a grid thumbnail and a full preview of one item are cached
        // apart, as the Uri followed by "#1080" or "#2340".
        String key = item.getUri() + "#" + size;
        view.setTag(key);
        Bitmap bitmap = cache.get(key);
        // On a miss this sets null, clearing whatever the view showed for an earlier item.
        view.setImageBitmap(bitmap);
        if (bitmap != null) {
            return;
        }
        ContentResolver resolver = activity.getContentResolver();
        TaskExecutor.getInstance().execute(() -> {
            Bitmap loaded = decode(resolver, item, size);
            if (loaded != null) {
                // A null result is not cached, so a later load tries again.
                cache.put(key, loaded);
                activity.runOnUiThread(() -> {
                    if (key.equals(view.getTag())) {
                        view.setImageBitmap(loaded);
                    }
                });
            }
        });
    }

    public void release() {
        cache.evictAll();
    }

    private static Bitmap decode(ContentResolver resolver, MediaItem item, int size) {
        try {
            if (item.getType() == MediaItem.Type.IMAGE) {
                return BitmapDecoder.decode(resolver, item.getUri(), size);
            }
            // Before Q the MINI_KIND thumbnail is looked up by the MediaStore id, and size is not
            // used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return resolver.loadThumbnail(item.getUri(), new Size(size, size), null);
            }
            return MediaStore.Video.Thumbnails.getThumbnail(resolver, item.getId(),
                    MediaStore.Video.Thumbnails.MINI_KIND, null);
        } catch (Exception e) {
            Log.w("ActivityHolder", "decode " + item.getUri() + ": " + e);
            return null;
        }
    }
}
