/*
 * Shows a four-column grid of device images and/or videos, grouped into folders, and returns the
 * chosen content Uris to the caller. onCreate reads PickerConfig, builds the views, clears the
 * shared SelectionManager and MediaCache, then checks storage permission before a scan task runs
 * on TaskExecutor. Its FolderCallback hands the folder list back on the UI thread, fills the
 * folder popup and shows the current folder's items. Tapping an item opens MediaPreviewActivity
 * with request code 1, or the cropper with 2012 in single-select crop mode. onActivityResult then
 * either finishes with the selection or rescans.
 */
package org.syvarel.hybridx.views.mediapicker.activity;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.syvarel.hybridx.R;
import org.syvarel.hybridx.utils.FileUtils;
import org.syvarel.hybridx.views.picker.adapter.MediaAdapter;
import org.syvarel.hybridx.views.picker.model.MediaFolder;
import org.syvarel.hybridx.views.picker.model.MediaItem;
import org.syvarel.hybridx.views.picker.executor.TaskExecutor;
import org.syvarel.hybridx.views.picker.listener.MediaLoadCallback;
import org.syvarel.hybridx.views.picker.manager.MediaCache;
import org.syvarel.hybridx.views.picker.manager.PickerConfig;
import org.syvarel.hybridx.views.picker.manager.SelectionManager;
import org.syvarel.hybridx.views.picker.task.ImageScanTask;
import org.syvarel.hybridx.views.picker.task.MediaScanTask;
import org.syvarel.hybridx.views.picker.task.VideoScanTask;
import org.syvarel.hybridx.views.picker.util.PermissionUtil;
import org.syvarel.hybridx.views.picker.util.PreviewDataHolder;
import org.syvarel.hybridx.views.picker.util.TimeFormatter;
import org.syvarel.hybridx.views.imagecropper.CropImage;
import org.syvarel.hybridx.views.imagecropper.CropImageView;
import org.syvarel.hybridx.views.mediapicker.view.FolderPopupWindow;

public class MediaPickActivity extends Activity implements MediaAdapter.ItemListener {

    /**
     * Items of the folder shown now. The adapter is built on this list, so it is cleared and
     * refilled in place and only assigned in initViews.
     */
    private List<MediaItem> mediaItems;

    private GridLayoutManager layoutManager;

    private TextView titleView;
    private TextView timeLabel;
    private TextView folderButton;
    private TextView preSelectButton;
    private TextView commitButton;
    private RelativeLayout bottomBar;
    private View backButton;


    private RecyclerView mediaList;

    /**
     * imageOnly and videoOnly both true, or both false, mean a mixed scan. See createMediaScanTask
     * and the title choice in initViews.
     */
    private boolean imageOnly;
    private boolean videoOnly;
    private MediaAdapter mediaAdapter;
    private ProgressDialog loadingDialog;

    /**
     * Position in folderItems of the folder on screen. It is kept across rescans so updateFolders
     * reopens the same folder, and reset to 0 when the new list is shorter.
     */
    private int folderIndex = 0;
    private List<MediaFolder> folderItems;
    private FolderPopupWindow folderPopup;
    private String title;
    /**
     * True while the time label is faded in. It keeps fadeInTimeLabel and fadeOutTimeLabel from
     * restarting an animation on every scroll event.
     */
    private boolean timeShown;
    private int maxCount;

    /**
     * Created during activity construction on the main thread, so hideTimeTask runs on the UI
     * thread.
     */
    private Handler handler = new Handler();
    private Runnable hideTimeTask = ()->{
        fadeOutTimeLabel();
    };

    /**
     * Runs on every scroll callback. It puts the formatted duration of the first visible item into
     * the label and fades the label in. It then moves the hide task to 1500 ms from now, so the
     * label stays up while scrolling goes on and fades 1.5 s after the last scroll event. Nothing
     * happens when the adapter returns no item for that position.
     */
    private void showTimeLabel(){
        int firstPosition = layoutManager.findFirstVisibleItemPosition();
        MediaItem mediaItem = mediaAdapter.getItem(firstPosition);
        if(null != mediaItem){
            if(timeLabel.getVisibility() != View.VISIBLE){
                timeLabel.setVisibility(View.VISIBLE);
            }
            String dataStr = TimeFormatter.format(mediaItem.getDuration());
            timeLabel.setText(dataStr);
            fadeInTimeLabel();
            handler.removeCallbacks(hideTimeTask);
            handler.postDelayed(hideTimeTask, 1500);
        }
    }

