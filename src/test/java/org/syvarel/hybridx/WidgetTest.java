/*
 * Drives the widget target from a page and checks what the user sees and which JavaScript callback
 * comes back. Each test opens a page through PageHarness and posts a target, action and JSON
 * argument. Where a dialog opens, the test presses its buttons through the latest dialog
 * Robolectric recorded. It then idles the looper so the queued callback reaches js().
 */
package org.syvarel.hybridx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The widget target: toast, dialogs and loading, with their callbacks. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest extends PageHarness {

    /**
     * Only the most recently shown dialog is reachable, so each post must be followed by its
     * clicks before the next post.
     */
    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void toastAlertConfirm() {
        open("a.html", null, null);
        post("widget", "toast", "{\"message\":\"Saved\"}");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        post("widget", "alert", "{\"message\":\"Hi\",\"callback\":\"onAlert\"}");
        // An alert is answered through its negative button, and its callback gets no arguments.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(js().contains("onAlert();"));

        post("widget", "confirm", "{\"message\":\"Sure?\",\"callback\":\"onConfirm\"}");
        // Confirm maps the positive button to true and the negative to false, so the same post is
        // made twice to see both answers.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(js().contains("onConfirm(true);"));
        post("widget", "confirm", "{\"message\":\"Sure?\",\"callback\":\"onConfirm\"}");
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(js().contains("onConfirm(false);"));
    }

    @Test
    public void promptAndChoose() {
        open("a.html", null, null);
        post("widget", "prompt", "{\"type\":3,\"text\":\"tom\",\"callback\":\"onPrompt\"}");
        AlertDialog prompt = dialog();
        ((EditText) prompt.findViewById(R.id.alert_view_password)).setText("o'k");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // A prompt of type 3 calls back with true, the given text and the typed password. The
        // apostrophe in "o'k" comes back escaped so it cannot end the single-quoted JavaScript
        // string.
        assertTrue(js().contains("onPrompt(true,'tom','o\\'k');"));

        post("widget", "choose", "{\"title\":\"Pick\",\"items\":[\"a\",\"b\"],\"callback\":\"onChoose\"}");
        // The choose callback gets the clicked item's zero-based index, here 1 for "b".
        shadowOf(dialog()).clickOnItem(1);
        idle();
        assertTrue(js().contains("onChoose(true,1);"));
    }

    @Test
    public void loadingAndModalLoading() {
        open("a.html", null, null);
        // Plain loading only shows and hides this view in the activity's layout; no dialog is
        // created.
        View modal = activity.findViewById(R.id.modal_progressbar);
        post("widget", "showLoading", null);
        assertEquals(View.VISIBLE, modal.getVisibility());
        post("widget", "hideLoading", null);
        assertEquals(View.GONE, modal.getVisibility());

        // A cancelable modal loading gets a negative button, and pressing it runs the given
        // callback.
        post("widget", "showModalLoading", "{\"message\":\"Wait\",\"cancelable\":true,\"callback\":\"onStop\"}");
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(js().contains("onStop();"));

        // Without a callback the dialog can only be closed by hideModalLoading, which the next
        // lines check.
        post("widget", "showModalLoading", "{\"message\":\"Wait\"}");
        progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        post("widget", "hideModalLoading", null);
        assertFalse(progress.isShowing());
    }
}
