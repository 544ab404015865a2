/*
 * Dispatches page-level bridge calls from the hybrid page by method name. Queries answer at once
 * with a string. Actions are posted to the web view's UI thread, where they start or finish
 * activities, open files and links, launch the camera or media picker, or forward refresh,
 * load-more, full-screen and event requests to the shared BridgeCallback. Every action returns
 * before its work runs, so failures show up only as log lines or toasts, never as a return value.
 * Camera and picker calls first store the page's request code on the listener, then start the
 * native screen under a fixed request code of their own.
 */
package org.syvarel.hybridx.handlers;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import org.json.JSONObject;
import org.syvarel.hybridx.HybridActivity;
import org.syvarel.hybridx.R;
import org.syvarel.hybridx.RemoteActivity;
import org.syvarel.hybridx.BridgeCallback;
import org.syvarel.hybridx.utils.FileUris;
import org.syvarel.hybridx.views.picker.MediaPickerBuilder;
import org.syvarel.hybridx.views.picker.holder.ActivityHolder;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Handler for opening and closing pages (hybrid and native). Also provides the ability to capture and pick media from the device's library or camera.
 */
public class PageManager extends BridgeModule {

    private static final String TAG = "PageManager";

    /**
     * The constructor.
     * @param activity - the current activity.
     * @param webView - the web view for the page.
     * @param listener - the callback handler.
     */
    public PageManager(Activity activity, WebView webView, BridgeCallback listener) {
        super(activity, webView, listener);
    }

    /**
     * Check the current query's method name and execute it.
     * @param methodName - the method name.
     * @param param - the parameters (JSON).
     * @return - the result.
     */
    @Override
    public String handleQuery(String methodName, @Nullable JSONObject param) {
        // Queries run on the calling thread and return immediately; an unknown method name yields
        // null rather than an error.
        if ("getParams".equals(methodName)) {
            return getParams();
        }
        else if ("getOrientation".equals(methodName)) {
            // The orientation int becomes its decimal string, for example "1" for portrait and "2"
            // for landscape.
            return "" + getOrientation();
        }
        return null;
    }

    /**
     * Check the current action's method name and execute it.
     * @param methodName - the method name.
     * @param param - the parameters (JSON).
     */
    @Override
    public void handleAction(String methodName, @Nullable JSONObject param) {
        // Parameters are read with the org.json opt methods, so a missing key gives an empty
        // string, false or 0 instead of throwing. Most branches need a non-null param object and
        // return silently without one, while close and the refresh and load-more calls ignore it.
        // Unmatched method names are ignored.
        if ("open".equals(methodName)) {
            if (param == null) return;
            final String uri = param.optString("uri");
            final String params = param.optString("params");
            final String options = param.optString("options");
            openPage(uri, params, options);
        }
        else if ("openForResult".equals(methodName)) {
            if (param == null) return;
            final String uri = param.optString("uri");
            final String params = param.optString("params");
            final String options = param.optString("options");
            // A missing requestCode reads as 0, and 0 is still passed on to
            // startActivityForResult.
            final int requestCode = param.optInt("requestCode");
            openPageForResult(uri, params, options, requestCode);
        }
        else if ("close".equals(methodName)) {
            close();
        }
        else if ("closeWithResult".equals(methodName)) {
            if (param == null) return;
            // A missing completed flag reads as false, so the page closes with RESULT_CANCELED.
            final boolean completed = param.optBoolean("completed");
            final String result = param.optString("result");
            closeWithResult(completed, result);
        }
        else if ("launch".equals(methodName)) {
            if (param == null) return;
            final String className = param.optString("className");
            final String params = param.optString("params");
            launch(className, params);
        }
        else if ("launchForResult".equals(methodName)) {
            if (param == null) return;
            final String className = param.optString("className");
            final String params = param.optString("params");
            final int requestCode = param.optInt("requestCode");
            launchForResult(className, params, requestCode);
        }
        else if ("openUrl".equals(methodName)) {
            if (param == null) return;
            final String url = param.optString("url");
            final String options = param.optString("options");
            openRemote(url, options);
        }
        else if ("view".equals(methodName)) {
            if (param == null) return;
            final String uri = param.optString("uri");
            final String mime = param.optString("mime");
            viewFile(uri, mime);
        }
        else if ("capture".equals(methodName)) {
            if (param == null) return;
            final String mime = param.optString("mime");
            final boolean edit = param.optBoolean("edit");
            final int requestCode = param.optInt("requestCode");
            capture(mime, edit, requestCode);
        }
        else if ("pick".equals(methodName)) {
            if (param == null) return;
            final String mime = param.optString("mime");
            final boolean multi = param.optBoolean("multi");
            final boolean edit = param.optBoolean("edit");
            final int requestCode = param.optInt("requestCode");
            pick(mime, multi, edit, requestCode);
        }
        else if ("setFullScreen".equals(methodName)) {
            if (param == null) return;
            final boolean fullScreen = param.optBoolean("fullScreen");
            setFullScreen(fullScreen);
        }
        else if ("startRefresh".equals(methodName)) {
            startRefresh();
        }
        else if ("stopRefresh".equals(methodName)) {
            stopRefresh();
        }
        else if ("startLoadMore".equals(methodName)) {
            startLoadMore();
        }
        else if ("stopLoadMore".equals(methodName)) {
            stopLoadMore();
        }
        else if ("fireEvent".equals(methodName)) {
            if (param == null) return;
            final String name = param.optString("name");
            final String data = param.optString("data");
            fireEvent(name, data);
        }
    }

