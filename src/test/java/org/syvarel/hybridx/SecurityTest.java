/*
 * Checks the security target: the support code it reports for each device state, and auth, which
 * shows a biometric prompt and answers the page by calling the named callback with 'true' or
 * 'false'. setUp opens a page and makes the device fully able through the fingerprint, keyguard
 * and biometric shadows. Each test then turns abilities off or drives the current prompt session.
 */
package org.syvarel.hybridx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest extends PageHarness {
    private ShadowFingerprintManager fingerprint;
    private ShadowKeyguardManager keyguard;
    private ShadowBiometricManager biometric;

    @Before
    public void setUp() {
        open("a.html", null, null);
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
        // The codes are pinned per state as abilities are removed in turn: all able gives 2, then
        // no biometric 6, no secure keyguard 5, no enrolled fingerprints 4 and no hardware 3.
        assertEquals("2", query("security", "support", null));
        biometric.setCanAuthenticate(false);
        assertEquals("6", query("security", "support", null));
        keyguard.setIsKeyguardSecure(false);
        assertEquals("5", query("security", "support", null));
        fingerprint.setHasEnrolledFingerprints(false);
        assertEquals("4", query("security", "support", null));
        fingerprint.setIsHardwareDetected(false);
        assertEquals("3", query("security", "support", null));
    }

    private void auth() throws Exception {
        // useSysPwd adds a negative button labelled for password use, and callback names the page
        // function that receives the answer.
        post("security", "auth", "{\"useSysPwd\":true,\"callback\":\"onAuth\"}");
    }

    private void assertCallback(String result) {
        idle();
        // The js text is the failure message, so a mismatch shows the script that actually ran.
        assertTrue(js(), js().contains("onAuth('" + result + "')"));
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
        // A single failed attempt leaves the prompt open, so no script reaches the page; only the
        // error below ends it with false.
        ShadowBiometricPrompt.failCurrentSessionOnce();
        idle();
        assertEquals(null, js());
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "locked");
        assertCallback("false");
    }

    @Test
    public void authFailsAtOnceWhereTheDeviceCannot() throws Exception {
        // With biometrics unavailable, auth answers false without the test driving any prompt.
        biometric.setCanAuthenticate(false);
        auth();
        assertCallback("false");
    }

    @Test
    public void usePasswordOpensDeviceCredential() throws Exception {
        keyguard.setIsDeviceSecure(true);
        auth();
        // The shadow gives no way to press the negative button, so its stored listener is read by
        // reflection and called directly.
        Object button = ReflectionHelpers.getField(ShadowBiometricPrompt.getCurrentPrompt(), "mNegativeButtonInfo");
        DialogInterface.OnClickListener listener = ReflectionHelpers.getField(button, "listener");
        listener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
        ShadowActivity.IntentForResult credential = shadowOf(activity).getNextStartedActivityForResult();
        // The negative button starts the device-credential screen for a result under a code the
        // test pins.
        assertEquals(2009, credential.requestCode);
        // the device-credential screen's answer reaches the page through the security module
        shadowOf(activity).receiveResult(credential.intent, Activity.RESULT_OK, null);
        assertCallback("true");
    }
}
