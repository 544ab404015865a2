/*
 * Carries the web page's top-bar requests to the native bar and sends the bar's user events back
 * to the page. handleAction reads each request's fields and posts the change to the web view's
 * thread, where it reaches the listener inherited from BridgeModule. Menu items are the one piece
 * of state kept here. setMenuItems stores their JSON in menuJson and asks for the menu to be
 * invalidated, and applyMenuItems later builds MenuItems from that JSON into the Menu it is given.
 * Menu clicks, drop-down choices and tab changes return to the page as window events whose names
 * begin with "native-topbar-".
 */
package org.syvarel.hybridx.handlers;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.syvarel.hybridx.R;
import org.syvarel.hybridx.BridgeCallback;
import org.syvarel.hybridx.text.FontRegistry;
import org.syvarel.hybridx.text.TextDrawable;
import org.syvarel.hybridx.views.DropDownView;
import org.syvarel.hybridx.views.TabsView;

public class TopBarManager extends BridgeModule implements DropDownView.OnDropDownSelectListener, TabsView.OnTabSelectListener {

    /**
     * JSON array text of the menu items last sent by the page; it is null until then and only
     * applyMenuItems reads it.
     */
    private String menuJson = null;

    public TopBarManager(Activity activity, WebView webView, BridgeCallback callback) {
        super(activity, webView, callback);
    }

    @Override
    public String handleQuery(String methodName, @Nullable JSONObject dataJson) {
        return null;
    }

    /**
     * Each post method queues its work on the web view's thread, so the listener is called there
     * whatever thread the request came in on.
     */
    private void postTitle(String title) {
        this.webView.post(() -> this.setTitle(title));
    }

    private void postShowBar(boolean animated) {
        this.webView.post(() -> this.showBar(animated));
    }

    private void setMenuItemsJson(String json) {
        // Assigned before the post, so a menu rebuilt after the invalidation reads the new items.
        this.menuJson = json;
        this.webView.post(() -> this.refreshMenu());
    }

    private void postHideBar(boolean animated) {
        this.webView.post(() -> this.hideBar(animated));
    }

    private void hideBar(boolean animated) {
        this.listener.hideTopBar(animated);
    }

    private void postForegroundStyle(String style) {
        this.webView.post(() -> this.setForegroundStyle(style));
    }

    private void showBar(boolean animated) {
        this.listener.showTopBar(animated);
    }

    /**
     * Fires a "native-topbar-menuitemclick" event on the page's window with the item id set on it;
     * for id 3 the script sets e.id=3. Locale.US keeps the number in ASCII digits. Nothing happens
     * when there is no web view.
     */
    public void dispatchMenuClick(int id) {
        if (this.webView == null) {
            return;
        }
        this.webView.evaluateJavascript(String.format(Locale.US, "javascript:(function(){var e=document.createEvent('HTMLEvents');e.initEvent('native-topbar-menuitemclick',true,true);e.id=%d;window.dispatchEvent(e);})()", id), null);
    }

