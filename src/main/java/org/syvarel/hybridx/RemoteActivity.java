/*
 * Shows one remote web page in a full-screen WebView with a toolbar, for a page that is never the
 * main page. onCreate sets up the toolbar from BaseActivity fields, configures the HxWebView, and
 * then either restores a saved state, loads pageUri, or shows a local error page. Three inner
 * helpers do the WebView work: RemoteWebViewClient routes links by scheme and adjusts the page
 * when loading ends, HybridWebChromeClient handles popups, progress, titles and full-screen video,
 * and ExternalDownloadListener hands downloads to other apps. Phone and SMS links need runtime
 * permissions, which are requested through EasyPermissions, and their results come back through
 * the permission callbacks here.
 */
package org.syvarel.hybridx;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.text.Layout;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import java.util.List;

import org.syvarel.hybridx.text.TextDrawable;
import org.syvarel.hybridx.views.HxWebView;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * 用于显示远程网页的Activity
 */
@SuppressLint("setJavaScriptEnabled")
public class RemoteActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {

  /**
   * Created in onCreate and released in onDestroy. Methods that run between those two calls use it
   * without a null check.
   */
  private HxWebView webView;
  private ProgressBar progressBar;

  /**
   * Holds the full-screen view the page is showing, or null when there is none. onShowCustomView
   * and onHideCustomView swap it with webView inside the same parent.
   */
  private View customView = null;

