/*
 * A fingerprint prompt dialog for API 23 and later that runs one FingerprintManager session while
 * it is in the foreground. Each resume starts a session with a fresh CancellationSignal, and each
 * pause cancels it through cancelAuthentication, which nulls the signal and sets selfCancelled so
 * that the cancel error the session then reports is ignored. Callbacks write help and error text
 * into the layout, dismiss on success, and on lockout or the "other" button switch to the
 * device-credential confirmation screen from KeyguardManager.
 */
package org.syvarel.hybridx.views;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import javax.crypto.Cipher;

import org.syvarel.hybridx.R;

@TargetApi(23)
public class FingerprintDialog extends DialogFragment {

    private static final String TAG = "FingerprintDialog";

    private TextView errorText;
    /**
     * Signal of the running session, or null when none runs; cancelAuthentication treats null as
     * nothing to cancel, so calling it twice does no harm.
     */
    private CancellationSignal cancellationSignal;
    private boolean selfCancelled;
    private Cipher cipher;
    /**
     * Kept from onAttach so the callbacks can show toasts.
     */
    private FragmentActivity activity;
    private FingerprintManager fingerprintManager;

    @Override
    public void onResume() {
        super.onResume();
        // A new session and signal start every time this runs. The matching cancel is in onPause,
        // so the two must stay paired or a session outlives the dialog.
        startAuthentication(this.cipher);
    }

    @Override
    public void onPause() {
        super.onPause();
        cancelAuthentication();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_fingerprint, container, false);
        errorText = v.findViewById(R.id.error_msg);
        TextView tvCancel = v.findViewById(R.id.cancel);
        TextView tvOther = v.findViewById(R.id.tv_other);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // Dismissing will pause the fragment and cancel again, but the explicit cancel acts
               // at once, and the later call is a no-op because the signal field is already null.
               dismiss();
                cancelAuthentication();
            }
        });
        tvOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                cancelAuthentication();
                showSystemCredentialPrompt();
            }
        });
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = getActivity();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The context is non-null here because onAttach runs before onCreate, and the manager must
        // exist before onResume starts a session.
        this.fingerprintManager = this.getContext().getSystemService(FingerprintManager.class);
        setStyle(STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog);
    }
    private void showSystemCredentialPrompt() {
        KeyguardManager keyguardManager = (KeyguardManager) this.getContext().getSystemService(Context.KEYGUARD_SERVICE);
        // With no keyguard service the fallback silently does nothing.
        if (keyguardManager == null) {
            return;
        }
        // createConfirmDeviceCredentialIntent gives no intent without a secure lock screen, so
        // that case shows setup instructions instead.
        if (!keyguardManager.isKeyguardSecure()) {
            Toast.makeText(getContext(), "Secure lock screen hasn't set up.\nGo to 'Settings -> Security -> Screenlock' to set up a lock screen", Toast.LENGTH_LONG).show();
        } else {
            Intent kintent = keyguardManager.createConfirmDeviceCredentialIntent(null, null);
            if (kintent != null) {
                startActivityForResult(kintent, 2002);
            }
        }
    }

    private void cancelAuthentication() {
        if (this.cancellationSignal != null) {
            this.cancellationSignal.cancel();
            this.cancellationSignal = null;
            this.selfCancelled = true;
        }
    }

    @SuppressLint({"MissingPermission"})
    private void startAuthentication(Cipher cipher) {
        // Cleared before the new signal is stored so that this session's own errors are shown.
        this.selfCancelled = false;
        final CancellationSignal signal = new CancellationSignal();
        this.cancellationSignal = signal;
        // Flags must be 0. A null handler delivers the callbacks on the main looper, which is why
        // they can touch views directly. Without a cipher the session has no crypto object.
        this.fingerprintManager.authenticate(cipher == null ? null : new FingerprintManager.CryptoObject(cipher), this.cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                Log.w(TAG, "Error ：errorCode = " + errorCode + ", errString =" + errString);
                // Errors after our own cancel are dropped, so they neither overwrite the text nor
                // open the fallback a second time. A resume clears the flag for its new session,
                // so an earlier session's late cancel error is told apart by its own signal.
                if (!selfCancelled && !signal.isCanceled()) {
                    errorText.setText(errString);
                    // Too many attempts: fall back to the device credential
                    if (errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
                        Toast.makeText(activity, errString, Toast.LENGTH_SHORT).show();
                        // Same order as the buttons: dismiss, cancel at once, then open the
                        // device-credential screen.
                        dismiss();
                        cancelAuthentication();
                        FingerprintDialog.this.showSystemCredentialPrompt();
                    }
                }
            }

            @Override
            public void onAuthenticationFailed() {
                Log.w(TAG, "Failed  ");
                // A finger that isn't recognized is not final; the session keeps listening and
                // only the message changes.
                errorText.setText("指纹认证失败，请再试一次");
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                Log.w(TAG, "Help ：helpCode = " + helpCode + ", helpString =" + helpString);
                // Help messages are likewise not final and leave the session running.
                errorText.setText(helpString);
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                Log.w(TAG, "Succeeded ：result = " + result);
                Toast.makeText(activity, "指纹认证成功", Toast.LENGTH_SHORT).show();
                // The result's crypto object is not read; success only closes the dialog, and the
                // cancel that follows marks the session self-cancelled so that no later error
                // updates the text.
                dismiss();
                cancelAuthentication();
            }
        }, null);
    }
}
