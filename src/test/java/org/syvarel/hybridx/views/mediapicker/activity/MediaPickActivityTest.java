/*
 * Tests MediaPickActivity against a content provider registered under MediaStore's authority.
 * setUp fills the provider with three images. openPicker starts the picker through
 * MediaPickerBuilder and waits until the grid is filled. The tests then click cells, run the crop
 * or preview activity the picker starts for a result, and hand that result back. pickedUris reads
 * the URIs the picker returned. The last test puts a stale item into MediaCache to check that a
 * new scan does not list it.
 */
package org.syvarel.hybridx.views.mediapicker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.syvarel.hybridx.R;
import org.syvarel.hybridx.views.imagecropper.CropImage;
import org.syvarel.hybridx.views.imagecropper.CropImageActivity;
import org.syvarel.hybridx.views.picker.MediaPickerBuilder;
import org.syvarel.hybridx.views.picker.adapter.MediaAdapter;
import org.syvarel.hybridx.views.picker.holder.ActivityHolder;
import org.syvarel.hybridx.views.picker.manager.MediaCache;
import org.syvarel.hybridx.views.picker.model.MediaItem;

@RunWith(RobolectricTestRunner.class)
public class MediaPickActivityTest {

    /** MediaStore's provider for the tests: rows as inserted, every item's bytes from one file. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Rows are kept per URI path, so the images and video tables stay separate.
         */
        final Map<String, List<ContentValues>> rows = new HashMap<>();
        File file;

        @Override public boolean onCreate() { return true; }

        /**
         * Selection, arguments and sort order are ignored, so rows come back in insertion order.
         * Each column follows the projection, and a column a row lacks reads as null.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (ContentValues values : rows.getOrDefault(uri.getPath(), new ArrayList<>())) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < row.length; i++) row[i] = values.get(projection[i]);
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.computeIfAbsent(uri.getPath(), k -> new ArrayList<>()).add(values);
            // Every inserted row must carry _id; without it getAsLong gives null and unboxing it
            // throws.
            return ContentUris.withAppendedId(uri, values.getAsLong("_id"));
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // With no file set, every open fails, which is how the unreadable-image test makes the
            // crop fail.
            if (file == null) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    public static Uri addMedia(Uri table, long id, String bucket, long dateAdded, long duration) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("bucket_display_name", bucket);
        values.put("date_added", dateAdded);
        values.put("_size", 1000L);
        values.put("duration", duration);
        return RuntimeEnvironment.getApplication().getContentResolver().insert(table, values);
    }

    private MediaProvider provider;
    private final List<Uri> images = new ArrayList<>();
    private MediaPickActivity picker;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps the roots it read, which were another test's storage folders
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        provider = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        provider.file = File.createTempFile("photo", ".jpg");
        Files.write(provider.file.toPath(), new byte[]{1, 2, 3});
        for (int i = 1; i <= 3; i++) {
            // Ids 1 to 3 get date_added 99, 98 and 97, so the newest image is also the first in
            // images.
            images.add(addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, i, "Camera", 100 - i, 0));
        }
    }

    private void openPicker(int maxCount, boolean edit) throws InterruptedException {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MediaPickerBuilder.create().showImage(true).showVideo(false).setMaxCount(maxCount).showCamera(true)
                .setActivityHolder(new ActivityHolder(host)).setEditable(edit).start(host, 2007);
        picker = Robolectric.buildActivity(MediaPickActivity.class, shadowOf(host).getNextStartedActivity())
                .setup().get();
        RecyclerView grid = picker.findViewById(R.id.rv_main_images);
        // Scanning runs off the main thread, so this polls up to 500 rounds of 10 ms until the
        // grid has items. The extra 100 ms idle lets delayed posts settle.
        for (int i = 0; i < 500 && grid.getAdapter().getItemCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * An id of 0 clicks the whole cell; any other id clicks that view inside the cell.
     */
    private void click(int position, int id) {
        RecyclerView grid = picker.findViewById(R.id.rv_main_images);
        View cell = grid.findViewHolderForAdapterPosition(position).itemView;
        (id == 0 ? cell : cell.findViewById(id)).performClick();
    }

    private List<Uri> pickedUris() {
        // Fails unless the picker has finished with RESULT_OK, then returns the
        // selected-media-uris extra.
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        return shadowOf(picker).getResultIntent().getParcelableArrayListExtra("selected-media-uris");
    }

