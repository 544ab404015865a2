/*
 * Reads page settings for an activity from the launching intent's "uri" and "options" extras,
 * fills gaps from application and activity manifest meta-data, and applies them to the theme,
 * status and navigation bar colours, orientation and system UI flags during onCreate. The option
 * fields are protected so subclasses can read them after super.onCreate returns. setFullscreen,
 * setOrientation and applySystemUi can be called again later to reapply the current field values.
 * An activity launched with neither extra is treated as the main page, and destroying that page
 * exits the process.
 */
package org.syvarel.hybridx;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.syvarel.hybridx.utils.ColorParser;

@SuppressLint("SourceLockedOrientationActivity")
public class BaseActivity extends AppCompatActivity {
    /////////////////////////////////////////////////////////////////////////////////////////
    //
    // Protected Fields
    //
    protected String pageUri = null;
    /**
     * Raw JSON string from the "options" extra; it is parsed once in onCreate and kept unchanged.
     */
    protected String pageOptions = null;
    protected String title = null;
    protected String subTitle = null;
    protected String topBarVisibility = null;
    protected String topBarForegroundStyle = null;
    /**
     * Colour fields use 0 to mean "not set": every fallback and branch tests against 0, so a
     * parsed colour that is exactly 0 (transparent black) is treated as unset and can be replaced
     * by meta-data.
     */
    protected int topBarBackgroundColor = 0;
    protected int naviBarBackgroundColor = 0;
    /**
     * 1 = portrait, 2 = landscape with immersive fullscreen flags, 3 = unspecified; 0 and any
     * other value leave the requested orientation alone (see setOrientation).
     */
    protected int orientations = 0;
    /**
     * Controls the process exit in onDestroy, and subclasses use it to hide the up button.
     */
    protected boolean isMainPage = false;
    protected boolean isFullscreen = false;
    protected int pageBackgroundColor=0;
    protected boolean pageRefreshEnabled= false;
    protected boolean pageLoadMoreEnabled = false;
    protected boolean pageZoomDisabled = false;
    /////////////////////////////////////////////////////////////////////////////////////////
    //
    // Lifecycle
    //
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("BaseActivity", "onCreate()");

        Intent intent = getIntent();
        pageUri = intent.getStringExtra("uri");
        pageOptions = intent.getStringExtra("options");
        // Applies only when both extras are absent; with any options string the flag comes solely
        // from its isMainPage key below.
        if (pageUri == null && pageOptions == null) isMainPage = true;
        if(pageOptions != null && !pageOptions.isEmpty()) {
            try {
                JSONObject options = new JSONObject(pageOptions);
                // optString returns "" for a missing key, so these strings become empty rather
                // than null whenever options exist; that is why the meta-data fallbacks below test
                // isEmpty as well as null.
                title = options.optString("title");
                subTitle = options.optString("subTitle");
                topBarVisibility = options.optString("topBarVisibility");
                topBarForegroundStyle = options.optString("topBarForegroundStyle");
                topBarBackgroundColor = ColorParser.parseColor(options.optString("topBarBackgroundColor"));
                naviBarBackgroundColor = ColorParser.parseColor(options.optString("naviBarBackgroundColor"));
                orientations = options.optInt("orientations", 0);
                isMainPage = options.optBoolean("isMainPage", false);
                isFullscreen = options.optBoolean("isFullscreen", false);
                pageBackgroundColor = ColorParser.parseColor(options.optString("pageBackgroundColor"));
                pageRefreshEnabled = options.optBoolean("pageRefreshEnabled", false);
                pageLoadMoreEnabled = options.optBoolean("pageLoadMoreEnabled", false);
                pageZoomDisabled = options.optBoolean("pageZoomDisabled", false);
             } catch (JSONException e) {
                Log.e("BaseActivity", Log.getStackTraceString(e));
            }
        }

