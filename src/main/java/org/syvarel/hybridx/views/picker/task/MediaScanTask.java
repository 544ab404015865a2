/*
 * Runs on a worker thread. run collects the session's crops and MediaStore rows into one list and
 * a map keyed by bucket name, sorts both newest first, and calls the callback once. query reads
 * one collection at a time and appends each row to the shared list and to its bucket. Because
 * images are queried before videos, image buckets are met first. Subclasses choose images, videos
 * or both through the package-private constructor.
 */
package org.syvarel.hybridx.views.picker.task;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.syvarel.hybridx.R;
import org.syvarel.hybridx.views.picker.listener.MediaLoadCallback;
import org.syvarel.hybridx.views.picker.manager.MediaCache;
import org.syvarel.hybridx.views.picker.model.MediaFolder;
import org.syvarel.hybridx.views.picker.model.MediaItem;

/**
 * Lists the device's images and videos from MediaStore, newest first, and hands the callback a
 * folder of everything followed by one folder per bucket (in the order the buckets first appear).
 */
public class MediaScanTask implements Runnable {

    private final Context context;
    private final MediaLoadCallback callback;
    private final boolean images;
    private final boolean videos;

    public MediaScanTask(Context context, MediaLoadCallback callback) {
        this(context, callback, true, true);
    }

    MediaScanTask(Context context, MediaLoadCallback callback, boolean images, boolean videos) {
        this.context = context;
        this.callback = callback;
        this.images = images;
        this.videos = videos;
    }

    @Override
    public void run() {
        List<MediaItem> all = new ArrayList<>();
        // LinkedHashMap keeps buckets in the order first met; a bucket name that occurs among both
        // images and videos becomes one folder.
        Map<String, List<MediaItem>> buckets = new LinkedHashMap<>();
        if (images) {
            // This session's crops are images that MediaStore does not list.
            all.addAll(MediaCache.getInstance().getItems());
            query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaItem.Type.IMAGE, all, buckets);
        }
        if (videos) {
            query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaItem.Type.VIDEO, all, buckets);
        }
        List<MediaFolder> folders = new ArrayList<>();
        // With nothing found, the callback gets an empty list rather than an empty all-media
        // folder.
        if (!all.isEmpty()) {
            Comparator<MediaItem> newestFirst = (a, b) -> Long.compare(b.getDateAdded(), a.getDateAdded());
            // Crops, images and videos are appended in separate runs, so a sort is needed here.
            // List.sort is stable, so items with equal dateAdded keep their appending order.
            all.sort(newestFirst);
            folders.add(new MediaFolder(context.getString(R.string.all_media), all));
            for (Map.Entry<String, List<MediaItem>> bucket : buckets.entrySet()) {
                // A bucket holding both images and videos was filled in two runs, so it is sorted
                // again as well.
                bucket.getValue().sort(newestFirst);
                folders.add(new MediaFolder(bucket.getKey(), bucket.getValue()));
            }
        }
        callback.onFoldersLoaded(folders);
    }

    private void query(Uri base, MediaItem.Type type, List<MediaItem> all, Map<String, List<MediaItem>> buckets) {
        // The column indexes read below follow this order: 0 id, 1 bucket, 2 date added, 3 size,
        // and 4 duration for videos only.
        String[] projection = type == MediaItem.Type.VIDEO
                ? new String[]{MediaStore.MediaColumns._ID, MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME,
                        MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.SIZE, MediaStore.Video.VideoColumns.DURATION}
                : new String[]{MediaStore.MediaColumns._ID, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                        MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.SIZE};
        try (Cursor cursor = context.getContentResolver().query(base, projection, null, null,
                MediaStore.MediaColumns.DATE_ADDED + " DESC")) {
            // A null cursor skips the loop; try-with-resources closes a non-null cursor even if a
            // read throws.
            while (cursor != null && cursor.moveToNext()) {
                long id = cursor.getLong(0);
                long duration = type == MediaItem.Type.VIDEO ? cursor.getLong(4) : 0;
                // The Uri is the collection Uri with the id appended, so id 42 gives that
                // collection's Uri ending in /42.
                MediaItem item = new MediaItem(id, ContentUris.withAppendedId(base, id), type, duration,
                        cursor.getLong(2), cursor.getLong(3));
                all.add(item);
                String bucket = cursor.getString(1);
                // Rows without a bucket name are grouped under the empty string.
                buckets.computeIfAbsent(bucket == null ? "" : bucket, k -> new ArrayList<>()).add(item);
            }
        }
    }
}
