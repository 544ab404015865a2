package org.syvarel.hybridx;

import android.net.Uri;

import org.json.JSONArray;

/**
 * Callback interface for Activity operations.
 * Provides methods for all HybridX operations that require Activity context.
 */
public interface BridgeCallback {

    /**
     * Sets the Activity orientation.
     *
     * @param orientation Orientation value
     */
    void setOrientation(int orientation);

    /**
     * Sets the page title.
     *
     * @param title New page title
     */
    void setPageTitle(String title);

    /**
     * Opens a new page.
     *
     * @param uri Target page URI
     */
    void openPage(String uri);

    /**
     * Opens a new page with parameters.
     *
     * @param uri Target page URI
     * @param params JSON parameters to pass to the new page
     */
    void openPageWithParams(String uri, String params);

    /**
     * Opens an external URI.
     *
     * @param uri The URI to open
     */
    void openUri(Uri uri);

    /**
     * Sets the top bar options.
     *
     * @param options JSON array of menu options
     * @param mode Display mode
     */
    void setTabItems(JSONArray options, int mode);

    /**
     * Sends tab data.
     *
     * @param params JSON array of tab data
     * @param index Zero-based index
     */
    void sendTabData(JSONArray params, int index);

    /**
     * Sets top bar visibility.
     *
     * @param visible Whether to show (true) or hide (false) the top bar
     */
    void setTopbarVisible(boolean visible);

    /**
     * Hides the top bar.
     */
    void hideTopbar();

    /**
     * Shows a dialog.
     *
     * @param type Dialog type
     * @param optionsJson JSON configuration object
     */
    void showDialog(String type, String optionsJson);

    /**
     * Shows a loading indicator.
     */
    void showLoading();

    /**
     * Dismisses the loading indicator.
     */
    void dismissLoading();

    /**
     * Sets the refreshing state.
     *
     * @param refreshing true while refreshing, false otherwise
     */
    void setRefreshing(boolean refreshing);

    /**
     * Enables or disables pull-to-refresh functionality.
     *
     * @param enabled true to enable, false to disable
     */
    void setPullRefreshEnabled(boolean enabled);

    /**
     * Finishes the Activity.
     */
    void finishActivity();

    /**
     * Closes the current page.
     */
    void closePage();

    /**
     * Finishes the page.
     */
    void finishPage();

    /**
     * Gets the current page name.
     *
     * @return The page name
     */
    String getPageName();

    /**
     * Closes the loading indicator.
     */
    void closeLoading();

    /**
     * Handles back button press.
     */
    void handleBackPressed();
}
