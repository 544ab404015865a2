/*
 * Hosts one HybridPageView web page inside the window and bar setup that BaseActivity prepares.
 * onCreate takes the main page preloaded in HybridX when allowed, otherwise creates a new one,
 * configures it from the parsed options and the "params" extra, and inserts it under the toolbar.
 * The back key, menu, activity-result, permission and lifecycle callbacks are forwarded to the
 * page. The page calls back through PageListener to change the top bar's visibility, title, tabs,
 * dropdown, colours and fullscreen state. Back navigation requested by the page is posted through
 * ActivityHandler and ends in the default back behaviour.
 */
package org.syvarel.hybridx;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONArray;
import org.syvarel.hybridx.utils.ColorParser;
import org.syvarel.hybridx.views.DropDownView;
import org.syvarel.hybridx.views.TabsView;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class HybridActivity extends BaseActivity implements HybridPageView.PageListener,
    EasyPermissions.PermissionCallbacks {
    /////////////////////////////////////////////////////////////////////////////////////////
    //
    // Private Fields
    //
    private HybridPageView pageView;
    /**
     * Created in onCreate on the main thread; onPageBack posts message 100 to it.
     */
    private ActivityHandler messageHandler;
    /**
     * Skips resumePage on the first onResume, which directly follows the onCreate that set the
     * page up.
     */
    private boolean firstResume = true;

    /////////////////////////////////////////////////////////////////////////////////////////
    //
    // Lifecycle
    //
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run first: it parses the options that the code below reads, and sets the theme
        // before setContentView inflates the layout.
        super.onCreate(savedInstanceState);
        Log.d("HybridActivity", "onCreate()");

        setContentView(R.layout.activity_hybrid);
        messageHandler = new ActivityHandler(this);

        Intent intent = getIntent();
        String pageParams = intent.getStringExtra("params");
        Log.d("HybridActivity", "pageParams = "+pageParams);

        RelativeLayout rootView = findViewById(R.id.hybrid_rootview);
        Toolbar toolbar = findViewById(R.id.hybrid_toolbar);
        if(toolbar != null){
            // The toolbar is recoloured only when a colour was configured; otherwise the layout's
            // own background stays.
            if (topBarBackgroundColor != 0) {
                toolbar.setBackgroundColor(topBarBackgroundColor);
            }
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if(actionBar!=null){
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            // A main page gets no up arrow, because it has nothing to go back to inside the app.
            actionBar.setDisplayHomeAsUpEnabled(!isMainPage);
            actionBar.setHomeButtonEnabled(!isMainPage);
            if(title!=null)actionBar.setTitle(title);
            if(subTitle!=null)actionBar.setSubtitle(subTitle);
            if ("hidden".equalsIgnoreCase(topBarVisibility)) {
                actionBar.hide();
            }
        }

        // Enable WebView-Debugging for compiled debug-apk
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // The preloaded page is taken and the holder cleared at once, so each preloaded view is
        // used by at most one activity. Only a main page created fresh, with no saved state, keeps
        // it; a recreated main page or any other page destroys it and builds its own.
        HybridPageView preloadPageView = HybridX.getInstance().getMainPage();
        HybridX.getInstance().clearMainPage();
        if(isMainPage) {
            if (savedInstanceState == null) {
                pageView = preloadPageView;
            } else {
                if(preloadPageView!=null)preloadPageView.destroyPage();
            }
        }else{
            if(preloadPageView!=null)preloadPageView.destroyPage();
        }
        if (pageView == null) {
            pageView = new HybridPageView(this);
            Log.d("HybridActivity", "No-Preload");
        }

        // All page settings are pushed before initWebView is called.
        pageView.setPageHost(this);
        pageView.setPageUri(pageUri);
        pageView.setPageParams(pageParams);
        pageView.setPageBackgroundColor(pageBackgroundColor);
        pageView.setPageRefreshEnabled(pageRefreshEnabled);
        pageView.setPageLoadMoreEnabled(pageLoadMoreEnabled);
        pageView.setPageZoomDisabled(pageZoomDisabled);
        pageView.setListener(this);
        pageView.initWebView();

        // A view can have only one parent, and addView throws IllegalStateException for a view
        // that is still attached, so a preloaded page is detached from any earlier container
        // first.
        ViewGroup pageParent = (ViewGroup) pageView.getParent();
        if (pageParent != null) {
            pageParent.removeView(pageView);
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.BELOW, R.id.hybrid_toolbar);
        // Index 1 puts the page after the root's first child, which requires the root to already
        // hold at least one child; the BELOW rule positions it under the toolbar.
        rootView.addView(pageView, 1, params);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared on every preparation so the page rebuilds its items from scratch;
        // onTopBarMenuInvalidate triggers this through invalidateOptionsMenu.
        menu.clear();
        if(pageView != null){
            pageView.prepareTopBarMenu(menu);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow behaves like the back key. Any other item id is forwarded to the
        // page as a menu-item click.
        if (id == android.R.id.home) {
            onBackPressed();
        } else {
            if(pageView != null){
                pageView.dispatchMenuClick(id);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Log.d("HybridActivity", "HybridActivity.onBackPressed()");
        // super is deliberately not called: the page decides what back means, and it leaves
        // through onPageBack, which reaches goBack and the default behaviour.
        if (pageView != null) pageView.handleBackPress();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("HybridActivity", String.format("onActivityResult(%d, %d)", requestCode, resultCode));
        if (pageView != null) {
            pageView.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        Log.d("HybridActivity", "onDestroy()");
        // The page is destroyed before super.onDestroy, because for a main page BaseActivity may
        // end the process there.
        if(pageView!=null){
            pageView.destroyPage();
            pageView = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("HybridActivity", "onResume()");
        // Later resumes, after a pause, resume the page.
        if(pageView!=null && !firstResume) pageView.resumePage();
        if(firstResume)firstResume = false;
    }

    @Override
    protected void onStop() {
        Log.d("HybridActivity", "onStop()");
        if(pageView!=null)pageView.stopPageLoading();
        super.onStop();
    }


    @Override
    protected void onPause() {
        Log.d("HybridActivity", "onPause()");
        if (pageView != null) {
            pageView.pausePage();
            // isFinishing separates leaving for good from going to the background, so the page is
            // told it is closing only once, on the final pause.
            if (isFinishing()){
                pageView.notifyPageClose();
            }
        }
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        if (pageView != null) {
            // The page receives Configuration's orientation value (portrait 1, landscape 2) before
            // the framework handles the change.
            pageView.notifyOrientationChanged(newConfig.orientation);
        }
        super.onConfigurationChanged(newConfig);
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    //
    // Implements - PageListener 托管页面事件处理
    //
    @Override
    public void onPageBack() {
        // The handler was created on the main thread, so goBack runs there whichever thread the
        // page calls from; 100 is the only code ActivityHandler acts on.
        Message message = new Message();
        message.what = 100;
        messageHandler.sendMessage(message);
    }

    @Override
    public void onPageEvent(String eventName, String details) {
        Log.d("HybridActivity", "onPageEvent() name="+eventName+" data="+details);
    }

    @Override
    public void onPageSetFullScreen(boolean fullScreen) {
        setFullscreen(fullScreen);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (fullScreen) {
                actionBar.hide();
            } else {
                // Leaving fullscreen brings the action bar back only if the top bar is not
                // configured as hidden.
                if(!"hidden".equalsIgnoreCase(topBarVisibility)) actionBar.show();
            }
        }
    }

    @Override
    public void onTopBarHide(boolean withAnimation) {
        // Returns without doing anything while fullscreen or when the bar is already hidden, so
        // repeated calls are harmless.
        if (isFullscreen || "hidden".equalsIgnoreCase(topBarVisibility)) {
            return;
        }
        // The field is changed before applySystemUi so the status bar turns transparent and
        // content lays out under it.
        topBarVisibility = "hidden";
        applySystemUi();
        final ActionBar actionBar = getSupportActionBar();
        if(null != actionBar) {
            actionBar.hide();
        }
        hideSystemUiDelayed();
    }

    @Override
    public void onTopBarShow(boolean withAnimation) {
        // Mirrors onTopBarHide: it acts only when the bar is currently hidden and the activity is
        // not fullscreen.
        if(isFullscreen || !"hidden".equalsIgnoreCase(topBarVisibility)){
            return;
        }
        topBarVisibility = "visible";
        applySystemUi();
        final ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.show();
        }
        hideSystemUiDelayed();
    }

    @Override
    public void onTopBarSetTitle(String title, String subTitle) {
        final ActionBar actionBar = getSupportActionBar();
        if(actionBar == null) return;
        actionBar.setTitle(title);
        actionBar.setSubtitle(subTitle);
    }

    @Override
    public void onTopBarSetForegroundStyle(String fgColorStyle) {
        // The field is updated so later applySystemUi calls keep the same icon style; the theme
        // chosen in onCreate is not changed.
        topBarForegroundStyle = fgColorStyle;
        applySystemUi();

        Toolbar toolbar = findViewById(R.id.hybrid_toolbar);
        if(toolbar != null){
            Resources res = getResources();
            // "dark" (any case) selects the dark text colours; every other value, including null,
            // selects the light ones.
            if("dark".equalsIgnoreCase(fgColorStyle)){
                toolbar.setTitleTextColor(res.getColor(R.color.action_bar_fg_color_dark_primary));
                toolbar.setSubtitleTextColor(res.getColor(R.color.action_bar_fg_color_dark_secondary));
            }else{
                toolbar.setTitleTextColor(res.getColor(R.color.action_bar_fg_color_light_primary));
                toolbar.setSubtitleTextColor(res.getColor(R.color.action_bar_fg_color_light_secondary));
            }
        }
    }

    @Override
    public void onTopBarSetTitleOptions(JSONArray options, int selectedIndex) {
        final ActionBar actionBar = getSupportActionBar();
        if(actionBar == null) return;

        actionBar.setDisplayShowCustomEnabled(true);
        // Removes any previous custom view, whether a dropdown or tabs, so null or empty options
        // simply clear the title area.
        actionBar.setCustomView((View) null);
        if(options == null || options.length()==0) {
            return;
        }

        DropDownView dropDownView = new DropDownView(this);
        // The selected position is forwarded to the page through notifyTitleOptionChanged.
        dropDownView.setListener(position -> notifyTitleOptionSelected(position));

        ArrayAdapter<String> itemsAdapter =
            new ArrayAdapter<>(this, R.layout.view_title_list_item);
        for(int i=0; i<options.length(); ++i) {
            itemsAdapter.add(options.optString(i));
        }
        dropDownView.setAdapter(itemsAdapter);
        actionBar.setCustomView(dropDownView,
            new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT,
                Gravity.CENTER));
        // The selection is applied after the adapter is set; the index is not range-checked here.
        dropDownView.setSelection(selectedIndex);
   }

    @Override
    public void onTopBarSetTitleTabs(JSONArray tabs, int selectedIndex) {
        final ActionBar actionBar = getSupportActionBar();
        if(actionBar == null) return;

        actionBar.setDisplayShowCustomEnabled(true);
        // Title tabs and the dropdown share the single custom-view slot, so setting one replaces
        // the other.
        actionBar.setCustomView((View) null);
        if (tabs == null || tabs.length() == 0) {
            return;
        }

        TabsView tabsView = new TabsView(this);
        tabsView.setListener(position -> notifyTabSelected(position));
        for(int i=0; i<tabs.length(); ++i) {
            TabsView.TabItem tabItem = new TabsView.TabItem(this);
            tabItem.setText(tabs.optString(i));
            tabsView.addTab(tabItem);
        }

        // Uses the action bar's current height, which is 0 if the bar has not been laid out yet.
        tabsView.setMinimumHeight(actionBar.getHeight());

        actionBar.setCustomView(tabsView,
                new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT,
                        Gravity.CENTER));
        tabsView.selectTab(selectedIndex);
   }

    @Override
    public void onTopBarSetBackgroundColor(String colorStr) {
        // Colour changes are ignored while the top bar is hidden and for null or empty strings;
        // otherwise the toolbar, status bar, recents entry and, when it has no colour of its own,
        // the navigation bar all follow, as in BaseActivity.onCreate.
        if("hidden".equalsIgnoreCase(topBarVisibility)){
            return;
        }

        if(colorStr==null || colorStr.isEmpty()){
            return;
        }

        topBarBackgroundColor = ColorParser.parseColor(colorStr);
        Toolbar toolbar = findViewById(R.id.hybrid_toolbar);
        if(toolbar != null){
            toolbar.setBackgroundColor(topBarBackgroundColor);
        }

        getWindow().setStatusBarColor(darkenColor(topBarBackgroundColor));
        setTaskDescription(new ActivityManager.TaskDescription(title==null?"":title, null, topBarBackgroundColor));

        if(naviBarBackgroundColor==0){
            getWindow().setNavigationBarColor(topBarBackgroundColor);
        }
    }

    @Override
    public void onTopBarMenuInvalidate() {
        invalidateOptionsMenu();
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    //
    // Implements - PermissionCallbacks 请求权限事件处理
    //
    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> list) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> list) {
        // Only a permanent denial opens the app settings dialog; an ordinary denial does nothing
        // here.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, list)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (pageView != null) {
            // The raw permission result is also forwarded so the page can match it to its own
            // request codes.
            pageView.handlePermissionResult(requestCode, permissions, grantResults);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    //
    // Private Methods
    //
    private void goBack() {
        // Calls the superclass directly, bypassing this class's onBackPressed override, which
        // would otherwise send the back press to the page again.
        super.onBackPressed();
    }

    private void notifyTabSelected(int tabIndex) {
        if (pageView != null) {
            pageView.notifyTitleTabChanged(tabIndex);
        }
    }

    private void notifyTitleOptionSelected(int optionIndex) {
        if (pageView != null) {
            pageView.notifyTitleOptionChanged(optionIndex);
        }
    }

    private void hideSystemUiDelayed(){
        // Adds LAYOUT_HIDE_NAVIGATION to the current flags, then resetSystemUiFlags removes it
        // about 10 ms later on the main thread; all other flags are preserved by reading them back
        // first.
        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
        uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        new Handler().postDelayed(() -> resetSystemUiFlags(), 10);
    }

    private void resetSystemUiFlags(){
        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
        uiOptions &= ~View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    //
    // class Handler 用于主线程消息处理
    //
    private static class ActivityHandler extends Handler {
        /**
         * Being a static class with a weak reference, a queued message does not keep a destroyed
         * activity in memory; a message arriving after collection is dropped.
         */
        private WeakReference<HybridActivity> activityRef;
        ActivityHandler(HybridActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            final HybridActivity activity = activityRef.get();
            if (activity == null) return;

            if (100 == msg.what) {
                activity.goBack();
            }
        }

    }
}
