package org.syvarel.hybridx;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.syvarel.hybridx.text.FontRegistry;
import org.syvarel.hybridx.update.UpdateManager;
import org.syvarel.hybridx.update.model.VersionInfo;

/**
 * Entry point for the HybridX SDK.
 *
 * HybridX provides the foundation functions for hybrid app development,
 * including font loading, main page display, and version updates.
 *
 * <p><b>Initialization Example:</b></p>
 * <pre>{@code
 * public class MyApplication extends Application {
 *     @Override
 *     public void onCreate() {
 *         super.onCreate();
 *         HybridX.getInstance().init(this);
 *     }
 * }
 * }</pre>
 *
 * <p><b>Configure Server for Updates:</b></p>
 * <pre>{@code
 * HybridX.getInstance().configure(
 *     "https://api.example.com",  // Server base URL
 *     "app_key",                   // Application key
 *     "app_secret"                 // Application secret
 * );
 * }</pre>
 *
 * <p><b>Font Loading:</b></p>
 * Fonts are configured via AndroidManifest meta-data:
 * <pre>{@code
 * <meta-data android:name="load-fonts" android:value="default|icon" />
 * <meta-data android:name="default" android:value="fonts/regular.ttf" />
 * <meta-data android:name="icon" android:value="fonts/icon.ttf" />
 * }</pre>
 */
public class HybridX {


    /**
     * Callback interface for receiving update check results.
     *
     * @see HybridX#registerUpdateListener(UpdateCallback)
     */
    public interface UpdateCallback {
        /**
         * Called with the result of an update check.
         *
         * @param success Whether the update check succeeded
         * @param newInfo Map containing new version info, or {@code null}.
         *                The map contains:
         *                <ul>
         *                  <li>{@code "name"} - Version name</li>
         *                  <li>{@code "mode"} - Release mode</li>
         *                  <li>{@code "mainCode"} - Main version code</li>
         *                  <li>{@code "subCode"} - Sub version code</li>
         *                  <li>{@code "desc"} - Changelog/description</li>
         *                </ul>
         * @param oldInfo Map containing current version info, or
         *                {@code null}. Same keys as {@code newInfo}.
         */
        void onUpdateResult(boolean success, Map<String, Object> newInfo, Map<String, Object> oldInfo);
    }

    /**
     * Private constructor for singleton pattern.
     * <p>
     * Enforces singleton pattern - use {@link #getInstance()} instead.
     * </p>
     */
    private HybridX() {
    }

    /**
     * Set by init(). configure() hands this to UpdateManager, so call init() first, or
     * UpdateManager receives null.
     */
    private Context appContext;
    /**
     * Non-null only after init() finds a non-empty "main-page" meta-data entry. clearMainPage()
     * resets it to null.
     */
    private HybridPageView mainPage = null;

    /**
     * Holder class for singleton instance.
     * <p>
     * Implements lazy initialization pattern for thread-safe singleton.
     * </p>
     */
    private static class InstanceHolder {
        /**
         * The instance keeps the context from getApplicationContext(), which lives as long as the
         * process rather than an Activity.
         */
        @SuppressLint("StaticFieldLeak")
        private static final HybridX instance = new HybridX();
    }

    /**
     * Gets the singleton HybridX instance.
     *
     * @return The HybridX singleton instance
     */
    public static HybridX getInstance() {
        // The holder class is initialized on the first call, and JVM class initialization creates
        // the instance exactly once, even under concurrent first calls.
        return HybridX.InstanceHolder.instance;
    }

    /**
     * Converts VersionInfo objects to Maps for callback delivery.
     *
     * @param callback   Update callback
     * @param success    Whether update check was successful
     * @param newVersion New version info (may be null)
     * @param oldVersion Old version info (may be null)
     */
    private static void dispatchUpdateResult(UpdateCallback callback, boolean success,
                                             VersionInfo newVersion, VersionInfo oldVersion) {
        // A null callback gets nothing, and no maps are built.
        if (callback != null) {
            // Each map stays null when its VersionInfo is null, so listeners must null-check
            // newInfo and oldInfo separately.
            Map<String, Object> oldVersionMap = null;
            Map<String, Object> newVersionMap = null;
            if (oldVersion != null) {
                oldVersionMap = new HashMap<>();
                oldVersionMap.put("name", oldVersion.getName());
                oldVersionMap.put("mode", oldVersion.getMode());
                oldVersionMap.put("mainCode", oldVersion.getMainCode());
                oldVersionMap.put("subCode", oldVersion.getSubCode());
                oldVersionMap.put("desc", oldVersion.getDesc());
            }

            if (newVersion != null) {
                newVersionMap = new HashMap<>();
                newVersionMap.put("name", newVersion.getName());
                newVersionMap.put("mode", newVersion.getMode());
                newVersionMap.put("mainCode", newVersion.getMainCode());
                newVersionMap.put("subCode", newVersion.getSubCode());
                newVersionMap.put("desc", newVersion.getDesc());
            }

            // The argument order (success, new, old) matches UpdateCallback.onUpdateResult.
            callback.onUpdateResult(success, newVersionMap, oldVersionMap);
        }
    }