    /**
     * Get the params of this activity.
     * @return the params.
     */
    private String getParams() {
        // Delegates to the listener, which owns the page params; this module keeps no copy of
        // them.
        return listener.getPageParams();
    }

    /**
     * Get the orientation of the current device.
     * @return - the orientation. 1: portrait, 2: landscape.
     */
    private int getOrientation() {
        Log.d(TAG, "PageManager.getOrientation()");
        // Read directly from the web view's context configuration without posting, which is why it
        // can answer synchronously; Configuration also defines 0 for an undefined orientation.
        return webView.getContext().getResources().getConfiguration().orientation;
    }

    /**
     * Open a hybrid view via the url and params.
     * @param uri - the URI of hybrid view to be open.
     * @param params - the params of the hybrid view.
     * @param options - the options to show target hybrid page.
     */
    private void openPage(final String uri, final String params, final String options) {
        // post queues the lambda on the web view's UI thread, so the activity starts after
        // handleAction has returned, and any exception is caught in startHybridActivity rather
        // than reaching the bridge caller.
        webView.post(() -> startHybridActivity(uri, params, options));
    }

    /**
     * Open a hybrid view for result.
     * @param uri - the URI of hybrid view.
     * @param params - the params of the hybrid view.
     * @param options - the options to show target hybrid page.
     * @param requestCode - the request code.
     */
    private void openPageForResult(final String uri, final String params, final String options, final int requestCode) {
        webView.post(() -> startHybridActivityForResult(uri, params, options, requestCode));
    }

    /**
     * Open remote web page via the url and options.
     * @param url - the page's url.
     * @param options - the options to show target page.
     */
    private void openRemote(final String url, final String options) {
        webView.post(() -> startRemoteActivity(url, options));
    }

    /**
     * Open file by the MIME type.
     * @param uri - the file URI.
     * @param mime - the file's MIME type.
     */
    private void viewFile(final String uri, final String mime) {
        webView.post(() -> openFile(uri, mime));
    }

    /**
     * Open the camera of the device to capture the image or video.
     * @param mime - the MIME type.
     * @param edit - edit the picture.
     * @param requestCode - the request code.
     */
    private void capture(final String mime, final boolean edit, final int requestCode) {
        // The request code moves to the first argument here because startCapture takes its
        // parameters in that order.
        webView.post(() -> startCapture(requestCode, mime, edit));
    }

    /**
     * Open a picker to allow the user to select pictures and videos from library.
     * @param mime - the picker's MIME type.
     * @param multi - true if multiple selection, otherwise a single selection.
     * @param edit - edit the picture.
     * @param requestCode - the request code.
     */
    private void pick(final String mime, final boolean multi, final boolean edit, final int requestCode) {
        webView.post(() -> startPickActivity(requestCode, mime, multi, edit));
    }

    /**
     * Refresh current page.
     */
    private void startRefresh() {
        // Refresh and load-more calls only forward to the listener; this module keeps no state
        // about whether a refresh is running.
        webView.post(this::runStartRefresh);
    }

    /**
     * Stop current page's refreshing.
     */
    private void stopRefresh() {
        webView.post(this::runStopRefresh);
    }

    /**
     * Load more items, to expand current page.
     */
    private void startLoadMore() {
        webView.post(this::runStartLoadMore);
    }

    /**
     * Stop current page's loading more items.
     */
    private void stopLoadMore() {
        webView.post(this::runStopLoadMore);
    }

    /**
     * Launch an activity via the class name and params.
     * @param className - the class name of the target activity.
     * @param params - the params of the target activity.
     */
    private void launch(final String className, final String params) {
        if (className == null) {
            Log.e(TAG, "launch() className cannot be null");
            return;
        }

        webView.post(() -> startActivityByClassName(className, params));
    }

    /**
     * Launch an activity via the class name, params and requestCode.
     * @param className - class name of the target activity.
     * @param params - the params of the target activity.
     * @param requestCode - the request code.
     */
    private void launchForResult(final String className, final String params, final int requestCode) {
        if (className == null) {
            Log.e(TAG, "launch() className cannot be null");
            return;
        }

        webView.post(() -> startActivityByClassNameForResult(className, params, requestCode));
    }

