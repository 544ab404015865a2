package org.syvarel.hybridx.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SecurityManagerTest {
    private Activity activity;
    private WebView webView;
    private SecurityManager security;
    private ShadowFingerprintManager fingerprint;
    private ShadowKeyguardManager keyguard;
    private ShadowBiometricManager biometric;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        webView = new WebView(activity);
        activity.setContentView(webView);
        security = new SecurityManager(activity, webView, null);
        fingerprint = Shadow.extract(activity.getSystemService(FingerprintManager.class));
        fingerprint.setIsHardwareDetected(true);
        fingerprint.setHasEnrolledFingerprints(true);
        keyguard = shadowOf(activity.getSystemService(KeyguardManager.class));
        keyguard.setIsKeyguardSecure(true);
        biometric = Shadow.extract(activity.getSystemService(BiometricManager.class));
        biometric.setCanAuthenticate(true);
    }

    @Test
    public void supportCodeFollowsTheDevice() {
        assertEquals("2", security.handleQuery("support", null));
        biometric.setCanAuthenticate(false);
        assertEquals("6", security.handleQuery("support", null));
        keyguard.setIsKeyguardSecure(false);
        assertEquals("5", security.handleQuery("support", null));
        fingerprint.setHasEnrolledFingerprints(false);
        assertEquals("4", security.handleQuery("support", null));
        fingerprint.setIsHardwareDetected(false);
        assertEquals("3", security.handleQuery("support", null));
    }

    private void auth() throws Exception {
        security.handleAction("auth", new JSONObject("{\"useSysPwd\":true,\"callback\":\"onAuth\"}"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertCallback(String result) {
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript(),
                shadowOf(webView).getLastEvaluatedJavascript().contains("onAuth('" + result + "')"));
    }

    @Test
    public void authSucceeds() throws Exception {
        auth();
        assertEquals("使用密码", ShadowBiometricPrompt.getCurrentPrompt().getNegativeButtonText());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertCallback("true");
    }

    @Test
    public void authFailsOnError() throws Exception {
        auth();
        ShadowBiometricPrompt.failCurrentSessionOnce();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(webView).getLastEvaluatedJavascript());
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "locked");
        assertCallback("false");
    }

    @Test
    public void usePasswordOpensDeviceCredential() throws Exception {
        keyguard.setIsDeviceSecure(true);
        auth();
        Object button = ReflectionHelpers.getField(ShadowBiometricPrompt.getCurrentPrompt(), "mNegativeButtonInfo");
        DialogInterface.OnClickListener listener = ReflectionHelpers.getField(button, "listener");
        listener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2009, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }
}