    /**
     * Initializes HybridX with the Application instance.
     *
     * <p>This method performs:</p>
     * <ul>
     *   <li>Registers activity lifecycle callbacks</li>
     *   <li>Loads fonts defined in AndroidManifest meta-data</li>
     *   <li>Loads the main page if configured</li>
     * </ul>
     *
     * <p><b>Example:</b></p>
     * <pre>{@code
     * public class MyApplication extends Application {
     *     @Override
     *     public void onCreate() {
     *         super.onCreate();
     *         HybridX.getInstance().init(this);
     *     }
     * }
     * }</pre>
     *
     * @param application The Application instance (must not be null)
     * @throws IllegalArgumentException if application is null
     */
    public synchronized void init(Application application) {
        // Fails before anything is registered, so a rejected call leaves no listener behind.
        if (application == null) {
            throw new IllegalArgumentException("Application cannot be null.");
        }

        // Every call registers another listener. Calling init twice would push each later Activity
        // onto ActivityStack twice, so call it once. Activities created before this line are never
        // tracked.
        application.registerActivityLifecycleCallbacks(new ActivityLifecycleListener());

        // Only the application context is kept, never the Application or an Activity.
        appContext = application.getApplicationContext();

        // ai stays null if the lookup fails. loadFonts and loadMainPage then return without doing
        // anything.
        ApplicationInfo ai = null;
        try {
            // Without GET_META_DATA, metaData is not filled in and no font or main-page entry
            // would be found.
            ai = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("HybridX", "", e);
        }

        loadFonts(ai);  //字体加载

        loadMainPage(ai); //主页加载
    }

    /**
     * After this, getMainPage() returns null until init() runs again.
     */
    void clearMainPage() {
        mainPage = null;
    }

    /**
     * Configures the HybridX SDK with server credentials, with auto-update enabled.
     *
     * @param baseUrl Server base URL (e.g., "https://api.example.com")
     * @param appkey Application identifier key
     * @param secret Application secret key
     */
    public synchronized void configure(String baseUrl, String appkey, String secret) {
        // Same as the four-argument form with auto-update enabled.
        configure(baseUrl, appkey, secret, true);
    }

    /**
     * Configures the HybridX SDK with server credentials and auto-update option.
     *
     * <p><b>URL Construction:</b></p>
     * <p>The base URL is appended with "/api" to form the
     * full API endpoint: {@code baseUrl + "/api"}</p>
     *
     * @param baseUrl Server base URL (e.g., "https://api.example.com").
     *                If it ends with "/", only "api" is appended.
     * @param appkey Application identifier key. Must not be null or empty.
     * @param secret Application secret key. Must not be null or empty.
     * @param enableAutoUpdate Whether to enable automatic updates
     *
     * @throws IllegalArgumentException if baseUrl, appkey or secret is null or empty
     */
    public synchronized void configure(String baseUrl, String appkey, String secret, boolean enableAutoUpdate) {
        // All three values are checked before any URL is built, so UpdateManager is never called
        // with partial settings.
        if (baseUrl == null || baseUrl.isEmpty()) {
            throw new IllegalArgumentException("baseUrl cannot be null or empty.");
        }
        if (appkey == null || appkey.isEmpty()) {
            throw new IllegalArgumentException("appKey cannot be null or empty.");
        }
        if (secret == null || secret.isEmpty()) {
            throw new IllegalArgumentException("appSecret cannot be null or empty.");
        }

        String url;
        if (baseUrl.endsWith("/")) {
            url = baseUrl + "api";
        } else {
            url = baseUrl + "/api";
        }

        // appContext is null here if init() has not been called yet.
        UpdateManager.getInstance().init(appContext, url, appkey, secret, enableAutoUpdate);
    }