    /**
     * Close the current activity.
     */
    private void close() {
        // The activity finishes only when the posted task runs, not during this call.
        webView.post(this::finishActivity);
    }

    /**
     * Close the current activity with result.
     * @param completed - the completed flag. True sets RESULT_OK, otherwise RESULT_CANCELED.
     * @param result - the result, if the calling activity was created using the openForResult() method.
     */
    private void closeWithResult(final boolean completed, final String result) {
        Log.d(TAG, String.format("closeWithResult(%b, '%s')", completed, result));
        webView.post(() -> finishWithResult(completed, result));
    }

    /**
     * Set the full screen mode of current activity.
     */
    private void setFullScreen(final boolean fullScreen) {
        // Full-screen mode is applied by the listener; this module only moves the request onto the
        // UI thread.
        webView.post(() -> applyFullScreen(fullScreen));
    }

    /**
     * Fire a local event.
     * @param name - the event's name.
     * @param data - the event's init data.
     */
    private void fireEvent(final String name, final String data) {
        webView.post(() -> runFireEvent(name, data));
    }

    private void runStartRefresh() {
        listener.startRefresh();
    }

    private void runStopRefresh() {
        listener.stopRefresh();
    }

    private void runStopLoadMore() {
        listener.stopLoadMore();
    }

    private void runStartLoadMore() {
        listener.startLoadMore();
    }

    private void runFireEvent(String name, String data) {
        listener.fireEvent(name, data);
    }

    private void finishActivity() {
        activity.finish();
    }

    private void applyFullScreen(boolean fullScreen) {
        listener.setFullScreen(fullScreen);
    }

    private void finishWithResult(boolean completed, String result) {
        // setResult must come before finish so the result is delivered. For example,
        // completed=false with result "{}" still sends the result extra, only with
        // RESULT_CANCELED.
        int resultCode = completed ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        Intent intent = new Intent();
        intent.putExtra("result", result);
        activity.setResult(resultCode, intent);
        activity.finish();
    }