        // The application-level "main-page" meta-data supplies the page URI only when the intent
        // gave none; if the package info lookup fails, the fallback is skipped.
        ApplicationInfo appInfo = null;
        try {
            appInfo = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (appInfo != null && appInfo.metaData != null) {
            if(pageUri == null) {
                pageUri = appInfo.metaData.getString("main-page", null);
            }
        }

        // Activity meta-data fills only values the options left null, empty, 0 or false, so values
        // from options always take precedence over the manifest.
        ActivityInfo activityInfo = null;
        try {
            activityInfo = this.getPackageManager().getActivityInfo(this.getComponentName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if(activityInfo!=null && activityInfo.metaData!=null){
            if(topBarVisibility == null || topBarVisibility.isEmpty()) {
                topBarVisibility = activityInfo.metaData.getString("topbar-visibility", null);
            }
            if(topBarForegroundStyle == null || topBarForegroundStyle.isEmpty()){
                topBarForegroundStyle = activityInfo.metaData.getString("topbar-foreground-style", null);
            }
            if(topBarBackgroundColor==0){
                topBarBackgroundColor = ColorParser.parseColor(activityInfo.metaData.getString("topbar-background-color", null));
            }
            if(naviBarBackgroundColor==0){
                naviBarBackgroundColor = ColorParser.parseColor(activityInfo.metaData.getString("navibar-background-color", null));
            }
            if(pageBackgroundColor==0){
                pageBackgroundColor = ColorParser.parseColor(activityInfo.metaData.getString("page-background-color", null));
            }
            // Meta-data can turn fullscreen on but never off, because a true value from options
            // skips this branch.
            if(!isFullscreen){
                isFullscreen = activityInfo.metaData.getBoolean("fullscreen", false);
            }
        }

        // The theme is chosen inversely to the style name: "dark" (any case) selects
        // ActivityThemeLight, and anything else, including null, selects ActivityThemeDark. It is
        // set here, before any subclass calls setContentView, so the inflated views use it.
        if("dark".equalsIgnoreCase(topBarForegroundStyle)){
            setTheme(R.style.ActivityThemeLight);
        }else{
            setTheme(R.style.ActivityThemeDark);
        }
        if(topBarBackgroundColor!=0){
            // The status bar gets a colour 20% darker than the top bar, while the recents task
            // entry uses the undarkened colour with the title or "".
            getWindow().setStatusBarColor(darkenColor(topBarBackgroundColor));
            setTaskDescription(new ActivityManager.TaskDescription(title==null?"":title, null, topBarBackgroundColor));
        }else{
            getWindow().setStatusBarColor(Color.BLACK);
        }

        // Navigation bar colour priority: its own colour, else the top bar colour, else black.
        if(naviBarBackgroundColor!=0){
            getWindow().setNavigationBarColor(naviBarBackgroundColor);
        }else{
            if(topBarBackgroundColor!=0){
                getWindow().setNavigationBarColor(topBarBackgroundColor);
            }else{
                getWindow().setNavigationBarColor(Color.BLACK);
            }
        }

        // When fullscreen is off, applySystemUi runs twice (once inside setFullscreen), and its
        // flags replace the visibility flags setOrientation set for landscape.
        setOrientation(orientations);
        setFullscreen(isFullscreen);
        applySystemUi();

        Log.d("BaseActivity", "BaseActivity.onCreate() isMainPage=" + isMainPage);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("BaseActivity", "onDestroy() isMainPage="+isMainPage);
        // Destroying the main page ends the whole process, so subclasses must finish their cleanup
        // before calling super.onDestroy(). A main page recreated for a configuration change
        // (rotation, dark mode) does not end it.
        if(isMainPage && !isChangingConfigurations()){
            Log.d("BaseActivity", "MainPage Destroyed, App Exit...");
            System.exit(0);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    //
    // Protected Methods
    //
    protected void setFullscreen(boolean fullScreen) {
        // The field is stored first so that applySystemUi, which returns early while fullscreen,
        // sees the new value when fullscreen is turned off.
        isFullscreen = fullScreen;
        if (fullScreen) {
            // Sticky immersive mode hides both bars, which reappear only briefly after a swipe;
            // the layout flags let the content extend under where the bars were.
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LOW_PROFILE |
                View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        } else {
            applySystemUi();
        }

    }

    /**
     * Maps the numeric option to a requested orientation; only value 2 also changes system UI,
     * setting immersive visibility flags and the window FLAG_FULLSCREEN.
     */
    protected void setOrientation(int orientations){
        if(orientations==1){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }else if(orientations==2) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LOW_PROFILE |
                View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }else if(orientations==3) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * Rebuilds the system UI visibility flags from scratch using topBarVisibility,
     * topBarForegroundStyle and naviBarBackgroundColor, replacing any flags set before. While
     * fullscreen it does nothing, so the immersive flags survive.
     */
    protected void applySystemUi() {
        if(isFullscreen){
            return;
        }

        int flags = 0;
        final Window window = getWindow();

        // A hidden top bar lets content lay out under a transparent status bar.
        if("hidden".equalsIgnoreCase(topBarVisibility)){
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            window.setStatusBarColor(Color.TRANSPARENT);
        }else{
            // With no top bar colour set, darkenColor(0) yields opaque black.
            window.setStatusBarColor(darkenColor(topBarBackgroundColor));
        }

        // A dark foreground style requests dark status-bar icons on API 23+, and dark navigation
        // icons on API 26+ only when the navigation bar has no colour of its own.
        if("dark".equalsIgnoreCase(topBarForegroundStyle)){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }

            if(naviBarBackgroundColor==0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
        }else{
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

            if(naviBarBackgroundColor==0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
        }

        window.getDecorView().setSystemUiVisibility(flags);
     }

    /**
     * Reduces each channel by a fifth using integer division and forces full alpha, discarding the
     * input alpha. Example: 0x336699 gives red 51-102/10=41, green 102-204/10=82, blue
     * 153-306/10=123, so the result is 0xFF29527B.
     */
    protected int darkenColor(int color){
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        red = red - (red*2)/10;
        green = green - (green*2)/10;
        blue = blue - (blue*2)/10;

        if(red<0)red=0;
        if(green<0)green=0;
        if(blue<0)blue=0;
        return Color.argb(255, red, green, blue);
    }

    /**
     * Shows a short toast centred on the screen rather than at the default position.
     */
    protected void showToast(String text) {
        Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