  @Override
  public void onBackPressed() {
    // Steps back through the page history first, so the activity closes only when there is no
    // earlier entry.
    if (webView.canGoBack()) {
      webView.goBack();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Set before the action bar is configured, so the up arrow and home button below are always
    // enabled here.
    isMainPage = false; // 当前页面不是主页

    setContentView(R.layout.activity_remote);
    Toolbar toolbar = findViewById(R.id.remote_toolbar);

    if (toolbar != null) {
      // Zero is treated as "no color set", so the toolbar keeps its theme background in that case.
      if (topBarBackgroundColor != 0) {
        toolbar.setBackgroundColor(topBarBackgroundColor);
      }
      setSupportActionBar(toolbar);
    }

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayShowHomeEnabled(false);
      actionBar.setDisplayUseLogoEnabled(false);
      actionBar.setDisplayShowTitleEnabled(true);
      actionBar.setDisplayShowCustomEnabled(true);
      actionBar.setDisplayHomeAsUpEnabled(!isMainPage);
      actionBar.setHomeButtonEnabled(!isMainPage);
      if (title != null) actionBar.setTitle(title);
      if (this.subTitle != null) actionBar.setSubtitle(this.subTitle);
      // The comparison ignores case, so "Hidden" or "HIDDEN" also hide the bar. Any other value,
      // including null, leaves it shown.
      if ("hidden".equalsIgnoreCase(topBarVisibility)) {
        actionBar.hide(); // 隐藏标题栏
      }
    }

    this.webView = findViewById(R.id.remote_webview);

    WebSettings settings = webView.getSettings();
    settings.setDefaultTextEncodingName("UTF-8");
    settings.setJavaScriptEnabled(true);
    settings.setJavaScriptCanOpenWindowsAutomatically(true);
    settings.setSupportMultipleWindows(true);
    settings.setSupportZoom(true);
    settings.setBuiltInZoomControls(true);
    settings.setDisplayZoomControls(false);
    // JavaScript, popup windows and pinch zoom are turned on without the on-screen zoom buttons.
    // Text zoom is fixed at 100 so the system font size does not rescale the page.
    settings.setAllowUniversalAccessFromFileURLs(false);
    // 页面自适应屏幕大小
    settings.setUseWideViewPort(true);
    settings.setLoadWithOverviewMode(true);
    settings.setDomStorageEnabled(true);
    settings.setDatabaseEnabled(true);
    settings.setAppCacheEnabled(true);
    settings.setTextZoom(100);
    // With LOAD_NO_CACHE each load fetches from the network rather than the HTTP cache.
    settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    // 允许混合内容
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

    // Third-party cookies have to be allowed per WebView, so this call passes this instance.
    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

    webView.requestFocusFromTouch();
    webView.setWebViewClient(new RemoteWebViewClient());
    webView.setWebChromeClient(new HybridWebChromeClient());
    webView.setDownloadListener(new ExternalDownloadListener());

    progressBar = findViewById(R.id.remote_progressbar);

    // A saved state means the activity is being recreated, so the WebView's history and page come
    // back from the Bundle rather than loading pageUri again. A null or empty pageUri shows the
    // local error page.
    if (savedInstanceState != null) {
      webView.restoreState(savedInstanceState);
    } else if (pageUri != null && !pageUri.isEmpty()) {
      webView.loadUrl(pageUri);
    } else {
      showErrorPage("未指定页面", "未指定要载入的页面", "");
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    TypedValue tv = new TypedValue();
    // Resolves the theme attribute to a color resource, so the close icon matches the action bar's
    // custom view foreground.
    getTheme().resolveAttribute(R.attr.ActionBarCustomViewForegroundColor, tv, true);
    int color = getResources().getColor(tv.resourceId);

    int order = Menu.FIRST;
    // 【关闭】按钮，菜单ID为-1
    MenuItem closeItem = menu.add(Menu.NONE, -1, order, "关闭");
    closeItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    // The icon is a text glyph drawn at 20 sp rather than a bitmap resource.
    closeItem.setIcon(createIconDrawable("✕", color, 20));

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onDestroy() {
    RelativeLayout rootView = findViewById(R.id.remote_rootview);
    // The WebView is taken out of the layout and its child views are cleared before destroy(). The
    // field is then set to null, so onSaveInstanceState skips it.
    rootView.removeView(webView);
    webView.removeAllViews();
    webView.destroy();
    webView = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();

    if (itemId == android.R.id.home) {
      // The toolbar's up arrow acts like the back key: it goes back in history when it can and
      // finishes otherwise.
      if (webView.canGoBack()) {
        webView.goBack();
      } else {
        finish();
      }
    } else if (itemId == -2) { // 刷新
      webView.stopLoading();
      webView.reload();
    } else if (itemId == -1) { // 关闭
      finish();
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPermissionsDenied(int requestCode, @NonNull List<String> permissions) {
    // 如果用户永久拒绝了权限，则跳转到应用设置页面
    if (EasyPermissions.somePermissionPermanentlyDenied(this, permissions)) {
      // Shown only when at least one denied permission was refused permanently. A plain refusal
      // does nothing here, and the link can ask again next time.
      new AppSettingsDialog.Builder(this).build().show();
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * 
   * @param requestCode  请求代码
   * @param permissions  请求的权限
   * @param grantResults 授权的结果
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Passes the result to EasyPermissions, which calls onPermissionsGranted or
    // onPermissionsDenied on this activity.
    EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);

    int authSuccess = 0;
    int authFail = 0;
    for (int result : grantResults) {
      if (result == PackageManager.PERMISSION_GRANTED) {
        authSuccess += 1;
      } else {
        authFail += 1;
      }
    }
    Log.d("RemoteActivity", "授权成功：" + authSuccess + " 失败：" + authFail);
    // Success needs at least one grant and no denial. For example, two granted and one denied
    // shows the failure toast. An empty grantResults leaves both counts at zero, which also shows
    // the failure toast.
    if (authSuccess > 0 && authFail == 0) {
      showToast("授权成功");
    } else {
      showToast("授权失败");
    }
  }

  /**
   * 这里的outState与onCreate中的savedInstanceState是同一个对象，把WebView的状态保存在该对象中
   * 
   * @param outState 要保存的状态
   */
  @Override
  protected void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);
    if (webView != null) {
      // Stores the WebView's state in the same Bundle that onCreate later gets back, so a
      // recreated activity can restore the page and its history.
      webView.saveState(outState);
    }
  }

  @Override
  protected void onStop() {
    // 停止现有的Web视图（JS，视频等）
    webView.stopLoading();
    super.onStop();
  }

  @Override
  public void onPermissionsGranted(int requestCode, @NonNull List<String> permissions) {}

  /**
   * 更新标题栏的标题
   * 
   * @param title
   */
  private void updateTitle(String title) {
    // 如果标题为空或是文件、网址等类型，则不更新标题
    if (title == null || title.startsWith("file://") || title.startsWith("http://")
        || title.startsWith("https://") || title.endsWith(".html") || title.endsWith(".htm")) {
      return;
    }
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle(title);
    }
  }

  /**
   * 创建用于显示的Icon图标
   * 
   * @param iconText
   * @param color
   * @param textSize
   * @return
   */
  private TextDrawable createIconDrawable(String iconText, int color, int textSize) {
    TextDrawable tds = new TextDrawable(this);
    // The size is applied in sp, so the icon follows the system font scale.
    tds.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
    tds.setColor(color);
    tds.setAlignment(Layout.Alignment.ALIGN_CENTER);
    tds.setText(iconText);
    return tds;
  }

  /**
   * 显示默认的错误页面
   *
   * @param title      错误信息标题
   * @param messageKey 错误信息
   * @param failedUrl  失败的Url
   */
  private void showErrorPage(String title, String messageKey, String failedUrl) {
    // The three %s placeholders take, in order, the page title, the message and the failing URL.
    String localizedFormat = "<html>"
      + "<head>"
        + "<title>%s</title>"
        + "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>"
        + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, " +
      "minimum-scale=1.0, user-scalable=no\"/>" +
      "</head>"
      + "<body>ERROR: %s。<br><br>%s</body>"
      + "</html>";
    String html = String.format(localizedFormat, title, messageKey, failedUrl);
    // A null base URL loads the HTML as standalone data. The error page does not replace pageUri.
    webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
  }

  private class ExternalDownloadListener implements DownloadListener {

    /**
     * 让系统处理下载
     * 
     */
    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
        long contentLength) {
      // Any download is handed to an app that can view the URL. If none exists, a toast shows the
      // MIME type instead.
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(Uri.parse(url));
      try {
        startActivity(intent);
      } catch (ActivityNotFoundException anfe) {
        showToast("未找到匹配的应用以打开文件类型：" + mimetype);
      }
    }

  }