    private void openFile(String uri, String mime) {
        // A null or empty URI does nothing: no intent and no toast.
        if (uri == null || uri.isEmpty()) return;

        Uri contentUri = Uri.parse(uri);
        String scheme = contentUri.getScheme();
        // Dialing and messaging URIs need a runtime permission first. When it is missing, the
        // permission prompt is shown under its own request code and this view request is dropped;
        // this method does not retry it after the user answers.
        if ("tel".equals(scheme) && !EasyPermissions.hasPermissions(activity,
                Manifest.permission.CALL_PHONE)) {
            // Check for permission first.
            EasyPermissions.requestPermissions(activity, activity.getString(R.string.perm_call_phone_needed),
                    2100,
                    Manifest.permission.CALL_PHONE);
            return;
        }
        else if ("sms".equals(scheme) && !EasyPermissions.hasPermissions(activity,
                Manifest.permission.SEND_SMS)) {
            // Check for permission first.
            EasyPermissions.requestPermissions(activity, activity.getString(R.string.perm_send_sms_needed),
                    2102,
                    Manifest.permission.SEND_SMS);
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets the target app open in its own task rather than on top of this activity's
        // task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Without a MIME type only the data is set, leaving the system to infer the type from the
        // URI. setDataAndType is used otherwise because setting data and type by separate calls
        // would clear each other.
        if (mime == null || mime.isEmpty()) {
            intent.setData(contentUri);
        }
        else {
            intent.setDataAndType(contentUri, mime);
        }
        try {
            activity.startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            showToast(activity, activity.getString(R.string.cannot_open_file) + uri);
        }
        catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    private void startHybridActivity(String uri, String params, String options) {
        // Opens another HybridActivity. The uri, params and options strings travel as extras under
        // those exact keys, and a missing field arrives as an empty string because of how
        // handleAction reads it.
        Intent intent = new Intent(activity, HybridActivity.class);
        intent.putExtra("uri", uri);
        intent.putExtra("params", params);
        intent.putExtra("options", options);
        try {
            activity.startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            showToast(activity, "HybridActivity Not Found");
        }
        catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    private void startHybridActivityForResult(String uri, String params, String options, int requestCode) {
        Intent intent = new Intent(activity, HybridActivity.class);
        intent.putExtra("uri", uri);
        intent.putExtra("params", params);
        intent.putExtra("options", options);
        try {
            // The page's requestCode is passed straight through, so the result comes back to this
            // activity under that same code.
            activity.startActivityForResult(intent, requestCode);
        }
        catch (ActivityNotFoundException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            showToast(activity, "HybridActivity Not Found");
        }
        catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    private void startRemoteActivity(String uri, String options) {
        // Remote pages get only the uri and options extras; no params are passed.
        Intent intent = new Intent(activity, RemoteActivity.class);
        intent.putExtra("uri", uri);
        intent.putExtra("options", options);
        try {
            activity.startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            showToast(activity, "RemoteActivity Not Found");
        }
        catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    private void startActivityByClassName(String className, String params) {
        Intent intent = new Intent();
        // The class name must be fully qualified and resolve in this app's package, since
        // setClassName takes the package from the activity; an unknown name ends in the toast
        // below.
        intent.setClassName( activity , className );
        intent.putExtra("params", params);
        try {
            activity.startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            showToast(activity, "Activity not found with className: " + className);
        }
        catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    private void startActivityByClassNameForResult(String className, String params, int requestCode) {
        Intent intent = new Intent();
        intent.setClassName( activity , className );
        intent.putExtra("params", params);
        try {
            activity.startActivityForResult(intent, requestCode);
        }
        catch (ActivityNotFoundException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            showToast(activity, "Activity not found with className: " + className);
        }
        catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    private void startCapture(int requestCode, String mimeType, boolean edit) {
        // All three permissions must already be granted. Otherwise a single prompt asks for them
        // under request code 2104 and the capture is abandoned, and nothing here retries it after
        // the user answers.
        if (!EasyPermissions.hasPermissions(activity,
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Check for permission first.
            EasyPermissions.requestPermissions(activity, activity.getString(R.string.perm_camera_storage_needed),
                    2104,
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return;
        }

        // Stops with a toast when shared external storage is not mounted, before any request code
        // is stored.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            showToast(activity, activity.getString(R.string.external_storage_unavailable)); // Check that the SDCard is mounted
            return;
        }
        // The page's request code is stored on the listener here, while the camera itself is
        // started below under a fixed code, so the page code and the native code stay separate.
        listener.setCallbackId(requestCode);

        String action;
        int extraCode;
        Uri extraOut;
        // Matching is by substring, and image is tested first. "image/jpeg" gives image capture
        // with code 2001, or 2002 when edit is true. "video/mp4" gives video capture with code
        // 2003 whatever edit is. An empty or other MIME type shows a toast and returns.
        if (mimeType.contains("image")) {
            action = MediaStore.ACTION_IMAGE_CAPTURE;
            extraCode = edit ? 2002 : 2001;

            extraOut = FileUris.createImageUri(activity, "Camera");
        }
        else if (mimeType.contains("video")) {
            action = MediaStore.ACTION_VIDEO_CAPTURE;
            extraCode = 2003;

            extraOut = FileUris.createVideoUri(activity, "Camera");

        }
        else {
            showToast(activity, activity.getString(R.string.unknown_media_type));
            return;
        }

        // The output URI is handed to the listener before the camera starts, because the camera
        // app writes the file to EXTRA_OUTPUT and that location is needed when the result comes
        // back.
        listener.setCameraUri(extraOut);

        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, extraOut);
        intent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, true);
        // The grant flags let the camera app read and write the content URI it was given.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        // Open the camera and let user take a photo or video
        try {
            activity.startActivityForResult(intent, extraCode);
        }
        catch (ActivityNotFoundException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            showToast(activity, activity.getString(R.string.app_not_found_camera));
        }
        catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    private void startPickActivity(int requestCode, String mimeType, boolean multi, boolean edit) {
        // Unlike capture, no runtime permission is checked here; only the storage state is.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            showToast(activity, activity.getString(R.string.external_storage_unavailable)); // Check that the SDCard is mounted
            return;
        }
        listener.setCallbackId(requestCode);

        boolean onlyImage;
        int extraCode;
        // Uses the same substring matching as capture, with image tested first: image types use
        // code 2007 and video types 2008. Edit does not change the code here but is passed on to
        // the picker.
        if (mimeType.contains("image")) {
            onlyImage = true;
            extraCode = 2007;
        }
        else if (mimeType.contains("video")) {
            onlyImage = false;
            extraCode = 2008;
        }
        else {
            showToast(activity, activity.getString(R.string.unknown_media_type));
            return;
        }

		// Multi-selection caps the picker at 9 items and single selection at 1. Images and videos
		// are never offered together, because showVideo always gets the negation of showImage.
		int maxCount = multi ? 9 : 1;
		MediaPickerBuilder.create()
				.showImage(onlyImage)
				.showVideo(!onlyImage)
                .setMaxCount(maxCount)
				.showCamera(true)
				.setActivityHolder(new ActivityHolder(activity))
                .setEditable(edit)
				.start(activity, extraCode);
    }

    /**
     * Show toast on current thread.
     * @param context - the context.
     * @param message - the toast message.
     */
    private void showToast(Context context, String message) {
        // Called on the UI thread from the posted tasks; the toast is short and centered on
        // screen.
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
