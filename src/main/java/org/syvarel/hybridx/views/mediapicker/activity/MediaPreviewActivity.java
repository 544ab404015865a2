/*
 * Pages through the items MediaPickActivity put in PreviewDataHolder, starting at the
 * imagePosition extra, and lets the user select, crop or play them. Selection changes go straight
 * into SelectionManager, which the picker reads when it resumes. This activity only reports
 * RESULT_OK on confirm, or RESULT_CANCELED on back. Each page change reruns the title, crop
 * button, check icon and bottom bar updates. A successful crop inserts a new item at the current
 * page and adds it to MediaCache.
 */
package org.syvarel.hybridx.views.mediapicker.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import java.util.List;
import java.util.Locale;

import org.syvarel.hybridx.R;
import org.syvarel.hybridx.utils.FileUtils;
import org.syvarel.hybridx.views.picker.adapter.PreviewPagerAdapter;
import org.syvarel.hybridx.views.picker.model.MediaItem;
import org.syvarel.hybridx.views.picker.manager.MediaCache;
import org.syvarel.hybridx.views.picker.manager.PickerConfig;
import org.syvarel.hybridx.views.picker.manager.SelectionManager;
import org.syvarel.hybridx.views.picker.util.PreviewDataHolder;
import org.syvarel.hybridx.views.imagecropper.CropImage;
import org.syvarel.hybridx.views.imagecropper.CropImageView;
import org.syvarel.hybridx.views.mediapicker.view.HackyViewPager;

public class MediaPreviewActivity extends Activity {

    private View actionBar;
    private LinearLayout cropLayout;
    private LinearLayout selectLayout;
    private View backButton;
    private View bottomBar;
    private TextView titleView;
    private ImageView checkIcon;
    private TextView confirmButton;
    private HackyViewPager viewPager;
    private PreviewPagerAdapter previewAdapter;

    /**
     * Read from PreviewDataHolder and passed to the pager adapter; the crop path inserts into it.
     */
    private List<MediaItem> mediaItems;

    /**
     * 当前开始位置
     */
    private int startPosition = 0;

