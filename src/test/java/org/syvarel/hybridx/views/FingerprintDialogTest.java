/*
 * Shows FingerprintDialog on a fragment activity and drives it through Robolectric's fingerprint
 * manager shadow. A failed attempt must leave the dialog up with an error text. A success must
 * show a toast and remove the dialog.
 */
package org.syvarel.hybridx.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;
import org.syvarel.hybridx.R;

@RunWith(RobolectricTestRunner.class)
public class FingerprintDialogTest {

    @Test
    public void answersAFingerprint() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ShadowFingerprintManager fingerprint = Shadow.extract(activity.getSystemService(FingerprintManager.class));
        FingerprintDialog dialog = new FingerprintDialog();
        dialog.show(activity.getSupportFragmentManager(), "fingerprint");
        shadowOf(Looper.getMainLooper()).idle();

        // A failure updates error_msg directly, without idling the looper.
        fingerprint.authenticationFails();
        TextView error = dialog.getDialog().findViewById(R.id.error_msg);
        assertEquals("指纹认证失败，请再试一次", error.getText().toString());

        // The success path is posted, so the looper is idled before the toast and removal are
        // checked.
        fingerprint.authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("指纹认证成功", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isAdded());
    }
}
