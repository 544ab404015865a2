/*
 * Base for page tests: it builds HybridActivity and drives the page from the script's side by
 * calling HybridViewBridge directly, the way window.HybridX would. open fills controller,
 * activity, webView and bridge, and every other helper reads those fields, so open must come
 * first. post runs the main looper after an asynchronous message so native answers have landed
 * before assertions, and js reads the last script native code evaluated. exitStatusOf traps
 * System.exit calls, and find walks a view tree.
 */
package org.syvarel.hybridx;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.security.Permission;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Opens a page in HybridActivity and talks to it as the page's script does: through the bridge
 * the page sees as window.HybridX. What native code answers is read off the WebView.
 */
public abstract class PageHarness {
    /**
     * open sets these four together; subclasses may reassign webView and bridge to aim the helpers
     * at a different page.
     */
    protected ActivityController<HybridActivity> controller;
    protected HybridActivity activity;
    protected WebView webView;
    protected HybridViewBridge bridge;

    /** Opens a page that is not the main page, so finishing it does not end the process. */
    protected HybridActivity open(String uri, String params, String options) {
        return open(new Intent(RuntimeEnvironment.getApplication(), HybridActivity.class)
                .putExtra("uri", uri).putExtra("params", params).putExtra("options", options));
    }

    protected HybridActivity open(Intent intent) {
        // FileProvider keeps the roots it read, which were another test's storage folders
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        // setup() runs create, start, resume and the first layout, so the WebView exists and has
        // loaded its page.
        controller = Robolectric.buildActivity(HybridActivity.class, intent).setup();
        activity = controller.get();
        webView = find(activity.getWindow().getDecorView(), WebView.class);
        // The shadow keeps the objects registered with addJavascriptInterface, under the name the
        // page's script uses.
        bridge = (HybridViewBridge) shadowOf(webView).getJavascriptInterface("HybridX");
        return activity;
    }

    /** window.HybridX.postAsyncMessage(target, action, json), then the main thread's work. */
    protected void post(String target, String action, String json) {
        bridge.postAsyncMessage(target, action, json);
        idle();
    }

    protected String query(String target, String action, String json) {
        // A synchronous message returns the module's answer directly, so no looper run is needed.
        return bridge.postSyncMessage(target, action, json);
    }

    /** The last script native code ran in the page. */
    protected String js() {
        // Null until native code has evaluated a script in this WebView.
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until the page has been answered with a script containing text. */
    protected void awaitJs(String text) throws InterruptedException {
        // Polls up to 500 rounds of 10 ms, about five seconds, for work on other threads that
        // posts back to the main thread; on timeout it returns quietly and leaves the caller's
        // assertion to fail.
        for (int i = 0; i < 500 && (js() == null || !js().contains(text)); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /** The status body asks System.exit for, kept from ending the test JVM; -1 if it asks none. */
    protected static int exitStatusOf(Callable<?> body) throws Exception {
        // A one-element array lets the anonymous manager record the code; it stays -1 if exit is
        // never requested.
        int[] status = {-1};
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Allowing every other permission means only exit is intercepted while body runs.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                // Throwing stops System.exit before the JVM halts, and the exception unwinds body
                // into the catch below.
                throw new SecurityException("exit kept from ending the test JVM");
            }
        });
        try {
            body.call();
        } catch (SecurityException exit) {
            // the exit asked for, already recorded
        } finally {
            // Restoring in finally gives later tests the previous manager even if body throws
            // something else.
            System.setSecurityManager(previous);
        }
        return status[0];
    }

    /**
     * Depth-first and pre-order: it checks the view itself, then each child in index order; the
     * first match wins, and null means none was found.
     */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
