/*
 * Shows native dialogs and loading indicators that web page script asks for through the bridge,
 * and reports the user's choices back to that script. handleAction reads the command's JSON fields
 * and passes them to a post method, which queues the matching show method on the WebView's UI
 * thread. Button and cancel listeners then run one of the invoke methods, which close the dialog
 * and evaluate a script that calls the named global function. That script calls the function only
 * if it exists and then sets it to undefined, so each callback fires at most once. The one piece
 * of shared state is the modal progress dialog.
 */
package org.syvarel.hybridx.handlers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.syvarel.hybridx.R;
import org.syvarel.hybridx.BridgeCallback;

/**
 * Only handleAction does work; every dialog command is fire-and-forget, and any result comes back
 * later through a script callback.
 */
public class DialogModule extends BridgeModule {

    /**
     * Holds at most one modal loading dialog at a time. showModalLoading replaces it, and both
     * dismiss paths set it back to null.
     */
    private ProgressDialog progressDialog = null;

    public DialogModule(Activity activity, WebView webView, BridgeCallback listener) {
        super(activity, webView, listener);
    }

    @Override
    public void handleAction(String command, @Nullable JSONObject msg) {
        if ("toast".equals(command)) {
            // Every dialog command except the plain show and hide loading ones needs a message
            // object; a null msg drops the command without any callback.
            if (null == msg)
                return;
            String message = msg.optString("message");
            int duration = msg.optInt("duration", 0);
            postToast(message, duration);
        } else if ("alert".equals(command)) {
            if (null == msg)
                return;
            String message = msg.optString("message");
            String callback = msg.optString("callback");
            postAlert(message, callback);
        } else if ("confirm".equals(command)) {
            if (null == msg)
                return;
            String message = msg.optString("message");
            String callback = msg.optString("callback");
            postConfirm(message, callback);
        } else if ("prompt".equals(command)) {
            if (null == msg)
                return;
            int type = msg.optInt("type", 1);
            String msgText = msg.optString("text");
            String callback = msg.optString("callback");
            postPrompt(type, msgText, callback);
        } else if ("choose".equals(command)) {
            if (null == msg)
                return;
            String title = msg.optString("title");
            JSONArray items = msg.optJSONArray("items");
            String callback = msg.optString("callback");
            postChoose(title, items, callback);
        } else if ("showLoading".equals(command)) {
            showLoading();
        } else if ("hideLoading".equals(command)) {
            hideLoading();
        } else if ("showModalLoading".equals(command)) {
            if (null == msg)
                return;
            String message = msg.optString("message");
            boolean cancelable = msg.optBoolean("cancelable");
            String callback = msg.optString("callback");
            postModalLoading(message, cancelable, callback);
        } else if ("hideModalLoading".equals(command)) {
            hideModalLoading();
        }
    }

    @Override
    public String handleQuery(String command, @Nullable JSONObject msg) {
        return null;
    }

    private void postToast(String message, int duration) {
        // View.post queues the work on the UI thread, so bridge calls that arrive on other threads
        // never touch dialogs or toasts directly.
        webView.post(() -> showToast(duration, message));
    }

    private void showLoading() {
        webView.post(this::showLoadingNow);
    }

    private void showToast(int duration, String message) {
        // A finishing or missing activity cannot host a window, so the command is dropped quietly
        // and no callback runs.
        if (null == activity || activity.isFinishing())
            return;

        // Only duration 1 selects the long toast. The default 0, or any other value such as 2,
        // gives the short one.
        Toast toast = Toast.makeText(activity, message, duration == 1 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    private void showLoadingNow() {
        if (null == activity || activity.isFinishing())
            return;

        // The loading indicator itself belongs to the BridgeCallback listener; this module only
        // makes sure the call happens on the UI thread while the activity is alive.
        listener.showLoading();
    }

    private void postConfirm(String message, String callback) {
        webView.post(() -> showConfirm(message, callback));
    }

    private void postAlert(String message, String callback) {
        webView.post(() -> showAlert(message, callback));
    }

    private void postPrompt(int type, String msgText, String callback) {
        webView.post(() -> showPrompt(type, msgText, callback));
    }

    private void showConfirm(String message, final String callback) {
        if (null == activity || activity.isFinishing())
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.widget_confirm));
        builder.setMessage(message);
        // Without cancel, the only way to close the dialog is one of the two buttons, so the
        // callback always receives true or false.
        builder.setCancelable(false);
        builder.setPositiveButton(activity.getString(R.string.confirm), (dialog, which) -> invokeConfirmCallback(callback, dialog, which));
        builder.setNegativeButton(activity.getString(R.string.cancel), (dialog, which) -> invokeDenyCallback(callback, dialog, which));
        builder.create();
        builder.show();
    }