    /**
     * Toggled by taps on a page. While true, the action bar and the bottom bar are hidden.
     */
    private boolean fullScreen = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request 2012 is the crop from onCropClick. Example: cropping page 3 of 5 (index 2)
        // inserts the new item at index 2 and moves the original to 3. The pager stays on index 2,
        // now the crop, and the title becomes 3/6. The new item takes the old one's date added and
        // size.
        if (requestCode == 2012) {
            CropImageView.CropResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                if (null != result && null != result.getUri()) {
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result.getUri()));
                    int currentIndex = viewPager.getCurrentItem();
                    MediaItem oldMediaItem = mediaItems.get(currentIndex);
                    MediaItem mediaItem = new MediaItem();
                    mediaItem.setUri(result.getUri());
                    mediaItem.setDateAdded(oldMediaItem.getDateAdded());
                    mediaItem.setSize(oldMediaItem.getSize());
                    MediaCache.getInstance().getItems().add(mediaItem);
                    mediaItems.add(currentIndex, mediaItem);
                    previewAdapter.notifyDataSetChanged();
                    viewPager.setCurrentItem(currentIndex, false);
                    // Both branches set the same title. Multi-select also refreshes the check icon
                    // and button for the new item, which starts unselected unless SelectionManager
                    // already contains it.
                    if (PickerConfig.getInstance().isSingleSelect()) {
                        titleView.setText(String.format(Locale.US,"%d/%d",(currentIndex+1), mediaItems.size()));
                    } else {
                        titleView.setText(String.format(Locale.US,"%d/%d",(currentIndex+1), mediaItems.size()));
                        updateCheckIcon(mediaItem);
                        updateConfirmButton();
                    }
                }
            } else if (resultCode == 204
                    || resultCode == Activity.RESULT_CANCELED) {
                // On result code 204 or cancel, any output file Uri is passed to
                // FileUtils.cleanup.
                if (null != result && null != result.getUri()) {
                    FileUtils.cleanup(this, result.getUri());
                }
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_preview);
        this.actionBar = this.findViewById(R.id.layout_actionBar);
        this.actionBar.setBackgroundResource(R.color.tool_bar_color_trans);
        this.backButton = this.findViewById(R.id.left_back);
        this.backButton.setOnClickListener(this::onBackClick);
        this.titleView = this.findViewById(R.id.tv_actionBar_title);
        this.confirmButton = this.findViewById(R.id.tv_actionBar_commit);
        this.confirmButton.setOnClickListener(this::onConfirmClick);

        this.viewPager = this.findViewById(R.id.vp_main_preImage);
        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                titleView.setText(String.format(Locale.US,"%d/%d",(position+1), mediaItems.size()));
                MediaItem mediaItem = mediaItems.get(position);
                updateCropVisibility(mediaItem);
                updateCheckIcon(mediaItem);
                updateBottomBar(mediaItem);
            }
            @Override
            public  void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        this.bottomBar = findViewById(R.id.rl_main_bottom);
        this.cropLayout = findViewById(R.id.ll_pre_crop);
        this.cropLayout.setOnClickListener(this::onCropClick);
        this.selectLayout = findViewById(R.id.ll_pre_select);
        this.selectLayout.setOnClickListener(this::onSelectClick);
        this.checkIcon = this.findViewById(R.id.iv_item_check);

        // imagePosition defaults to 0, which is what the selected-items preview relies on.
        this.mediaItems = PreviewDataHolder.getInstance().getItems();
        this.startPosition = getIntent().getIntExtra("imagePosition", 0);
        getIntent().getIntExtra("imagePreModel", 1);
        this.titleView.setText(String.format(Locale.US,"%d/%d",(startPosition+1), mediaItems.size()));
        this.previewAdapter = new PreviewPagerAdapter(this, mediaItems);
        // A page tap flips fullScreen and hides or shows both bars together.
        this.previewAdapter.setPreviewListener(new PreviewPagerAdapter.PreviewListener() {
            @Override
            public void onItemClick(View view, int position) {
                fullScreen = !fullScreen;
                actionBar.setVisibility(fullScreen ? View.GONE : View.VISIBLE);
                updateBottomBar(mediaItems.get(position));
            }

            // Plays the page under the pager, not the tapped position. The Uri is built from
            // MediaStore's external video table and the item id. Each package that resolves the
            // intent gets read and write grants before the viewer starts.
            @Override
            public void onVideoPlayClick(View view, int position) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                MediaItem imageBean = mediaItems.get(viewPager.getCurrentItem());
                Uri uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "" + imageBean.getId());
                intent.setDataAndType(uri, "video/*");
                List<ResolveInfo> resInfoList = getPackageManager()
                        .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                startActivity(intent);
            }
        });
        this.viewPager.setAdapter(previewAdapter);
        // The start page's crop, check and bar state are set here by the same helpers
        // onPageSelected uses.
        viewPager.setCurrentItem(startPosition);
        MediaItem mediaItem = mediaItems.get(startPosition);
        updateConfirmButton();
        updateCropVisibility(mediaItem);
        updateCheckIcon(mediaItem);
        updateBottomBar(mediaItem);
    }


    /**
     * Adds the current item. When add reports false, a toast shows the limit held by
     * SelectionManager.
     */
    private void onSelectClick(View v){
        MediaItem mediaItem = mediaItems.get(viewPager.getCurrentItem());
        boolean added = SelectionManager.getInstance().add(mediaItem);
        if(added){
            updateCheckIcon(mediaItems.get(viewPager.getCurrentItem()));
            updateConfirmButton();
        }else{
            showToast(String.format(getString(R.string.select_image_max), SelectionManager.getInstance().getMaxCount()));
        }
    }

    /**
     * Only images go to the cropper, with the same 400x400 rectangle and request code 2012 as the
     * picker's single-select crop.
     */
    private void onCropClick(View v){
        MediaItem mediaItem = mediaItems.get(viewPager.getCurrentItem());
        if(mediaItem.getType() == MediaItem.Type.IMAGE){
            CropImage.activity(mediaItem.getUri()).setGuidelines(CropImageView.Guidelines.ON)
                    .setCropShape(CropImageView.CropShape.RECTANGLE)
                    .setCropSize(400, 400).start(MediaPreviewActivity.this, 2012);
        }else{
            if(mediaItem.getType() == MediaItem.Type.VIDEO){
                // videos are not cropped
            }
        }
    }

    /**
     * In single-select, the current page's item is added first. MediaPickActivity's
     * finishWithSelection, run on this RESULT_OK, then returns it. In multi-select the call just
     * confirms what is already selected.
     */
    private void onConfirmClick(View view){
        if (PickerConfig.getInstance().isSingleSelect()) {
            if(null != mediaItems && mediaItems.size() > 0){
                boolean addSuccess = SelectionManager.getInstance().add(mediaItems.get(viewPager.getCurrentItem()));
                Log.d("MediaPreviewActivity", "SingleSelectionModel pre :" + "addSuccess =" + addSuccess);
            }
            setResult(RESULT_OK, new Intent());
            finish();
        } else {
            setResult(RESULT_OK, new Intent());
            finish();
        }
    }

    /**
     * RESULT_CANCELED makes MediaPickActivity rescan rather than finish.
     */
    private void onBackClick(View v){
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    /**
     * In single-select the button is always enabled. In multi-select it follows the same 0 or
     * up-to-max rule as the picker's commit button.
     */
    private void updateConfirmButton(){
        if(PickerConfig.getInstance().isSingleSelect()){
            confirmButton.setEnabled(true);
            confirmButton.setText(getString(R.string.confirm));
        }else{
            int maxCount = SelectionManager.getInstance().getMaxCount();
            int selectedCount = SelectionManager.getInstance().getCount();
            if(0 == selectedCount){
                confirmButton.setEnabled(false);
                confirmButton.setText(getString(R.string.confirm));
            }else if(selectedCount <= maxCount){
                confirmButton.setEnabled(true);
                confirmButton.setText(String.format(getString(R.string.confirm_msg), selectedCount, maxCount));
            }
        }
    }

    /**
     * In single-select the select control is hidden entirely. Otherwise the icon shows whether
     * SelectionManager contains the item.
     */
    private void updateCheckIcon(MediaItem mediaItem){
        if(PickerConfig.getInstance().isSingleSelect()){
            selectLayout.setVisibility(View.GONE);
        }else{
            selectLayout.setVisibility(View.VISIBLE);
            if(SelectionManager.getInstance().contains(mediaItem)){
                checkIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_image_checked));
            }else{
                checkIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_image_check));
            }
        }
    }

    /**
     * Crop is offered for any type other than VIDEO.
     */
    private void updateCropVisibility(MediaItem mediaItem){
        if(mediaItem.getType() == MediaItem.Type.VIDEO){
            cropLayout.setVisibility(View.GONE);
        }else{
            cropLayout.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Hidden in full screen, and for videos in single-select, where both the crop and select
     * controls would be hidden anyway.
     */
    private void updateBottomBar(MediaItem mediaItem){
        if(fullScreen){
            bottomBar.setVisibility(View.GONE);
        }else{
            if(PickerConfig.getInstance().isSingleSelect() && mediaItem.getType() == MediaItem.Type.VIDEO){
                bottomBar.setVisibility(View.GONE);
            }else{
                bottomBar.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showToast(String message) {
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

}
