package org.syvarel.hybridx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HybridFragment相当于系统的WebViewFragment，用于在Fragment中创建WebView
 */
public class HybridFragment extends Fragment implements HybridPageView.PageListener {

  /**
   * Created once in onCreateView and reused when the view is recreated. It is cleared in both onDestroy()
   * and onDetach().
   */
  private HybridPageView pageView; // 片段中的Web视图

  private String pageUri; // 页面的位置的URI
  private String pageParams; // 页面的参数
  /**
   * This stays 0 when the options are missing or the colour does not parse.
   */
  private int pageBackgroundColor; // 页面的背景颜色
  private boolean refreshEnabled; // 是否允许页面刷新
  private boolean loadMoreEnabled; // 是否允许页面载入更多内容
  private boolean zoomDisabled; // 是否禁用页面的缩放功能

  private HybridFragmentListener listener; // HybridFragment的监听器

  /**
   * True until the first onResume() call.
   */
  private boolean firstResume = true;
  /**
   * 是否延迟（lazy）加载WebView
   */
  private boolean lazyLoad;

  /**
   * 构造函数
   */
  public HybridFragment() {
    // The no-argument constructor is the one the system uses when it re-creates fragments, so a
    // lazy flag given to the other constructor is lost then.
    this(false);
  }

  /**
   * 通过JSON字符串获取页面配置信息
   * 
   * @param optionsJSON 配置的JSON字符串
   */
  private void parsePageOptions(String optionsJSON) {
    JSONObject options = null;
    // Without an "options" argument every option keeps its default.
    if (optionsJSON == null) return;
    try {
      // Malformed JSON is logged, and every option keeps its default.
      options = new JSONObject(optionsJSON);
    } catch (JSONException jsone) {
      Log.e("HybridFragment", "parsePageOptions() error:", jsone);
    }
    if (options != null) {
      String backgroundColor = options.optString("pageBackgroundColor");
      try {
        // optString returns "" for a missing key, and that fails to parse, so the colour stays 0.
        // Accepted forms include "#RRGGBB", "#AARRGGBB" and names such as "red".
        pageBackgroundColor = Color.parseColor(backgroundColor);
      } catch (Exception ex) {
        Log.e("HybridFragment", "pageBackgroundColor Color: " + backgroundColor + " may be an invalid color");
      }

      // All three flags default to false. optBoolean also accepts the strings "true" and "false".
      refreshEnabled = options.optBoolean("pageRefreshEnabled", false);
      loadMoreEnabled = options.optBoolean("pageLoadMoreEnabled", false);
      zoomDisabled = options.optBoolean("pageZoomDisabled", false);
    }
  }

  /**
   * 首次调用时，如果是延迟加载则在此初始化WebView
   */
  @Override
  public void onResume() {
    super.onResume();
    // Every call after the first resumes the page. The first call only clears the flag and, when
    // lazy, initialises the WebView.
    if (pageView != null && !firstResume) {
      pageView.resumePage();
    }
    if (firstResume) {
      firstResume = false;
      // This needs onCreateView to have run first. Otherwise pageView is null and lazy
      // initialisation never happens.
      if (pageView != null && lazyLoad) {
        pageView.initWebView();
      }
    }
  }

  @Override
  public void onPause() {
    if (pageView != null) {
      pageView.pausePage();
      // When the host is finishing, the page also gets its close event after pausing.
      Activity host = getActivity();
      // 宿主Activity正在结束
      if (host != null && host.isFinishing()) {
        pageView.notifyPageClose();
      }
    }
    super.onPause();
  }

  /**
   * 销毁WebView并清除监听器
   */
  @Override
  public void onDestroy() {
    // onDestroy() and onDetach() both destroy and clear pageView. Whichever runs second is a no-op.
    if (pageView != null) {
      pageView.destroyPage();
      pageView = null;
    }
    listener = null;
    super.onDestroy();
  }

  /**
   * Called to have the fragment instantiate its user interface view.
   */
  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    // Options are applied only when pageView is created. Argument changes made later do not reach
    // a reused view.
    if (pageView == null) {
      pageView = new HybridPageView(getContext());
      pageView.setPageHost(getActivity());
      pageView.setPageUri(pageUri);
      pageView.setPageParams(pageParams);
      pageView.setPageBackgroundColor(pageBackgroundColor);
      pageView.setPageRefreshEnabled(refreshEnabled);
      pageView.setPageLoadMoreEnabled(loadMoreEnabled);
      pageView.setPageZoomDisabled(zoomDisabled);
      pageView.setListener(this);
    }

    // In non-lazy mode initWebView runs on every view creation, including when pageView is reused.
    if (!lazyLoad) {
      pageView.initWebView();
    }