    /**
     * Mirrors the SelectionManager count. With 0 selected, both buttons are disabled and the
     * commit text is plain. With 1 up to maxCount they are enabled, and confirm_msg is filled with
     * count and limit, e.g. 3 and 9.
     */
    private void updateConfirmButton(){
        int selectedCount = SelectionManager.getInstance().getCount();
        if(0 == selectedCount){
            commitButton.setEnabled(false);
            commitButton.setText(getString(R.string.confirm));
            preSelectButton.setEnabled(false);
        }else if(selectedCount <= maxCount){
            commitButton.setEnabled(true);
            commitButton.setText(String.format(getString(R.string.confirm_msg),
                    selectedCount, maxCount));
            preSelectButton.setEnabled(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 comes from MediaPreviewActivity. RESULT_OK there means the user confirmed, so
        // the current selection is returned. Any other result starts a new scan, which rebuilds
        // the folders and grid.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                finishWithSelection();
            } else {
                loadMedia();
            }
        } else if (requestCode == 2012) {
            // Request 2012 is the single-select crop from onItemClick. On success the cropped file
            // is announced to the media scanner and returned as a one-Uri list, under the same key
            // finishWithSelection uses.
            CropImageView.CropResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                if (null != result && null != result.getUri()) {
                    this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result.getUri()));
                    ArrayList<Uri> selectUris = new ArrayList<>();
                    selectUris.add(result.getUri());
                    Intent resultData = new Intent();
                    resultData.putParcelableArrayListExtra("selected-media-uris", selectUris);
                    setResult(RESULT_OK, resultData);
                    SelectionManager.getInstance().clear();
                    finish();
                }
            } else if (resultCode == 204) {
                if (null != result && null != result.getUri()) {
                    FileUtils.cleanup(this, result.getUri());
                }
            }
        }
    }

    /**
     * Same exit as the on-screen back button: a cancelled result and an emptied selection.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        SelectionManager.getInstance().clear();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Order matters. loadSettings fills the fields initViews reads, and initViews creates the
        // lists, popup and dialog that the scan callback started by checkPermission uses. Both
        // singletons are cleared before checkPermission starts the scan, so state from an earlier
        // picker session is not carried over.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_pick);
        loadSettings();
        initViews();
        bindListeners();
        SelectionManager.getInstance().clear();
        MediaCache.getInstance().clear();
        checkPermission();
    }

    /**
     * Releases the cache held by PickerConfig. Any exception is only logged, so destruction
     * carries on.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            PickerConfig.getInstance().getCache().release();
        }catch(Exception e){
            Log.e("MediaPickActivity", "", e);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request 2 matches checkPermission. Only the first entry, READ_EXTERNAL_STORAGE, decides:
        // granted starts the scan. Otherwise the loading dialog from initViews is dismissed and
        // the picker closes without setting a result.
        if (requestCode == 2 && grantResults.length >= 1) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadMedia();
            } else {
                showToast(getString(R.string.permission_tip));
                loadingDialog.dismiss();
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs after preview returns, where the selection may have changed, so the grid's
        // check marks and the button state are refreshed.
        mediaAdapter.notifyDataSetChanged();
        updateConfirmButton();
    }

    /**
     * Copies PickerConfig into fields and passes maxCount to SelectionManager. The same limit is
     * shown in the toast when an add is refused.
     */
    private void loadSettings() {
        title = PickerConfig.getInstance().getTitle();
        imageOnly = PickerConfig.getInstance().isImageOnly();
        videoOnly = PickerConfig.getInstance().isVideoOnly();
        maxCount = PickerConfig.getInstance().getMaxCount();
        SelectionManager.getInstance().setMaxCount(maxCount);
    }

    /**
     * The ProgressDialog shown here stays until FolderCallback cancels it or permission is denied.
     * A configured title wins; otherwise the text says image-only, video-only or mixed.
     */
    private void initViews() {
        this.loadingDialog = ProgressDialog.show(this, null, getString(R.string.scanner_image));
        this.backButton = findViewById(R.id.left_back);
        this.titleView = findViewById(R.id.tv_actionBar_title);
        if (TextUtils.isEmpty(this.title)) {
            if (this.imageOnly && !this.videoOnly) {
                this.titleView.setText(getString(R.string.pick_image));
            } else if (!this.imageOnly && this.videoOnly) {
                this.titleView.setText(getString(R.string.pick_video));
            } else {
                this.titleView.setText(getString(R.string.pick_media));
            }
        } else {
            this.titleView.setText(this.title);
        }

        this.commitButton = findViewById(R.id.tv_actionBar_commit);
        this.timeLabel = findViewById(R.id.tv_image_time);

        this.bottomBar = findViewById(R.id.rl_main_bottom);
        this.folderButton = findViewById(R.id.tv_main_imageFolders);
        this.preSelectButton = findViewById(R.id.tv_pre_select);

        this.mediaList = findViewById(R.id.rv_main_images);


        // Four columns. The item view cache of 60 keeps that many off-screen cells bound, so
        // scrolling back does not rebind them.
        this.layoutManager = new GridLayoutManager(this, 4);
        this.mediaList.setLayoutManager(this.layoutManager);
        this.mediaList.setHasFixedSize(true);
        this.mediaList.setItemViewCacheSize(60);
        this.mediaItems = new ArrayList();
        this.mediaAdapter = new MediaAdapter(this, this.mediaItems);
        this.mediaAdapter.setItemListener(this);
        this.mediaList.setAdapter(this.mediaAdapter);


        // folderItems is shared with the popup adapter and, like mediaItems, is only changed in
        // place.
        this.folderItems = new ArrayList();
        this.folderPopup = new FolderPopupWindow(this, this.folderItems);
        this.folderPopup.setAnimationStyle(R.style.imageFolderAnimator);
        this.folderPopup.getAdapter().setOnItemClickListener(this::onFolderSelected);
        this.folderPopup.setOnDismissListener(this::onFolderPopupDismiss);

        // In single-select, commit and preview are hidden; an image tap then ends in preview or
        // crop instead.
        if (PickerConfig.getInstance().isSingleSelect()) {
            commitButton.setVisibility(View.GONE);
            preSelectButton.setVisibility(View.GONE);
        } else {
            commitButton.setVisibility(View.VISIBLE);
            preSelectButton.setVisibility(View.VISIBLE);
        }
    }

    private void bindListeners() {
        this.backButton.setOnClickListener(this::onBackClick);
        this.commitButton.setOnClickListener(this::onConfirmClick);
        this.folderButton.setOnClickListener(this::onFolderButtonClick);
        this.preSelectButton.setOnClickListener(this::onPreviewClick);
        // Both scroll callbacks show the time label, so it appears on drag start and follows each
        // scroll step.
        this.mediaList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                showTimeLabel();
            }
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                showTimeLabel();
            }
        });
    }

    /**
     * Picks the scanner from the two flags. Only videoOnly gives VideoScanTask, and only imageOnly
     * gives ImageScanTask. Both true, or both false, give MediaScanTask. Each task gets a fresh
     * FolderCallback.
     */
    private Runnable createMediaScanTask() {
        Runnable scanTask = null;
        if (this.imageOnly && this.videoOnly) {
            scanTask = new MediaScanTask(this, new FolderCallback());
        }
        if (!this.imageOnly && this.videoOnly) {
            scanTask = new VideoScanTask(this, new FolderCallback());
        }
        if (this.imageOnly && !this.videoOnly) {
            scanTask = new ImageScanTask(this, new FolderCallback());
        }
        return scanTask != null ? scanTask : new MediaScanTask(this, new FolderCallback());
    }

    private void loadMedia(){
        Runnable task = createMediaScanTask();
        TaskExecutor.getInstance().execute(task);
    }

    private void fadeInTimeLabel(){
        if (!timeShown) {
            timeShown = true;
            ObjectAnimator.ofFloat(this.timeLabel, "alpha", 0f, 1f).setDuration(300).start();
        }
    }

    private void fadeOutTimeLabel(){
        if (timeShown) {
            timeShown = false;
            ObjectAnimator.ofFloat(this.timeLabel, "alpha", 1f, 0f).setDuration(300).start();
        }
    }

    /**
     * Popup row tap. Positions outside folderItems are ignored. Otherwise the index is remembered,
     * the grid switches to that folder's items and the popup closes; its dismiss listener restores
     * the window alpha.
     */
    private void onFolderSelected(View view, int position) {
        List<MediaFolder> folders = this.folderItems;
        if (null != folders && folders.size() > position) {
            this.folderIndex = position;

            MediaFolder folder = this.folderItems.get(position);
            String name = folder.getName();
            if (!TextUtils.isEmpty(name)) {
                this.folderButton.setText(name);
            }
            this.mediaItems.clear();
            this.mediaItems.addAll(folder.getItems());
            this.mediaAdapter.notifyDataSetChanged();
            this.folderPopup.dismiss();
        }
    }

    private void onFolderPopupDismiss() {
        setWindowDim(1);
    }

    /**
     * Videos always open preview. Images open the cropper only when single-select and crop are
     * both on; otherwise they open preview too. Preview gets the whole current folder through
     * PreviewDataHolder plus the tapped position, and its result comes back as request 1.
     */
    @Override
    public void onItemClick(android.view.View view, int position) {
        MediaItem mediaItem = null;
        List<MediaItem> medias = this.mediaItems;
        if (null != medias && position < medias.size()) {
            mediaItem = this.mediaItems.get(position);
        }
        if (null == mediaItem) {
            return;
        }
        if (mediaItem.getType() == MediaItem.Type.VIDEO) {
            PreviewDataHolder.getInstance().setItems(mediaItems);
            Intent intent = new Intent(this, MediaPreviewActivity.class);
            intent.putExtra("imagePosition", position);
            intent.putExtra("imagePreModel", 1);
            this.startActivityForResult(intent, 1);
        } else if (mediaItem.getType() == MediaItem.Type.IMAGE) {
            //如果是单选
            if (PickerConfig.getInstance().isSingleSelect()) {
                if (PickerConfig.getInstance().isCropEnabled()) {
                    CropImage.activity(mediaItem.getUri()).setGuidelines(CropImageView.Guidelines.ON)
                            .setCropShape(CropImageView.CropShape.RECTANGLE)
                            .setCropSize(400, 400).start(MediaPickActivity.this, 2012);
                } else {
                    PreviewDataHolder.getInstance().setItems(mediaItems);
                    Intent intent = new Intent(this, MediaPreviewActivity.class);
                    intent.putExtra("imagePosition", position);//点击条目对应的position
                    intent.putExtra("imagePreModel", 1);
                    this.startActivityForResult(intent, 1);
                }
            } else {
                PreviewDataHolder.getInstance().setItems(mediaItems);
                Intent intent = new Intent(this, MediaPreviewActivity.class);
                intent.putExtra("imagePosition", position);//点击条目对应的position
                intent.putExtra("imagePreModel", 1);//预览模式
                this.startActivityForResult(intent, 1);
            }
        }


    }

    /**
     * 图片选中操作
     */
    @Override
    public void onItemCheck(View view, int position) {

        //图片的选中
        MediaItem item = mediaAdapter.getItem(position);
        // When SelectionManager.add reports false, the cell is not redrawn and a toast names
        // maxCount. The buttons are refreshed either way.
        if (null != item) {
            boolean added = SelectionManager.getInstance().add(item);
            if(added){
                mediaAdapter.notifyItemChanged(position);
            }else{
                showToast(String.format(getString(R.string.select_image_max), maxCount));
            }
        }
        //图片数量的改变

        updateConfirmButton();

    }

    /**
     * *功能描述 预览页面
     */
    private void onPreviewClick(View view) {
        // Previews only the selected items, copied into a new list. No imagePosition is sent, so
        // preview opens at index 0 in mode 2.
        if(SelectionManager.getInstance().getCount() > 0){
            List<MediaItem> list = new ArrayList<>(SelectionManager.getInstance().getSelectedItems());
            if (list.size() > 0) {
                PreviewDataHolder.getInstance().setItems(list);
                Intent intent = new Intent(this, MediaPreviewActivity.class);
                intent.putExtra("imagePreModel", 2);
                this.startActivityForResult(intent, 1);
            }
        }else{
            showToast(getString(R.string.no_select_images));
        }
    }

    private void onBackClick(View view) {
        setResult(RESULT_CANCELED);
        SelectionManager.getInstance().clear();
        finish();
    }

    /**
     * Dims the window to 0.7 alpha and drops the popup below the bottom bar. onFolderPopupDismiss
     * brings alpha back to 1.
     */
    private void onFolderButtonClick(View view) {
        if (null != this.folderPopup) {
            setWindowDim(0);
            this.folderPopup.showAsDropDown(this.bottomBar, 0, 0);
        }
    }

    /**
     * 0 dims and 1 restores; any other value reapplies the attributes unchanged.
     */
    private void setWindowDim(int whichModel) {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        switch (whichModel) {
            case 0:
                params.alpha = 0.7f;
                break;
            case 1:
                params.alpha = 1.0f;
                break;
        }
        getWindow().setAttributes(params);
    }

    /**
     * *功能描述  多选时点击
     */
    private void onConfirmClick(View view) {
        finishWithSelection();
    }

    /**
     * Both branches end in loadMedia, either directly or from onRequestPermissionsResult with
     * request code 2.
     */
    private void checkPermission() {
        if (!PermissionUtil.hasStoragePermission(this)) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, 2);
        } else {
            loadMedia();
        }
    }

    /**
     * The Uris are copied into a new list before the selection is cleared, then returned with
     * RESULT_OK under selected-media-uris.
     */
    private void finishWithSelection(){
        ArrayList<Uri> selectUris = new ArrayList<>(SelectionManager.getInstance().getSelectedUris());
        Intent data = new Intent();
        data.putParcelableArrayListExtra("selected-media-uris", selectUris);
        setResult(RESULT_OK,data);
        SelectionManager.getInstance().clear();
        finish();
    }

    private void showToast(String text) {
        Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Receives the scan result and replays it through runOnUiThread, because updateFolders touches
     * views and adapter lists.
     */
    class FolderCallback implements MediaLoadCallback{

        @Override
        public void onFoldersLoaded(final List<MediaFolder> list) {
            MediaPickActivity.this.runOnUiThread(()->{
                updateFolders(list);
            });
        }

        /**
         * An empty list leaves the current folders and grid as they are; the loading dialog is
         * cancelled in both cases. Example: the user was on folder index 3 and a rescan returns 2
         * folders. folderIndex then falls back to 0, the popup marks row 0 and the grid shows that
         * folder.
         */
        private void updateFolders(List<MediaFolder> list){
            if (!list.isEmpty()) {
                MediaPickActivity.this.folderItems.clear();
                MediaPickActivity.this.folderItems.addAll(list);
                if (MediaPickActivity.this.folderIndex >= MediaPickActivity.this.folderItems.size()) {
                    MediaPickActivity.this.folderIndex = 0;
                    Log.e("curFolderListPosition", ", error =" + MediaPickActivity.this.folderIndex);

                }
                MediaPickActivity.this.folderPopup.getAdapter().setSelectedIndex(MediaPickActivity.this.folderIndex);
                MediaPickActivity.this.folderPopup.getAdapter().notifyDataSetChanged();
                MediaFolder folder = MediaPickActivity.this.folderItems.get(MediaPickActivity.this.folderIndex);
                String name = folder.getName();
                if (!TextUtils.isEmpty(name)) {
                    MediaPickActivity.this.folderButton.setText(name);
                }
                MediaPickActivity.this.mediaItems.clear();
                MediaPickActivity.this.mediaItems.addAll(folder.getItems());
                MediaPickActivity.this.mediaAdapter.notifyDataSetChanged();
                updateConfirmButton();
            }
            MediaPickActivity.this.loadingDialog.cancel();
        }
    }

}
