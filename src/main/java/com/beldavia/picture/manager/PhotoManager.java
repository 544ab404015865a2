/*
 * Starts the system camera, the gallery or a barcode scanner and turns the results into strings
 * for the page. The activity must pass the request code, result code and intent from
 * onActivityResult to getImageResultByData for 9990 and 9991, and to getResultByData for 9992.
 * State is kept on the instance between the two steps: takePhoto stores the target file and
 * photoSelectDialog the JPEG-only flag. The result must therefore go to the same instance, since a
 * new one from initInstance has neither.
 */
package com.beldavia.picture.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.beldavia.app.cfmmckh.R;
import com.beldavia.picture.image.ImageEncoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 拍照(请求码9990)、从相册选图(9991)和扫码(9992)，由系统的相机、相册和扫码应用完成
 */
public class PhotoManager {
    private final Activity activity;
    /**
     * Set by takePhoto and read back when the photo result comes in; null until a photo has been
     * requested.
     */
    private File photoFile;
    /**
     * Set by photoSelectDialog and applied to the result of that selection.
     */
    private boolean jpegOnly;

    private PhotoManager(Activity activity) {
        this.activity = activity;
    }

    public static PhotoManager initInstance(Activity activity) {
        return new PhotoManager(activity);
    }

    /**
     * 让用户选择拍照或从相册选图
     *
     * @param type   页面的图片类型
     * @param noJpeg 为1时只接受JPEG图片
     */
    public void photoSelectDialog(String type, int noJpeg) {
        // Any value other than 1 accepts every image format.
        jpegOnly = noJpeg == 1;
        String[] items = {activity.getString(R.string.beldavia_photo_camera),
                activity.getString(R.string.beldavia_photo_album)};
        new AlertDialog.Builder(activity).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Item 0 is the camera, matching the order of items; any other choice opens the
                // gallery picker.
                if (which == 0) {
                    takePhoto();
                } else {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    activity.startActivityForResult(intent, 9991);
                }
            }
        }).show();
    }

    private void takePhoto() {
        // The file name is fixed, so each photo overwrites the previous one. getUriForFile throws
        // IllegalArgumentException unless a FileProvider with the authority <package>.fileprovider
        // covers this directory.
        photoFile = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "beldavia_photo.jpg");
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", photoFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Lets the camera app write into the provider URI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, 9990);
    }

    /**
     * 返回拍摄或选取的图片缩放压缩后的JPEG(Base64)；取消时返回""，要求JPEG而选了其他格式时返回"-1"
     */
    public String getImageResultByData(int requestCode, int resultCode, Intent data, int width, int height, int maxKb) {
        if (resultCode != Activity.RESULT_OK) {
            // A cancel or a failure gives "" before any file is touched.
            return "";
        }
        // For every code except 9991, the image is read from photoFile, which the camera has
        // already written.
        File file = photoFile;
        if (requestCode == 9991) {
            // The picked content is copied to a fixed cache file so that the JPEG check and
            // ImageEncoder can work on a File. A null data intent here would throw
            // NullPointerException.
            file = new File(activity.getCacheDir(), "beldavia_pick");
            try (InputStream in = activity.getContentResolver().openInputStream(data.getData());
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                return "";
            }
        }
        // The check uses the file's first bytes, not its name or MIME type, so a JPEG under any
        // name passes.
        if (jpegOnly && !isJpeg(file)) {
            return "-1";
        }
        // width, height and maxKb are passed unchanged to ImageEncoder.
        return ImageEncoder.fileToBase64(file, width, height, maxKb);
    }

    // JPEG文件以FF D8 FF开头
    private static boolean isJpeg(File file) {
        byte[] head = new byte[3];
        try (InputStream in = new FileInputStream(file)) {
            // Masking with 0xff turns each signed byte into 0–255 before the comparison. A file
            // shorter than three bytes fails, and so does a PNG, which starts 89 50 4E 47.
            return in.read(head) == 3 && (head[0] & 0xff) == 0xff && (head[1] & 0xff) == 0xd8 && (head[2] & 0xff) == 0xff;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 用扫码应用(ZXing的SCAN意图)扫描二维码
     */
    public void qrCode() {
        try {
            // This action is handled by ZXing-compatible scanner apps; when none is installed, a
            // toast is shown and no result arrives.
            activity.startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), 9992);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.beldavia_no_scanner, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 返回扫描到的文本，取消时返回""
     */
    public String getResultByData(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            return "";
        }
        // Null when the scanner returned RESULT_OK without setting SCAN_RESULT.
        return data.getStringExtra("SCAN_RESULT");
    }
}
