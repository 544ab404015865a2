package org.syvarel.hybridx.views.picker.task;

import static org.junit.Assert.assertEquals;
import static org.syvarel.hybridx.views.mediapicker.activity.MediaPickActivityTest.addMedia;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.syvarel.hybridx.views.mediapicker.activity.MediaPickActivityTest.MediaProvider;
import org.syvarel.hybridx.views.picker.manager.MediaCache;
import org.syvarel.hybridx.views.picker.model.MediaFolder;
import org.syvarel.hybridx.views.picker.model.MediaItem;

@RunWith(RobolectricTestRunner.class)
public class MediaScanTaskTest {

    private static List<String> describe(List<MediaFolder> folders) {
        List<String> lines = new ArrayList<>();
        for (MediaFolder folder : folders) {
            StringBuilder line = new StringBuilder(folder.getName() + ":");
            for (MediaItem item : folder.getItems()) {
                line.append(' ').append(item.getUri().getLastPathSegment()).append(item.getType().name().charAt(0))
                        .append(item.getDuration() > 0 ? "/" + item.getDuration() : "");
            }
            lines.add(line.toString());
        }
        return lines;
    }

    @Test
    public void foldersHoldEverythingNewestFirstThenEachBucket() {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        addMedia(images, 1, "Camera", 100, 0);
        addMedia(images, 2, "Screenshots", 300, 0);
        addMedia(images, 3, "Camera", 200, 0);
        addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 4, "Camera", 250, 5000);
        MediaItem crop = new MediaItem();
        crop.setUri(Uri.parse("content://com.talsaza.htqh.fileprovider/pictures/crop/9"));
        crop.setDateAdded(200);
        MediaCache.getInstance().getItems().add(crop);

        List<List<MediaFolder>> results = new ArrayList<>();
        new MediaScanTask(context, results::add).run();
        new VideoScanTask(context, results::add).run();
        MediaCache.getInstance().clear();
        new ImageScanTask(context, results::add).run();

        assertEquals(Arrays.asList("全部: 2I 4V/5000 9I 3I 1I", "Camera: 4V/5000 3I 1I", "Screenshots: 2I"),
                describe(results.get(0)));
        assertEquals(Arrays.asList("全部: 4V/5000", "Camera: 4V/5000"), describe(results.get(1)));
        assertEquals(Arrays.asList("全部: 2I 3I 1I", "Camera: 3I 1I", "Screenshots: 2I"), describe(results.get(2)));
    }
}