    @Test
    public void multiPickReturnsChosenUrisAndRefusesOneOverTheCap() throws Exception {
        openPicker(2, false);
        click(2, R.id.iv_item_check);
        click(0, R.id.iv_item_check);
        click(1, R.id.iv_item_check);
        // With a cap of 2, the third check is refused with a toast and not added.
        assertEquals("最多只能选择2项", ShadowToast.getTextOfLatestToast());
        picker.findViewById(R.id.tv_actionBar_commit).performClick();
        // The result keeps the order of selection, position 2 then 0, not grid order.
        assertEquals(Arrays.asList(images.get(2), images.get(0)), pickedUris());
    }

    @Test
    public void singlePickWithEditReturnsTheCroppedImage() throws Exception {
        openPicker(1, true);
        // In single-pick mode with edit on, clicking a cell starts the cropper for a result
        // instead of returning.
        click(1, 0);
        ShadowActivity.IntentForResult crop = shadowOf(picker).getNextStartedActivityForResult();
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        cropper.findViewById(R.id.crop_confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        Intent data = shadowOf(cropper).getResultIntent();
        // Handing the crop result back to the picker makes it finish with the cropped URI.
        shadowOf(picker).receiveResult(crop.intent, Activity.RESULT_OK, data);
        Uri cropped = CropImage.getActivityResult(data).getUri();
        assertEquals(Arrays.asList(cropped), pickedUris());
        assertEquals("com.talsaza.htqh.fileprovider", cropped.getAuthority());
        // A first byte other than -1 shows the cropped file can be opened and is not empty.
        assertNotEquals(-1, picker.getContentResolver().openInputStream(cropped).read());
    }

    @Test
    public void unreadableImageFailsTheCropAndKeepsThePickerOpen() throws Exception {
        provider.file = null;
        openPicker(1, true);
        click(0, 0);
        ShadowActivity.IntentForResult crop = shadowOf(picker).getNextStartedActivityForResult();
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        // The cropper cannot read the image and sets result code 204. The picker gets that code
        // back and stays open.
        assertEquals(204, shadowOf(cropper).getResultCode());
        shadowOf(picker).receiveResult(crop.intent, 204, shadowOf(cropper).getResultIntent());
        assertFalse(picker.isFinishing());
    }

    @Test
    public void previewSelectAndConfirmReturnTheShownItem() throws Exception {
        openPicker(9, false);
        // Clicking a cell outside its check box in multi-pick mode opens the preview for a result.
        click(1, 0);
        ShadowActivity.IntentForResult preview = shadowOf(picker).getNextStartedActivityForResult();
        MediaPreviewActivity pager = Robolectric.buildActivity(MediaPreviewActivity.class, preview.intent)
                .setup().get();
        // Selecting in the preview and committing returns that item to the picker, which then
        // finishes with it.
        pager.findViewById(R.id.ll_pre_select).performClick();
        pager.findViewById(R.id.tv_actionBar_commit).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(pager).getResultCode());
        shadowOf(picker).receiveResult(preview.intent, Activity.RESULT_OK, shadowOf(pager).getResultIntent());
        assertEquals(Arrays.asList(images.get(1)), pickedUris());
    }

    @Test
    public void anEarlierSessionsCropIsNotInTheNewFolderOfEverything() throws Exception {
        // A clear that takes a while lets a scan started before it copy what it is about to drop
        List<MediaItem> cache = new ArrayList<MediaItem>() {
            @Override public void clear() {
                try { Thread.sleep(100); } catch (InterruptedException e) { throw new AssertionError(e); }
                super.clear();
            }
        };
        // A leftover item pointing at the provider's file, standing for a crop from an earlier
        // session.
        cache.add(new MediaItem(0, Uri.fromFile(provider.file), MediaItem.Type.IMAGE, 0, 200, 3));
        ReflectionHelpers.setField(MediaCache.getInstance(), "items", cache);
        openPicker(9, false);
        MediaAdapter grid = (MediaAdapter) ((RecyclerView) picker.findViewById(R.id.rv_main_images)).getAdapter();
        List<Uri> listed = new ArrayList<>();
        for (int i = 0; i < grid.getItemCount(); i++) listed.add(grid.getItem(i).getUri());
        // Only the three provider images, in their order, may be listed; the stale cache item must
        // not appear.
        assertEquals(images, listed);
    }
}