    // 视图可能仍挂在旧的父容器上，需要先移除
    ViewGroup p = (ViewGroup) pageView.getParent();
    if (p != null) {
      p.removeView(pageView);
    }
    return pageView;
  }

  /**
   * 停止WebView的执行
   */
  public void pausePage() {
    if (pageView != null) {
      pageView.pausePage();
    }
  }

  /**
   * Called when an activity launched exits, giving you the requestCode you started it with, the resultCode it returned,
   * and any additional data from it.
   *
   * @param requestCode 启动时传递的请求代码
   * @param resultCode  返回的结果代码
   * @param data        包含结果数据的意图
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    if (pageView != null) {
      pageView.handleActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * 请求权限结果回调
   * 
   * @param requestCode  请求代码
   * @param permissions  请求的权限
   * @param grantResults 授权的结果
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    if (pageView != null) {
      pageView.handlePermissionResult(requestCode, permissions, grantResults);
    }
  }

  /**
   * Called when a fragment is first attached to its context.
   * 
   * @param context 可用的Context对象
   */
  @Override
  public void onAttach(@NonNull Context context) {
    super.onAttach(context);
    // Arguments are read here, before onCreateView applies them. Without arguments pageUri stays
    // null.
    Bundle args = getArguments();
    if (args != null) {
      pageUri = args.getString("uri");
      pageParams = args.getString("params");
      String pageOptionsJSON = args.getString("options");
      // A missing "options" key passes null, which keeps the defaults.
      parsePageOptions(pageOptionsJSON);
    }
  }

  /**
   * 向页面派发自定义事件
   *
   * @param eventName 事件名称
   * @param eventData 事件参数
   */
  public void dispatchPageEvent(String eventName, String eventData) {
    if (pageView != null) {
      pageView.notifyUserEvent(eventName, eventData);
    }
  }

  /**
   * 设置HybridFragment的监听器
   * 
   * @param listener 监听器
   */
  public void setListener(HybridFragmentListener listener) {
    this.listener = listener;
  }

  /**
   * 隐藏当前的WebView
   */
  public void hidePage() {
    if (pageView != null) {
      pageView.pausePage();
    }
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  /**
   * 滚动到页面内容的底端
   */
  public void scrollToBottom() {
    if (pageView != null) {
      pageView.notifyPageClose();
    }
  }

  /**
   * 处理后退键
   */
  public void handleBackPress() {
    if (pageView != null) {
      pageView.handleBackPress();
    }
  }

  /**
   * 点击了底部的分页
   * 
   * @param tabIndex Tab索引
   */
  public void onMenuItemClick(int tabIndex) {
    if (pageView != null) {
      pageView.notifyOrientationChanged(tabIndex);
    }
  }

  /**
   * 准备标题栏菜单
   *
   * @param menu Menu
   */
  public void prepareOptionsMenu(Menu menu) {
    if (pageView != null) {
      pageView.prepareTopBarMenu(menu);
    }
  }

  /**
   * 选择Tab的索引
   * 
   * @param tabIndex Tab索引
   */
  public void selectTab(int tabIndex) {
    if (pageView != null) {
      pageView.notifyTitleTabChanged(tabIndex);
    }
  }

  /**
   * 设置Tab的索引
   * 
   * @param tabIndex Tab索引
   */
  public void setTabIndex(int tabIndex) {
    if (pageView != null) {
      pageView.dispatchMenuClick(tabIndex);
    }
  }

  /**
   * 滚动到指定索引
   * 
   * @param tabIndex Tab索引
   */
  public void scrollToTab(int tabIndex) {
    if (pageView != null) {
      pageView.notifyTitleOptionChanged(tabIndex);
    }
  }

  @Override
  public void onDestroyView() {
    if (pageView != null) {
      // Loading stops before super.onDestroyView() runs.
      pageView.stopPageLoading();
    }
    super.onDestroyView();
  }

  /**
   * Called when configuration changes have occurred.
   *
   */
  @Override
  public void onConfigurationChanged(@NonNull Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    if (pageView != null) {
      pageView.notifyOrientationChanged(newConfig.orientation);
    }
  }

  /**
   * 销毁WebView
   */
  @Override
  public void onDetach() {
    if (pageView != null) {
      pageView.destroyPage();
      pageView = null;
    }
    super.onDetach();
  }

  /**
   * 页面请求后退
   */
  @Override
  public void onPageBack() {
    // Each callback does nothing once onDestroy() has cleared the listener.
    if (listener != null) {
      listener.onPageBack();
    }
  }

  /**
   * 页面事件
   *
   * @param eventName String
   * @param eventData String
   */
  @Override
  public void onPageEvent(String eventName, String eventData) {
    if (listener != null) {
      listener.onPageEvent(eventName, eventData);
    }
  }

  /**
   * 设置Page页面是否全屏
   * 
   * @param fullScreen 页面是否全屏
   */
  @Override
  public void onPageSetFullScreen(boolean fullScreen) {
    if (listener != null) {
      listener.onPageSetFullScreen(fullScreen);
    }
  }

  /**
   * 隐藏标题栏
   * 
   * @param animate
   */
  @Override
  public void onTopBarHide(boolean animate) {
    if (listener != null) {
      listener.onTopBarHide(animate);
    }
  }

  /**
   * 刷新标题栏的菜单信息
   */
  @Override
  public void onTopBarMenuInvalidate() {
    if (listener != null) {
      listener.onTopBarMenuInvalidate();
    }
  }

  /**
   * 设置标题栏背景颜色
   *
   * @param color String
   */
  @Override
  public void onTopBarSetBackgroundColor(String color) {
    if (listener != null) {
      listener.onTopBarSetBackgroundColor(color);
    }
  }

  /**
   * 设置标题栏的前景样式
   *
   * @param style String
   */
  @Override
  public void onTopBarSetForegroundStyle(String style) {
    if (listener != null) {
      listener.onTopBarSetForegroundStyle(style);
    }
  }

  /**
   * 设置标题栏标题跟副标题的内容
   * 
   * @param title    标题内容
   * @param subTitle 副标题内容
   */
  @Override
  public void onTopBarSetTitle(String title, String subTitle) {
    if (listener != null) {
      listener.onTopBarSetTitle(title, subTitle);
    }
  }

  /**
   * 设置标题栏标题的列表
   * 
   * @param items 列表项
   * @param index 选中项
   */
  @Override
  public void onTopBarSetTitleOptions(JSONArray items, int index) {
    if (listener != null) {
      listener.onTopBarSetTitleOptions(items, index);
    }
  }

  /**
   * 设置标题栏标题为按钮组
   * 
   * @param tabs  标题栏按钮组
   * @param index 选中按钮的索引
   */
  @Override
  public void onTopBarSetTitleTabs(JSONArray tabs, int index) {
    if (listener != null) {
      listener.onTopBarSetTitleTabs(tabs, index);
    }
  }

  /**
   * 显示标题栏
   *
   * @param animate boolean
   */
  @Override
  public void onTopBarShow(boolean animate) {
    if (listener != null) {
      listener.onTopBarShow(animate);
    }
  }

  /**
   * 构造函数
   * 
   * @param delayLoad 是否延迟加载
   */
  public HybridFragment(boolean delayLoad) {
    // lazyLoad can only be set through this constructor.
    this.lazyLoad = delayLoad;
  }

  /**
   * HybridFragment的监听器接口
   */
  public interface HybridFragmentListener {
    /**
     * 刷新标题栏菜单信息
     */
    default void onTopBarMenuInvalidate() {
      // Every listener method has a logging default, so implementers override only what they
      // handle.
      Log.d("HybridFragment", "Listener.onTopBarMenuInvalidate()");
    }

    /**
     * 设置标题栏的背景颜色
     * 
     * @param color 颜色字符串
     */
    default void onTopBarSetBackgroundColor(String color) {
      Log.d("HybridFragment", "Listener.onTopBarSetBackgroundColor() color=" + color);
    }

    /**
     * 设置标题栏的标题
     * 
     * @param title    标题
     * @param subTitle 子标题
     */
    default void onTopBarSetTitle(String title, String subTitle) {
      Log.d("HybridFragment", "Listener.onTopBarSetTitle() title=" + title + " subTitle=" + subTitle);
    }

    /**
     * 设置标题栏的Tab信息
     * 
     * @param tabs  标签项列表
     * @param index 选中的索引
     */
    default void onTopBarSetTitleTabs(JSONArray tabs, int index) {
      // tabs must be non-null, because the default calls toString on it. onTopBarSetTitleOptions
      // has the same rule for items.
      Log.d("HybridFragment", "Listener.onTopBarSetTitleTabs() titleTabs=" + tabs.toString() + " index=" + index);
    }

    /**
     * 显示标题栏
     * 
     * @param animate 是否采用动画的方式显示
     */
    default void onTopBarShow(boolean animate) {
      Log.d("HybridFragment", "Listener.onTopBarShow() animate=" + animate);
    }

    /**
     * 回退到上一个页面
     */
    default void onPageBack() {
      Log.d("HybridFragment", "Listener.onPageBack()");
    }

    /**
     * 设置标题栏的前景色
     * 
     * @param style the foreground style to be set
     */
    default void onTopBarSetForegroundStyle(String style) {
      Log.d("HybridFragment", "Listener.onTopBarSetForegroundStyle() style=" + style);
    }

    /**
     * 页面事件
     * 
     * @param name 事件名称
     * @param data 事件数据
     */
    default void onPageEvent(String name, String data) {
      Log.d("HybridFragment", "Listener.onPageEvent() name=" + name + " data=" + data);
    }

    /**
     * 设置标题栏列表
     * 
     * @param items 列表项
     * @param index 选中索引
     */
    default void onTopBarSetTitleOptions(JSONArray items, int index) {
      Log.d("HybridFragment", "Listener.onTopBarSetTitleOptions() optionTitles=" + items.toString() + " index=" + index);
    }

    /**
     * 隐藏标题栏
     * 
     * @param animate 是否采用动画的方式
     */
    default void onTopBarHide(boolean animate) {
      Log.d("HybridFragment", "Listener.onTopBarHide() animate=" + animate);
    }

    /**
     * 是否采用全屏显示
     * 
     * @param fullScreen the full screen to be set
     */
    default void onPageSetFullScreen(boolean fullScreen) {
      Log.d("HybridFragment", "Listener.onPageSetFullScreen() isFullScreen=" + fullScreen);
    }
  }

}