    public void applyMenuItems(Menu menu) {
        // Without a menu or stored JSON, the menu is left as it is. Items are only added with
        // menu.add and nothing is cleared here, so items already in the menu stay.
        if (menu == null || (this.menuJson == null || this.menuJson.isEmpty())) {
            return;
        }
        try {
            JSONArray jsonArray = new JSONArray(this.menuJson);
            int len = jsonArray.length();
            for (int i = 0; i < len; i++) {
                // getJSONObject throws when an entry is not an object, and the catch below then
                // ends the loop; items added before that entry stay in the menu.
                JSONObject jsonObj = jsonArray.getJSONObject(i);
                if (jsonObj != null) {
                    int id = jsonObj.optInt("id");
                    // A mode of 1, also the default, shows the item in the bar itself; any other
                    // value puts it in the overflow menu.
                    int mode = jsonObj.optInt("mode", 1);
                    String content = jsonObj.optString("content");
                    String code = jsonObj.optString("icon");
                    String colors = jsonObj.optString("color");
                    String font = jsonObj.optString("name");
                    MenuItem menuItem = menu.add(0, id, 0, content);
                    int colorInt = 0;
                    // With no color given, the color comes from the theme's
                    // ActionBarCustomViewForegroundColor attribute. A color that Color.parseColor
                    // rejects is logged and leaves colorInt at 0, which is fully transparent.
                    if (colors.isEmpty()) {
                        TypedValue value = new TypedValue();
                        activity.getTheme().resolveAttribute(R.attr.ActionBarCustomViewForegroundColor, value, true);
                        colorInt = activity.getResources().getColor(value.resourceId);
                    } else {
                        try {
                            colorInt = Color.parseColor(colors);
                        } catch (Exception e) {
                            Log.w("TopBarManager", "Invalid Color Value: " + colors);
                        }
                    }
                    if (mode == 1) {
                        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        // A text item in the bar is drawn in colorInt by spanning its whole title;
                        // overflow items and bar items with an icon keep the plain title.
                        if (code.isEmpty()) {
                            SpannableStringBuilder ssb = new SpannableStringBuilder(content);
                            ssb.setSpan(new ForegroundColorSpan(colorInt), 0, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            menuItem.setTitle(ssb);
                        }
                    } else {
                        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                    }
                    if (!code.isEmpty()) {
                        // An icon without a font name uses the font registered as "iconfont"; if
                        // the registry has no typeface for the name, no icon is set.
                        if (font.isEmpty()) {
                            font = "iconfont";
                        }
                        Typeface typeface = FontRegistry.getInstance().getTypeface(font);
                        // The icon must be a hex code point, such as "e600" for U+E600. Any other
                        // text sets no icon either, and the item shows its content text.
                        int codePoint = code.matches("[0-9a-fA-F]{1,6}") ? Integer.parseInt(code, 16) : -1;
                        // The regex allows up to six hex digits, but isValidCodePoint rejects
                        // anything above 10FFFF: "e600" gives 58880 and an icon, while "ffffff"
                        // gives no icon.
                        if (typeface != null && Character.isValidCodePoint(codePoint)) {
                            String iconContent = new String(Character.toChars(codePoint));
                            // 创建 TextDrawable
                            TextDrawable drawable = new TextDrawable(activity);
                            // The glyph is drawn at 22sp, centered, in the same color a text item
                            // would use.
                            drawable.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                            drawable.setColor(colorInt);
                            drawable.setAlignment(Layout.Alignment.ALIGN_CENTER);
                            drawable.setTypeface(typeface);
                            drawable.setText(iconContent);
                            menuItem.setIcon(drawable);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handleAction(String methodName, @Nullable JSONObject dataJson) {
        if (dataJson == null) {
            return;
        }
        if ("show".equals(methodName)) {
            postShowBar(dataJson.optBoolean("animated"));
        } else if ("hide".equals(methodName)) {
            postHideBar(dataJson.optBoolean("animated"));
        } else if ("setTitle".equals(methodName)) {
            postTitle(dataJson.optString("title"));
        } else if ("setTitles".equals(methodName)) {
            postTitles(dataJson.optString("title"), dataJson.optString("subTitle"));
        } else if ("setTitleTabs".equals(methodName)) {
            postTabs(dataJson.optJSONArray("tabs"), dataJson.optInt("index",0));
        } else if ("setTitleOptions".equals(methodName)) {
            postOptions(dataJson.optJSONArray("options"), dataJson.optInt("index",0));
        } else if ("setMenuItems".equals(methodName)) {
            setMenuItemsJson(dataJson.optString("items"));
        } else if ("setBackgroundColor".equals(methodName)) {
            postBackgroundColor(dataJson.optString("color"));
        } else if ("setForegroundStyle".equals(methodName)) {
            postForegroundStyle(dataJson.optString("style"));
        }
    }

    @Override
    public void onDropDownSelectChanged(int index) {
        if (this.webView != null) {
            this.webView.evaluateJavascript(String.format(Locale.US, "javascript:(function(){var e=document.createEvent('HTMLEvents');e.initEvent('native-topbar-titleoptionchange',true,true);e.index=%d;window.dispatchEvent(e);})()", index), null);
        }
    }

    @Override
    public void onTabSelectChanged(int index) {
        if (this.webView != null) {
            this.webView.evaluateJavascript(String.format(Locale.US, "javascript:(function(){var e=document.createEvent('HTMLEvents');e.initEvent('native-topbar-titletabchange',true,true);e.index=%d;window.dispatchEvent(e);})()", index), null);
        }
    }

    private void postTitles(String title, String subTitle) {
        this.webView.post(() -> this.setTitles(title, subTitle));
    }

    private void postTabs(JSONArray tabs, int index) {
        this.webView.post(() -> this.setTabs(tabs, index));
    }

    private void setTitles(String title, String subTitle) {
        this.listener.setTopBarTitle(title, subTitle);
    }

    /**
     * In the single-title form the subtitle is passed as null.
     */
    private void setTitle(String title) {
        this.listener.setTopBarTitle(title, null);
    }


    private void postOptions(JSONArray options, int index) {
        this.webView.post(() -> this.setOptions(options, index));
    }

    private void postBackgroundColor(String color) {
        this.webView.post(() -> this.setBackgroundColor(color));
    }

    private void setOptions(JSONArray options, int index) {
        this.listener.setTopBarTitleOptions(options, index);
    }

    private void setTabs(JSONArray tabs, int index) {
        this.listener.setTopBarTitleTabs(tabs, index);
    }

    private void refreshMenu() {
        this.listener.invalidateTopBarMenu();
    }

    private void setForegroundStyle(String style) {
        this.listener.setTopBarForegroundStyle(style);
    }

    private void setBackgroundColor(String color) {
        this.listener.setTopBarBackgroundColor(color);
    }
}