    private void showAlert(String message, final String callback) {
        if (null == activity || activity.isFinishing())
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.widget_alert));
        builder.setMessage(message);
        // The button calls cancel instead of dismiss so that the cancel listener below runs. The
        // callback therefore fires once, whether the user taps the button or presses back.
        builder.setNegativeButton(activity.getString(R.string.confirm), (dialog, which) -> cancelAlert(dialog, which));
        builder.setOnCancelListener((dialog) -> invokeAlertCallback(callback, dialog));
        builder.create();
        builder.show();
    }

    private void invokeDenyCallback(String callback, DialogInterface dialog, int which) {
        dialog.dismiss();

        if (null == callback || callback.isEmpty()) {
            return;
        }

        // For a callback named onDone, this evaluates a script that calls onDone(false) only if
        // onDone is a function and then sets onDone to undefined.
        String jsEvaluate = String.format("javascript:(function(){if(typeof %s ==='function'){%s(false);%s=undefined;}})();",
                callback, callback, callback);
        webView.evaluateJavascript(jsEvaluate, null);
    }

    private void invokeConfirmCallback(String callback, DialogInterface dialog, int which) {
        dialog.dismiss();

        if (null == callback || callback.isEmpty()) {
            return;
        }

        String jsEvaluate = String.format("javascript:(function(){if(typeof %s ==='function'){%s(true);%s=undefined;}})();",
                callback, callback, callback);
        webView.evaluateJavascript(jsEvaluate, null);
    }

    private void invokeAlertCallback(String callback, DialogInterface dialog) {
        dialog.dismiss();

        if (null == callback || callback.isEmpty()) {
            return;
        }

        String jsEvaluate = String.format("javascript:(function(){if(typeof %s ==='function'){%s();%s=undefined;}})();",
                callback, callback, callback);
        webView.evaluateJavascript(jsEvaluate, null);
    }

    /**
     * type selects the input layout: 1 is a text field prefilled with msgText, 2 is a password
     * field alone, and 3 is both, with the text prefilled. Any other value adds no input view.
     */
    private void showPrompt(int type, String msgText, String callback) {
        if (null == activity || activity.isFinishing())
            return;

        EditText textInput = null;
        EditText passwordInput = null;
        View customView = null;
        if (type == 1) {
            customView = LayoutInflater.from(activity).inflate(R.layout.alert_view_text_input, null);
            textInput = customView.findViewById(R.id.alert_view_text_only);
            textInput.setText(msgText);
        } else if (type == 2) {
            customView = LayoutInflater.from(activity).inflate(R.layout.alert_view_password_input, null);
            passwordInput = customView.findViewById(R.id.alert_view_password_only);
        } else if (type == 3) {
            customView = LayoutInflater.from(activity).inflate(R.layout.alert_view_text_password_input, null);
            textInput = customView.findViewById(R.id.alert_view_text);
            textInput.setText(msgText);
            passwordInput = customView.findViewById(R.id.alert_view_password);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.widget_prompt));
        // Buttons exist only when a callback name is given, so invokePromptCallback and
        // invokeCancelCallback never see an empty name. With no callback, the dialog stays
        // cancelable and has no buttons, so the user closes it with back and nothing is reported.
        if (callback != null && !callback.isEmpty()) {
            builder.setCancelable(false);
            // The lambda needs effectively final copies, because the input variables are
            // reassigned in the branches above.
            EditText finalTextInput = textInput;
            EditText finalPasswordInput = passwordInput;
            builder.setPositiveButton(activity.getString(R.string.confirm), (dialog, which) -> invokePromptCallback(finalTextInput, finalPasswordInput, callback, dialog, which));
            builder.setNegativeButton(activity.getString(R.string.cancel), (dialog, which) -> invokeCancelCallback(callback, dialog, which));
        }

        AlertDialog dialog = builder.create();
        // The view is attached after create(), on the AlertDialog itself. When type is unknown,
        // customView stays null and only the title is shown.
        if (customView != null) {
            dialog.setView(customView);
        }
        dialog.show();
    }

    private void invokePromptCallback(EditText textInput, EditText passwordInput, String callback, DialogInterface dialog, int which) {
        dialog.dismiss();

        // Both values go inside single-quoted literals, so they are escaped first. Type 1 supplies
        // only the text argument, and type 2 supplies only the password argument.
        String jsEvaluate = String.format("javascript:(function(){if(typeof %s ==='function'){%s(true,'%s','%s');%s=undefined;}})();",
                callback, callback,
                textInput != null ? escapeJsString(textInput.getText().toString()) : null,
                passwordInput != null ? escapeJsString(passwordInput.getText().toString()) : null,
                callback);
        webView.evaluateJavascript(jsEvaluate, null);
    }

    // Escapes user input for use inside a single-quoted JavaScript string literal
    private static String escapeJsString(String text) {
        if (text == null) {
            return null;
        }
        // Backslashes must be doubled first. Otherwise the backslashes added for quotes and
        // newlines would be doubled again. Example: it's becomes it\'s.
        return text.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

    private void invokeCancelCallback(String callback, DialogInterface dialog, int which) {
        dialog.dismiss();

        String jsEvaluate = String.format("javascript:(function(){if(typeof %s ==='function'){%s(false);%s=undefined;}})();",
                callback, callback, callback);
        webView.evaluateJavascript(jsEvaluate, null);
    }

    private void postChoose(String title, JSONArray items, String callback) {
        webView.post(() -> showChoose(items, title, callback));
    }

    private void showChoose(JSONArray items, String title, final String callback) {
        if (null == activity || activity.isFinishing())
            return;

        // A missing or empty item list shows nothing and never calls the callback.
        if (null == items || 0 == items.length())
            return;

        int size = items.length();
        String[] itemArray = new String[size];
        for (int idx = 0; idx < size; idx++) {
            // optString turns non-string array entries into their string form, so numbers can be
            // shown as choices.
            itemArray[idx] = items.optString(idx);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        // which is the zero-based position of the tapped item, so tapping the second entry calls
        // callback(true,1).
        builder.setItems(itemArray, (dialog, which) -> invokeChooseCallback(callback, dialog, which));
        builder.setNegativeButton(activity.getString(R.string.cancel), (dialog, which) -> cancelDialog(dialog, which));
        // The cancel button and the back key both end here, reporting false. Picking an item
        // dismisses the dialog rather than cancelling it, so this listener does not fire then.
        builder.setOnCancelListener((dialog) -> invokeDismissCallback(callback, dialog));
        builder.create();
        builder.show();
    }

    private static void cancelAlert(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    private static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    private void invokeChooseCallback(String callback, DialogInterface dialog, int which) {
        dialog.dismiss();

        if (null == callback || callback.isEmpty()) {
            return;
        }

        // Locale.US keeps the %d index in ASCII digits that the script can parse, whatever the
        // device locale is.
        String jsEvaluate = String.format(Locale.US, "javascript:(function(){if(typeof %s ==='function'){%s(true,%d);%s=undefined;}})();",
                callback, callback, which, callback);
        webView.evaluateJavascript(jsEvaluate, null);
    }

    private void invokeDismissCallback(String callback, DialogInterface dialog) {
        dialog.dismiss();

        if (null == callback || callback.isEmpty()) {
            return;
        }

        String jsEvaluate = String.format(Locale.US, "javascript:(function(){if(typeof %s ==='function'){%s(false);%s=undefined;}})();",
                callback, callback, callback);
        webView.evaluateJavascript(jsEvaluate, null);
    }


    private void postModalLoading(String message, boolean cancelable, String callback) {
        webView.post(() -> showModalLoading(message, cancelable, callback));
    }

    private void showModalLoading(String message, boolean cancelable, final String callback) {
        if (null == activity || activity.isFinishing())
            return;

        // Showing a new modal loader first closes the one already shown, so only one is ever on
        // screen.
        if (null != progressDialog && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle(activity.getString(R.string.widget_alert));
        progressDialog.setMessage(message);

        // The cancel button is added only when cancelable is true. Pressing it closes the loader
        // and calls the callback with no arguments.
        if (cancelable) {
            progressDialog.setCancelable(false);
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel), (dialog, which) -> invokeCallback(callback, dialog, which));
        }

        progressDialog.show();
    }

    private void invokeCallback(String callback, DialogInterface dialog, int which) {

        // This dialog comes from the BUTTON_NEGATIVE listener, so it is the progress dialog
        // itself. progressDialog still points to it until the next show or hide replaces or clears
        // it.
        dialog.dismiss();

        if (null == callback || callback.isEmpty()) {
            return;
        }

        String jsEvaluate = String.format("javascript:(function(){if(typeof %s ==='function'){%s();%s=undefined;}})();",
                callback, callback, callback);
        webView.evaluateJavascript(jsEvaluate, null);
    }

    private void hideModalLoading() {
        webView.post(this::dismissModalLoading);
    }

    private void hideLoading() {
        webView.post(this::hideLoadingNow);
    }

    private void dismissModalLoading() {
        if (null == activity || activity.isFinishing())
            return;

        // A hide with no loader showing does nothing, so repeated hideModalLoading calls are
        // harmless.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void hideLoadingNow() {
        if (null == activity || activity.isFinishing())
            return;

        listener.hideLoading();
    }
}
