/*
 * Exposes device authentication to the hybrid page. A synchronous support query returns a numeric
 * readiness code, and the auth action posts a biometric prompt to the UI thread and reports its
 * outcome to a JS function. The callback name from the latest auth call is kept in a field and
 * read by sendCallback, so a second auth call made before the first finishes redirects the first
 * result to the new name. Success reports true and errors report false, while failed attempts and
 * cancellation report nothing. The password option either opens the system credential screen or
 * reports false.
 */
package org.syvarel.hybridx.handlers;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import org.json.JSONObject;
import org.syvarel.hybridx.R;
import org.syvarel.hybridx.BridgeCallback;
import org.syvarel.hybridx.views.biometric.BiometricAuthenticator;

/**
 * The handler for hybrid page to use biometric or device credential authentication.
 */
public class SecurityManager extends BridgeModule {

    private static final String TAG = "SecurityManager";

    /**
     * The name of the JS callback that receives the authentication result.
     */
    private String callbackName;

    public SecurityManager(Activity activity, WebView webView, BridgeCallback listener) {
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
        if ("support".equals(methodName)) {
            // Returned as a decimal string, for example "2" when biometric authentication can be
            // used.
            return "" + getSupportCode();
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
        // useSysPwd defaults to false and the callback name to an empty string when missing; with
        // an empty name the result is never delivered.
        if ("auth".equals(methodName)) {
            if (param == null) return;
            final boolean useSysPwd = param.optBoolean("useSysPwd");
            final String callbackName = param.optString("callback");
            authenticate(useSysPwd, callbackName);
        }
    }

    /**
     * Get the device supporting of the BiometricAuth.
     * 0, no web view or activity.
     * 2, biometric authentication can be used.
     * 3, no biometric hardware.
     * 4, no biometric data enrolled.
     * 5, biometric not enabled, or the check failed.
     * 6, biometric enabled but not ready.
     * @return - the support check code.
     */
    private int getSupportCode() {
        Log.d(TAG, "support");

        // 5 is the fallback. It stays when hardware and enrolled data exist but biometric is not
        // enabled, and also when any check throws.
        int checkCode = 5;
        if (webView == null || activity == null) return 0;

        try {
            boolean useSysPassword = true;
            // The check always builds the authenticator with the system password option on,
            // whatever option a later auth call uses.
            BiometricAuthenticator authenticator = BiometricAuthenticator.create(activity, useSysPassword);

            // 首先必须有指纹硬件
            if (!authenticator.hasHardware()) checkCode = 3;

            // 手机里面是否已经录入过指纹
            else if (!authenticator.hasEnrolledData()) checkCode = 4;

            // 是否开启使用指纹功能
            else if (authenticator.isBiometricEnabled()) {
                // Example: hardware present, data enrolled, and enabled but not ready gives 6;
                // with all four checks true the result is 2.
                if (authenticator.isBiometricReady()) {
                    checkCode = 2;
                }
                else {
                    checkCode = 6;
                }
            }
        }
        catch (Exception e) {
            Log.w(TAG, "support err: " + e.getMessage());
        }
        Log.d(TAG, "support checkCode: " + checkCode);
        return checkCode;
    }

    /**
     * Start the authentication and remember the callback name.
     * @param useSysPwd - use system password.
     * @param callbackName - the callback name.
     */
    private void authenticate(boolean useSysPwd, String callbackName) {
        Log.d(TAG, "auth callbackName: " + callbackName);
        // The name is stored before posting so it is already set when the listener fires; a later
        // auth call replaces it.
        this.callbackName = callbackName;
        webView.post(() -> runAuth(useSysPwd));
    }

    /**
     * Run the biometric authentication.
     * @param useSystemPassword - use system password.
     */
    private void runAuth(boolean useSystemPassword) {
        try {
            BiometricAuthenticator authenticator = BiometricAuthenticator.create(activity, useSystemPassword);
            // When canAuthenticate is false, the page gets false at once and no prompt is shown.
            if (authenticator.canAuthenticate()) {
                authenticator.authenticate(new BiometricAuthenticator.BiometricListener() {
                    @Override
                    public void onUsePassword() {
                        Log.d(TAG, "onUsePassword useSystemPassword: " + useSystemPassword);
                        // With the system password option, choosing the password opens the device
                        // credential screen and sends no callback here; without it, the page
                        // receives false.
                        if (useSystemPassword) {
                            showDeviceCredential();
                        }
                        else {
                            sendCallback(false);
                        }
                    }

                    @Override
                    public void onError(int code, String reason) {
                        Log.d(TAG, "onError code: " + code + ", reason: " + reason);
                        sendCallback(false);
                    }

                    @Override
                    public void onSucceeded() {
                        Log.d(TAG, "onSucceeded");
                        sendCallback(true);
                    }

                    @Override
                    public void onFailed() {
                        // A rejected attempt only logs and sends no callback; the page hears
                        // nothing until a success or an error.
                        Log.d(TAG, "onFailed");
                    }

                    @Override
                    public void onCancel() {
                        // Cancellation likewise sends no callback to the page.
                        Log.d(TAG, "onCancel");
                    }
                });
            }
            else {
                sendCallback(false);
            }
        }
        catch (Exception e) {
            Log.w(TAG, "auth err: " + e.getMessage());
            sendCallback(false);
        }
    }

    /**
     * Invoke the JS callback with the authentication result.
     * @param result - true or false.
     */
    public void sendCallback(boolean result) {
        // Nothing is sent without a callback name, which is the case when auth was never called or
        // was given no name.
        if (callbackName == null || callbackName.isEmpty()) return;

        String scriptTemplate = "javascript:(function(){if(typeof %s ==='function'){%s('%s');}})();";
        // For the name onAuth and result true, the script is javascript:(function(){if(typeof
        // onAuth ==='function'){onAuth('true');}})(). The result reaches JS as the string 'true'
        // or 'false', and the typeof check skips a name that is not a function.
        String script = String.format(scriptTemplate, callbackName, callbackName, result);
        Log.d(TAG, "callback script: " + script);

        // No result callback is needed from the evaluation, so null is passed for it.
        webView.evaluateJavascript(script, null);
    }

    /**
     * Use device credential authentication as an alternative
     */
    private void showDeviceCredential() {
        KeyguardManager km = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        // Without a keyguard service nothing happens, and no result is sent to the page.
        if (km == null) {
            return;
        }

        // Ask for the device credential if a secure lock screen is set up, otherwise show a hint.
        if (km.isKeyguardSecure()) {
            // The confirm-credential screen is started under request code 2009, so its outcome is
            // delivered to the activity, not to this class.
            Intent i = km.createConfirmDeviceCredentialIntent(null, null);
            if (i != null) {
                activity.startActivityForResult(i, 2009);
            }
        }
        else {
            // Without a secure lock screen, the resource text is followed by fixed English setup
            // guidance in a long toast.
            Toast.makeText(
                    activity,
                    activity.getString(R.string.serure_lock_screen)
                            + "Go to 'Settings -> Security -> Screenlock' to set up a lock screen",
                    Toast.LENGTH_LONG
            ).show();
        }
    }
}
