/*
 * Wraps FingerprintManager, KeyguardManager and BiometricManager for capability checks, and
 * BiometricPrompt for the prompt itself. canAuthenticate combines the four checks into one answer;
 * authenticate does not run them itself. The prompt reports through BiometricListener on the
 * activity's main executor. The negative button and the user-cancel error are turned into
 * onUsePassword or onCancel, and every other error goes to onError. Both managers are fetched once
 * in the constructor and kept for the object's lifetime.
 */
package org.syvarel.hybridx.views.biometric;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

import org.syvarel.hybridx.R;

/**
 * Biometric checks and the system's biometric prompt, on the platform's fingerprint, biometric and
 * keyguard services. The prompt (API 28) offers "use password" when useSysPassword is set, and the
 * listener decides what that choice opens.
 */
public class BiometricAuthenticator {

    /**
     * The outcome of one prompt. onFailed is a single unrecognized attempt; the prompt stays open.
     */
    public interface BiometricListener {
        void onUsePassword();

        void onError(int code, String reason);

        void onSucceeded();

        void onFailed();

        void onCancel();
    }

    private final Activity activity;
    private final boolean useSysPassword;
    private final FingerprintManager fingerprintManager;
    private final KeyguardManager keyguardManager;

    /**
     * Either manager may be null where the service is absent, and every check below treats null as
     * unavailable.
     */
    private BiometricAuthenticator(Activity activity, boolean useSysPassword) {
        this.activity = activity;
        this.useSysPassword = useSysPassword;
        this.fingerprintManager = activity.getSystemService(FingerprintManager.class);
        this.keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
    }

    public static BiometricAuthenticator create(Activity activity, boolean useSysPassword) {
        return new BiometricAuthenticator(activity, useSysPassword);
    }

    public boolean hasHardware() {
        // False when the device has no fingerprint service at all.
        return fingerprintManager != null && fingerprintManager.isHardwareDetected();
    }

    public boolean hasEnrolledData() {
        return fingerprintManager != null && fingerprintManager.hasEnrolledFingerprints();
    }

    /**
     * Biometrics only unlock anything while a secure lock screen is set up.
     */
    public boolean isBiometricEnabled() {
        return keyguardManager != null && keyguardManager.isKeyguardSecure();
    }

    /**
     * Whether the system can run a biometric prompt now (the prompt exists from API 28, the
     * biometric service's own check from API 29).
     */
    @SuppressWarnings("deprecation")
    public boolean isBiometricReady() {
        // Below Q, P is the only version that has BiometricPrompt, so P answers true without
        // further checks and older versions answer false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return Build.VERSION.SDK_INT == Build.VERSION_CODES.P;
        }
        BiometricManager bm = activity.getSystemService(BiometricManager.class);
        // The argument-less canAuthenticate is the API 29 form, which is why the deprecation
        // warning is suppressed.
        return bm != null && bm.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
    }

    public boolean canAuthenticate() {
        // Short-circuits left to right, so a missing fingerprint service stops before the keyguard
        // and version checks; all four must hold.
        return hasHardware() && hasEnrolledData() && isBiometricEnabled() && isBiometricReady();
    }

    /**
     * Shows the system's biometric prompt. Call on the main thread.
     */
    public void authenticate(final BiometricListener listener) {
        // The negative button's label and its action both follow useSysPassword, so the text the
        // user sees matches the callback the listener gets.
        CharSequence negative = activity.getString(useSysPassword ? R.string.biometric_use_password : R.string.cancel);
        BiometricPrompt prompt = new BiometricPrompt.Builder(activity)
                .setTitle(activity.getString(R.string.biometric_prompt_title))
                .setNegativeButton(negative, activity.getMainExecutor(), (dialog, which) -> {
                    if (useSysPassword) {
                        listener.onUsePassword();
                    }
                    else {
                        listener.onCancel();
                    }
                })
                .build();
        // The CancellationSignal is created here and never kept, so the prompt ends only through
        // the user or the system, not from this object.
        prompt.authenticate(new CancellationSignal(), activity.getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // A user dismissing the prompt arrives as an error; it is turned into onCancel so
                // that listeners can tell it apart from real failures such as lockout.
                if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED) {
                    listener.onCancel();
                }
                else {
                    listener.onError(errorCode, String.valueOf(errString));
                }
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                listener.onSucceeded();
            }

            @Override
            public void onAuthenticationFailed() {
                listener.onFailed();
            }
        });
    }
}