    /**
     * Registers a callback to receive update check results.
     *
     * <p><b>Example:</b></p>
     * <pre>{@code
     * HybridX.getInstance().registerUpdateListener((success, newVer, oldVer) -> {
     *     if (success && newVer != null) {
     *         // Handle new version info
     *     }
     * });
     * }</pre>
     *
     * @param callback Callback to receive update results
     */
    public synchronized void registerUpdateListener(UpdateCallback callback) {
        // Each call adds a new wrapper with no way to remove it here. Registering the same
        // callback twice delivers every result twice.
        UpdateManager.getInstance().addListener((success, newVersion, oldVersion) -> dispatchUpdateResult(callback, success, newVersion, oldVersion));
    }

    /**
     * Returns null when no main page was configured or after clearMainPage().
     */
    HybridPageView getMainPage() {
        return mainPage;
    }

    /**
     * Loads fonts defined in AndroidManifest meta-data.
     * <p>
     * Reads font configuration from meta-data:
     * <pre>{@code
     * <meta-data android:name="load-fonts" android:value="default|icon" />
     * <meta-data android:name="default" android:value="fonts/regular.ttf" />
     * <meta-data android:name="icon" android:value="fonts/icon.ttf" />
     * }</pre>
     * </p>
     *
     * @param ai Application info containing meta-data
     */
    private void loadFonts(ApplicationInfo ai) {
        // An application without meta-data entries has a null metaData bundle.
        if (ai == null || ai.metaData == null) {
            return;
        }

        // A missing or empty "load-fonts" entry means no fonts are loaded.
        String fontNames = ai.metaData.getString("load-fonts", null);
        if (fontNames == null || fontNames.isEmpty()) {
            return;
        }

        // The pipe is escaped because split takes a regex, and a bare "|" would split between
        // every character. "default||icon" yields an empty name, which is skipped. Trailing empty
        // entries are dropped by split.
        for (String n : fontNames.split("\\|")) {
            if (n == null || n.isEmpty()) {
                continue;
            }

            // Each listed name is itself a meta-data key, and its value is the asset path.
            String asset = ai.metaData.getString(n);
            if (asset == null || asset.isEmpty()) {
                continue;
            }

            Typeface font = null;
            try {
                // Paths are relative to the "www" assets folder, e.g. "fonts/icon.ttf" is read
                // from "www/fonts/icon.ttf". A bad file is logged and skipped, and the remaining
                // fonts still load.
                font = Typeface.createFromAsset(appContext.getAssets(), "www/" + asset);
            } catch (Exception ex) {
                Log.e("HybridX", Log.getStackTraceString(ex));
            }
            if (font != null) {
                // Registered under the meta-data name (e.g. "icon"), not the file name.
                FontRegistry.getInstance().registerFont(n, font);
            }
        }
    }

    /**
     * Loads the main page from meta-data configuration.
     * <p>
     * Reads main page URI from meta-data:
     * <pre>{@code
     * <meta-data android:name="main-page" android:value="/pages/main" />
     * }</pre>
     * </p>
     *
     * @param ai Application info containing meta-data
     */
    private void loadMainPage(ApplicationInfo ai) {
        if (ai == null || ai.metaData == null) {
            return;
        }

        String mainPageName = ai.metaData.getString("main-page", null);
        if (mainPageName == null || mainPageName.isEmpty()) {
            return;
        }

        // Built with the application context at init time, before any Activity exists. reloadPage
        // starts loading immediately.
        mainPage = new HybridPageView(appContext);
        mainPage.setPageUri(mainPageName);
        mainPage.reloadPage();
    }

    /**
     * Keys for page request parameters:
     * <ul>
     *   <li>{@link #URI_KEY} ('uri') - Page URI</li>
     *   <li>{@link #PARAMS_KEY} ('params') - Custom parameters</li>
     *   <li>{@link #OPTIONS_KEY} ('options') - Configuration options</li>
     * </ul>
     */
    public final static class RequestKeys {

        /**
         * Key for page URI.
         */
        public final static String URI_KEY = "uri";

        /**
         * Key for page parameters.
         */
        public final static String PARAMS_KEY = "params";

        /**
         * Key for page options.
         */
        public final static String OPTIONS_KEY = "options";

        private RequestKeys() {
        }
    }

    /**
     * Keys for version information:
     * <ul>
     *   <li>{@link #VERSION_NAME_KEY} ('versionName') - Application version name</li>
     * </ul>
     */
    public final static class VersionKeys {
        /**
         * Key for application version name.
         */
        public final static String VERSION_NAME_KEY = "versionName";

        private VersionKeys() {
        }
    }
}
