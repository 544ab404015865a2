/*
 * Turns touch events into an ordered list of grid cells and draws that list. onTouchEvent feeds
 * points to addCellAt, which hit-tests a dot. addCell then records the cell in both pattern (the
 * order) and used (membership) and notifies the listener. onDraw paints the recorded path over the
 * nine dots from the same data. pattern and used change together only in clearPattern and addCell.
 * A new ACTION_DOWN clears the previous pattern, and ACTION_UP gives the listener a copy of the
 * finished list.
 */
package org.syvarel.hybridx.views.lockpattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A 3x3 grid of dots the user connects with one stroke. Each dot is used at most once, and a dot
 * passed over between two chosen dots is added too. The finished stroke stays shown until
 * clearPattern or the next touch.
 */
public class LockPatternView extends View {

    /**
     * One dot of the grid, row and column from 0 to 2.
     */
    public static final class Cell {
        public final int row;
        public final int column;

        /**
         * Package-private, so only this view creates cells.
         */
        Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }
    }

    /**
     * Called from inside onTouchEvent; every list passed is a fresh copy, so a kept list is not
     * changed by later drawing.
     */
    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    /**
     * How the pattern is drawn: Correct while drawing and by default, Wrong in red.
     */
    public enum DisplayMode {
        Correct, Wrong
    }

    private static final int COLOR_DOT = Color.GRAY;
    private static final int COLOR_CORRECT = 0xFF2196F3;
    private static final int COLOR_WRONG = 0xFFE53935;

    /**
     * Cells in the order drawn; used mirrors it as a [row][column] table for constant-time
     * duplicate checks.
     */
    private final List<Cell> pattern = new ArrayList<>();
    private final boolean[][] used = new boolean[3][3];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternListener listener;
    private DisplayMode displayMode = DisplayMode.Correct;
    private boolean tactileFeedback = true;
    /**
     * True from down until up or cancel; onDraw uses it to draw the trailing line to the finger.
     */
    private boolean drawing;
    /**
     * Latest touch point in view pixels, which is where the trailing line ends.
     */
    private float touchX, touchY;

    public LockPatternView(Context context) {
        super(context);
    }

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        this.tactileFeedback = enabled;
    }

    public void setDisplayMode(DisplayMode mode) {
        this.displayMode = mode;
        invalidate();
    }

    /**
     * Removes the pattern without telling the listener.
     */
    public void clearPattern() {
        pattern.clear();
        for (boolean[] row : used) {
            Arrays.fill(row, false);
        }
        // The Wrong mode is reset too, so the next pattern starts in Correct.
        displayMode = DisplayMode.Correct;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                clearPattern();
                drawing = true;
                // A down that misses every dot reports onPatternCleared; one that hits a dot
                // reports onPatternStart from addCellAt instead.
                if (!addCellAt(touchX, touchY) && listener != null) {
                    listener.onPatternCleared();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Historical points batched into this event are tested in order, so a fast swipe
                // does not skip dots between frames.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    addCellAt(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                addCellAt(touchX, touchY);
                break;
            case MotionEvent.ACTION_UP:
                drawing = false;
                // A stroke that never touched a dot produces no onPatternDetected.
                if (!pattern.isEmpty() && listener != null) {
                    listener.onPatternDetected(new ArrayList<>(pattern));
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                drawing = false;
                clearPattern();
                if (listener != null) {
                    listener.onPatternCleared();
                }
                break;
        }
        invalidate();
        // Every event is consumed, including those of a stroke that starts off the dots, so later
        // moves still arrive.
        return true;
    }

    /**
     * Adds the dot under (x, y) if the point is near its centre and the dot is still free.
     */
    private boolean addCellAt(float x, float y) {
        // Each dot owns a third of the width and height, and the hit radius is 35% of the smaller
        // third; a 900x900 view gives 300 px cells with centres at 150, 450 and 750 and a 105 px
        // radius.
        float w = getWidth() / 3f, h = getHeight() / 3f;
        // The cast truncates toward zero, so x = -10 gives column 0; the distance test then
        // rejects it, because it is 160 px from the centre.
        int column = (int) (x / w), row = (int) (y / h);
        if (column < 0 || column > 2 || row < 0 || row > 2 || used[row][column]
                || Math.hypot(x - (column + 0.5f) * w, y - (row + 0.5f) * h) > Math.min(w, h) * 0.35f) {
            return false;
        }
        if (!pattern.isEmpty()) {
            Cell last = pattern.get(pattern.size() - 1);
            // Both differences even means the midpoint is a grid cell: (0,0) to (2,2) adds (1,1),
            // and (0,0) to (0,2) adds (0,1), while neighbours differ by 1 and add nothing. addCell
            // skips the midpoint if it is already used.
            if ((row - last.row) % 2 == 0 && (column - last.column) % 2 == 0) {
                addCell((row + last.row) / 2, (column + last.column) / 2);
            }
        }
        else if (listener != null) {
            listener.onPatternStart();
        }
        addCell(row, column);
        return true;
    }

    private void addCell(int row, int column) {
        // This guards the midpoint case; addCellAt has already checked the touched dot.
        if (used[row][column]) return;
        used[row][column] = true;
        pattern.add(new Cell(row, column));
        if (tactileFeedback) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
        if (listener != null) {
            // Each addition copies the whole list, which never holds more than nine cells.
            listener.onPatternCellAdded(new ArrayList<>(pattern));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // r is an eighth of the smaller cell side: plain dots have radius r, chosen dots a filled
        // circle of radius 2r, and lines a stroke of r/2.
        float w = getWidth() / 3f, h = getHeight() / 3f, r = Math.min(w, h) / 8;
        paint.setStrokeWidth(r / 2);
        paint.setColor(displayMode == DisplayMode.Wrong ? COLOR_WRONG : COLOR_CORRECT);
        for (int i = 0; i < pattern.size(); i++) {
            Cell c = pattern.get(i);
            float x = (c.column + 0.5f) * w, y = (c.row + 0.5f) * h;
            canvas.drawCircle(x, y, r * 2, paint);
            // Consecutive cells are joined; the last cell gets a line to the finger only while
            // drawing.
            if (i + 1 < pattern.size()) {
                Cell n = pattern.get(i + 1);
                canvas.drawLine(x, y, (n.column + 0.5f) * w, (n.row + 0.5f) * h, paint);
            }
            else if (drawing) {
                canvas.drawLine(x, y, touchX, touchY, paint);
            }
        }
        // Plain dots are painted last, on top of the path's circles and lines.
        paint.setColor(COLOR_DOT);
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                canvas.drawCircle((column + 0.5f) * w, (row + 0.5f) * h, r, paint);
            }
        }
    }
}
