/*
 * Tests GestureDialog, which records an unlock pattern in two passes. setUp shows the dialog and
 * keeps its root view. draw() sends one touch stroke through chosen cells of the 3×3 grid. The
 * assertions read the remind and wrong_tips texts and the latest toast after each stroke. A stroke
 * of fewer than four points and a second stroke that differs from the first are both refused.
 */
package org.syvarel.hybridx.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.syvarel.hybridx.R;

@RunWith(RobolectricTestRunner.class)
public class GestureDialogTest {
    private View root;

    @Before
    public void setUp() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        GestureDialog dialog = new GestureDialog();
        Bundle args = new Bundle();
        args.putString("tittle", "gesture");
        dialog.setArguments(args);
        dialog.show(activity.getSupportFragmentManager(), "gesture");
        // Idling lets the fragment transaction run, so getView() is not null below.
        shadowOf(Looper.getMainLooper()).idle();
        root = dialog.getView();
    }

    /** Draws one stroke through the given cells (numbered 0 to 8 row by row). */
    private void draw(int... cells) {
        View grid = root.findViewById(R.id.lpv_lock);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            // Cell c maps to the centre of column c % 3 and row c / 3. For cell 7 that is column
            // 1, row 2, so x = 1.5·width/3 and y = 2.5·height/3.
            float x = (cells[i] % 3 + 0.5f) * grid.getWidth() / 3, y = (cells[i] / 3 + 0.5f) * grid.getHeight() / 3;
            // The first cell starts the stroke with a down event and the rest extend it with move
            // events.
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
            if (i == cells.length - 1) {
                // The up event after the last cell ends the stroke so the dialog judges it.
                grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
    }

    private String text(int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void takesAPatternDrawnTwice() {
        // The first valid stroke only asks for the pattern again; the same stroke a second time
        // completes the setup.
        draw(0, 3, 6, 7);
        assertEquals("再次绘制解锁图案", text(R.id.remind));
        draw(0, 3, 6, 7);
        assertEquals("设置成功", text(R.id.remind));
        assertEquals(" ✓ 设置成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusesThreePointsAndAMismatch() {
        // Three points are refused, and the first pass is still open, so the next stroke counts as
        // the first pattern.
        draw(0, 1, 2);
        assertEquals("手势密码至少需要连接4个点", text(R.id.wrong_tips));
        assertEquals(View.VISIBLE, root.findViewById(R.id.wrong_tips).getVisibility());
        draw(0, 1, 2, 5);
        assertEquals("再次绘制解锁图案", text(R.id.remind));
        // 0-1-2-4 differs from the recorded 0-1-2-5, so it is refused with the mismatch text.
        draw(0, 1, 2, 4);
        assertEquals("与上次绘制不一致,请重新绘制", text(R.id.wrong_tips));
        // After a mismatch the recorded first pattern is kept, so drawing it again succeeds.
        draw(0, 1, 2, 5);
        assertEquals("设置成功", text(R.id.remind));
    }
}