  private class HybridWebChromeClient extends WebChromeClient {

    /**
     * Set in onShowCustomView and called in onHideCustomView to tell the WebView the custom view
     * was dismissed.
     */
    private WebChromeClient.CustomViewCallback customViewCallback = null;

    /**
     * 关闭窗体
     *
     * @param window 需要被关闭的窗体
     */
    @Override
    public void onCloseWindow(WebView window) {
      Log.d("RemoteActivity", "HybridWebChromeClient.onCloseWindow()");
      // Closing a popup only steps the main WebView back one entry. The child WebView from
      // onCreateWindow loads its first URL into the main WebView.
      if (webView.canGoBack()) {
        webView.goBack();
      }
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
      // setup the child WebView that will subsequently receive the
      // OverrideUrl / LoadResource events
      WebView childWebView = new WebView(view.getContext());
      childWebView.setWebViewClient(new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
          Log.d("RemoteActivity", "RemoteWebChromeClient.onCreateWindow() ==> shouldOverrideUrlLoading() url=" + url);
          // load the OverrideUrl / LoadResource in the main webview
          webView.loadUrl(url);
          childWebView.destroy();
          return true;
        }
      });
      WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
      transport.setWebView(childWebView);
      // Sending the message gives the child WebView back to the page that asked for a new window,
      // and returning true confirms that a window was created.
      resultMsg.sendToTarget();
      return true; // creating a window
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String defaultValue, JsResult result) {
      // Returning false lets the WebView show its own dialog. onJsConfirm and onJsPrompt return
      // false for the same reason.
      return false;
    }

    /**
     * Notify the host application that the current page would like to cancel its view of a custom
     * view.
     */
    @Override
    public void onHideCustomView() {
      // 如果视图不存在，则不执行操作
      if (customView == null) {
        return;
      }

      ViewGroup parent = (ViewGroup) customView.getParent();
      parent.removeView(customView);
      customView = null;

      // Index 0 puts the WebView back at the bottom of the parent's child order, under the views
      // added after it.
      parent.addView(webView, 0);
      customViewCallback.onCustomViewHidden();

      setFullscreen(false);
    }

    @Override
    public void onProgressChanged(WebView view, int progress) {
      super.onProgressChanged(view, progress);
      // The bar is hidden at 100 and shown again as soon as a lower value arrives. For example, a
      // new load that reports 10 makes it visible with a progress of 10.
      if (progress == 100) {
        progressBar.setVisibility(View.GONE);
      } else {
        if (progressBar.getVisibility() == View.GONE) {
          progressBar.setVisibility(View.VISIBLE);
        }
        progressBar.setProgress(progress);
      }
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
      return false;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
      return false;
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
      super.onReceivedTitle(view, title);
      updateTitle(title);
    }

    /**
     * Notify the host application that the current page would like to show a custom View.
     *
     * @param view     is the View object to be shown.
     * @param callback The callback to be invoked if and when the view is dismissed.
     */
    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
      // Only one custom view is allowed at a time. A second request is refused at once through its
      // own callback, so the page is not left waiting.
      if (customView != null) {
        callback.onCustomViewHidden();
        return;
      }
      view.setBackgroundColor(Color.BLACK);
      // The WebView is removed from its parent and the custom view takes its place there. Hiding
      // the view reverses this swap.
      ViewGroup parent = (ViewGroup) webView.getParent();
      parent.removeView(webView);
      parent.addView(view);

      RemoteActivity.this.customView = view;
      customViewCallback = callback;

      setFullscreen(true);
    }

  }

  private class RemoteWebViewClient extends WebViewClient {

    /**
     * 页面载入完成后，如果禁用了缩放，则通过注入JS修改viewport设置
     * 
     * @param view WebView
     * @param url  页面Url
     */
    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);

      // When zoom is disabled, a viewport meta tag is added to the loaded page's head after the
      // page finishes, which stops pinch zoom on that page.
      if (pageZoomDisabled) {
        String javascript = "javascript:" +
          "(function(){" +
            "var e=document.createElement('meta');" +
            "e.name='viewport';" +
            "e.content" +
            "=\"width=device-width,initial-scale=1.0,maximum-scale=1.0,minimum-scale=1.0,user-scalable=no," +
            "viewport-fit=cover\";" +
            "document.getElementsByTagName('head')[0].appendChild(e);" +
          "})()";
        view.evaluateJavascript(javascript, null);
      }
      // Sets the toolbar title once the page finishes, in addition to onReceivedTitle. updateTitle
      // filters the same URL-like titles on both paths.
      updateTitle(view.getTitle());
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      super.onReceivedError(view, errorCode, description, failingUrl);
      // Shows the error as a toast in the form "code: description", for example "-2:
      // net::ERR_NAME_NOT_RESOLVED". The page itself is left as the WebView shows it.
      showToast(errorCode + ": " + description);
    }

    /**
     * @param view    WebVew
     * @param handler SslErrorHandler
     * @param error   SslError
     */
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
      // 证书校验失败时取消加载
      handler.cancel();
    }

    /**
     * 筛选出Url的格式是否为http或https的格式，如果是则WebView加载，否则交给对应的应用处理
     * 
     * @param view WebView
     * @param url  页面Url
     * @return 是否已处理该Url
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // A URL without a scheme gives null, which matches none of the branches and is left to the
      // WebView through the final else.
      String scheme = Uri.parse(url).getScheme();
      if ("http".equals(scheme) || "https".equals(scheme)) {
        // The WebView loads it itself, so a redirect chain stays one history entry.
        return false;
      } else if ("tel".equals(scheme)) { // 拨打电话
        String name = android.Manifest.permission.CALL_PHONE;
        // Without CALL_PHONE, the link only triggers a permission request with code 2100, and the
        // dialer does not open. The user has to tap the link again after granting it.
        if (EasyPermissions.hasPermissions(RemoteActivity.this, name)) {
          Intent intent = new Intent(Intent.ACTION_DIAL);
          intent.setData(Uri.parse(url));
          try {
            startActivity(intent);
          } catch (ActivityNotFoundException anfe) {
            showToast("未找到匹配的拨号应用");
          }
        } else {
          // Returning true afterwards stops the WebView from trying to load the tel: URL itself.
          EasyPermissions.requestPermissions(RemoteActivity.this, "此功能需要电话权限", 2100, name);
        }
      } else if ("sms".equals(scheme)) { // 发送短信
        String name = android.Manifest.permission.SEND_SMS;
        if (EasyPermissions.hasPermissions(RemoteActivity.this, name)) {
          Intent intent = new Intent(Intent.ACTION_SENDTO);
          intent.setData(Uri.parse(url));
          try {
            startActivity(intent);
          } catch (ActivityNotFoundException anfe) {
            showToast("未找到匹配的短信应用");
          }
        } else {
          // SMS links follow the same rule as phone links, with request code 2102 for SEND_SMS.
          EasyPermissions.requestPermissions(RemoteActivity.this, "此功能需要短信权限", 2102, name);
        }
      } else if ("mailto".equals(scheme)) { // 发送邮件
        // Mail and map links need no permission and go straight to a matching app. A toast is
        // shown if no app can take them.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse(url));
        try {
          startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
          showToast("未找到匹配的电子邮件应用");
        }
      } else if ("geo".equals(scheme)) { // 显示地图信息
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        try {
          startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
          showToast("未找到匹配的地图应用");
        }
      } else {
        // Other schemes such as file or data are left to the WebView. The tel, sms, mailto and geo
        // branches fall through to return true.
        return false;
      }
      return true;
    }

  }

}
