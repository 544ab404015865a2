package org.syvarel.hybridx;

import android.net.Uri;

import org.json.JSONArray;

/**
 * What the bridge's modules ask of the page that hosts them: its top bar, pull-to-refresh and
 * load-more, loading view, full screen, events and back, and the state of a pending capture.
 */
public interface BridgeCallback {

    /**
     * Keeps the request code under which a capture or pick reports its result to the page.
     *
     * @param callbackId the page's request code
     */
    void setCallbackId(int callbackId);

    /**
     * Sets the top bar's foreground style.
     *
     * @param style "dark", or anything else for light
     */
    void setTopBarForegroundStyle(String style);

    /**
     * Sets the top bar's background colour.
     *
     * @param color the colour as text, e.g. "#RRGGBB"
     */
    void setTopBarBackgroundColor(String color);

    /**
     * Sets the top bar's title and subtitle.
     *
     * @param title the title
     * @param subTitle the subtitle, or null for none
     */
    void setTopBarTitle(String title, String subTitle);

    /**
     * Keeps the Uri a capture writes its photo or video to.
     *
     * @param uri the capture's output
     */
    void setCameraUri(Uri uri);

    /**
     * Shows the title as a drop-down of options.
     *
     * @param options the option titles
     * @param index the selected option
     */
    void setTopBarTitleOptions(JSONArray options, int index);

    /**
     * Shows the title as tabs.
     *
     * @param tabs the tab titles
     * @param index the selected tab
     */
    void setTopBarTitleTabs(JSONArray tabs, int index);

    /**
     * Hides the top bar.
     *
     * @param animate whether to animate
     */
    void hideTopBar(boolean animate);

    /**
     * Scrolls to the bottom and starts loading more.
     */
    void startLoadMore();

    /**
     * Hands a page event to the host.
     *
     * @param name the event's name
     * @param data the event's data
     */
    void fireEvent(String name, String data);

    /**
     * Scrolls to the top and starts a pull-to-refresh.
     */
    void startRefresh();

    /**
     * Ends the pull-to-refresh.
     */
    void stopRefresh();

    /**
     * Shows the top bar.
     *
     * @param animate whether to animate
     */
    void showTopBar(boolean animate);

    /**
     * Enters or leaves full screen.
     *
     * @param fullScreen true to enter, false to leave
     */
    void setFullScreen(boolean fullScreen);

    /**
     * Rebuilds the top bar's menu.
     */
    void invalidateTopBarMenu();

    /**
     * Shows the page's loading view.
     */
    void showLoading();

    /**
     * Hides the page's loading view.
     */
    void hideLoading();

    /**
     * Gets the parameters the page was opened with.
     *
     * @return the page's params
     */
    String getPageParams();

    /**
     * Ends the loading of more.
     */
    void stopLoadMore();

    /**
     * Handles back button press.
     */
    void handleBackPressed();
}
