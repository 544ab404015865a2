/*
 * Holds the bitmap, the frame in bitmap pixels (crop) and a screen mapping (scale, matrix,
 * imageRect) that is rebuilt whenever the bitmap or the view size changes. onDraw maps the frame
 * to the screen through the matrix. onTouchEvent maps touches back to bitmap pixels by subtracting
 * imageRect's origin and dividing by scale, so all editing happens in bitmap space and getCropRect
 * needs no conversion. ACTION_DOWN chooses between moving and resizing, and the moves that follow
 * act on that choice. Until setImage runs, drawing and touches do nothing.
 */
package org.syvarel.hybridx.views.imagecropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows an image fitted into the view with a crop frame over it: the frame, drawn with guidelines
 * at its thirds, moves when dragged inside and grows or shrinks (keeping its proportions) when
 * dragged at a corner. The frame is kept in the image's pixels.
 */
public class CropImageView extends View {

    public enum Guidelines { ON }

    public enum CropShape { RECTANGLE }

    /**
     * Carries the Uri that CropImage.getActivityResult reads from the result Intent.
     */
    public static class CropResult {

        private final Uri uri;

        CropResult(Uri uri) {
            this.uri = uri;
        }

        public Uri getUri() {
            return uri;
        }
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Bitmap-to-view transform: a uniform scale, then a translation that centres the image.
     */
    private final Matrix matrix = new Matrix();
    private final RectF imageRect = new RectF();
    private final RectF crop = new RectF();
    /**
     * Reused target for the frame in view coordinates, so onDraw allocates nothing.
     */
    private final RectF shownCrop = new RectF();
    private final float density;
    private Bitmap bitmap;
    /**
     * Frame width over height, kept fixed while resizing.
     */
    private float aspect = 1;
    /**
     * View pixels per bitmap pixel; it stays 0 until the first layout, and onTouchEvent ignores
     * touches while it is 0.
     */
    private float scale;
    private boolean moving;
    private boolean resizing;
    private float lastX;
    private float lastY;
    /**
     * The anchor is the corner opposite the dragged one and stays fixed during a resize; each
     * direction is +1 when the dragged corner lies right of or below the anchor and -1 otherwise.
     */
    private float anchorX;
    private float anchorY;
    private int directionX;
    private int directionY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
    }

    /**
     * Shows the bitmap with the largest centred frame of aspectX:aspectY (square without them).
     */
    public void setImage(Bitmap bitmap, int aspectX, int aspectY) {
        this.bitmap = bitmap;
        // For a 4000x3000 bitmap at 600:400 (aspect 1.5), width = min(4000, 4500) = 4000 and
        // height is 2666.7, centred with 166.7 px above and below.
        aspect = aspectX > 0 && aspectY > 0 ? (float) aspectX / aspectY : 1;
        float width = Math.min(bitmap.getWidth(), bitmap.getHeight() * aspect);
        float height = width / aspect;
        crop.set((bitmap.getWidth() - width) / 2, (bitmap.getHeight() - height) / 2,
                (bitmap.getWidth() + width) / 2, (bitmap.getHeight() + height) / 2);
        // This may run before the view has a size; layoutImage then returns early and
        // onSizeChanged does the work later.
        layoutImage(getWidth(), getHeight());
    }

    /**
     * The frame in the bitmap's pixels.
     */
    public Rect getCropRect() {
        // Each edge is rounded on its own, so the Rect's width can differ by one from the rounded
        // float width.
        return new Rect(Math.round(crop.left), Math.round(crop.top), Math.round(crop.right), Math.round(crop.bottom));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutImage(w, h);
    }

    private void layoutImage(int width, int height) {
        if (bitmap == null || width == 0 || height == 0) {
            return;
        }
        // Fits the bitmap inside the view: for a 1080x1500 view and a 4000x3000 bitmap, scale =
        // min(0.27, 0.5) = 0.27, giving 1080x810 on screen with 345 px above and below.
        scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        float left = (width - bitmap.getWidth() * scale) / 2;
        float top = (height - bitmap.getHeight() * scale) / 2;
        // The margins are symmetric, so the right and bottom edges follow from left and top.
        imageRect.set(left, top, width - left, height - top);
        matrix.setScale(scale, scale);
        matrix.postTranslate(left, top);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        canvas.drawBitmap(bitmap, matrix, null);
        matrix.mapRect(shownCrop, crop);
        RectF f = shownCrop;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x99000000);
        // Four bands cover the image outside the frame: full-width strips above and below, then
        // left and right pieces between the frame's top and bottom, so no area is painted twice.
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, f.top, paint);
        canvas.drawRect(imageRect.left, f.bottom, imageRect.right, imageRect.bottom, paint);
        canvas.drawRect(imageRect.left, f.top, f.left, f.bottom, paint);
        canvas.drawRect(f.right, f.top, imageRect.right, f.bottom, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(density);
        // i = 1 and 2 give the lines at one third and two thirds.
        for (int i = 1; i < 3; i++) {
            float x = f.left + f.width() * i / 3;
            float y = f.top + f.height() * i / 3;
            canvas.drawLine(x, f.top, x, f.bottom, paint);
            canvas.drawLine(f.left, y, f.right, y, paint);
        }
        paint.setStrokeWidth(2 * density);
        canvas.drawRect(f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || scale == 0) {
            return false;
        }
        // In the bitmap's pixels; a corner reacts within 24dp.
        float x = (event.getX() - imageRect.left) / scale;
        float y = (event.getY() - imageRect.top) / scale;
        // 24dp in bitmap pixels; at density 3 and scale 0.27 this is about 267 bitmap px.
        float reach = 24 * density / scale;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // The nearer vertical and horizontal edges pick which corner to test; ties go to the
            // left and top (-1).
            directionX = Math.abs(x - crop.right) < Math.abs(x - crop.left) ? 1 : -1;
            directionY = Math.abs(y - crop.bottom) < Math.abs(y - crop.top) ? 1 : -1;
            anchorX = directionX > 0 ? crop.left : crop.right;
            anchorY = directionY > 0 ? crop.top : crop.bottom;
            float cornerX = directionX > 0 ? crop.right : crop.left;
            float cornerY = directionY > 0 ? crop.bottom : crop.top;
            // Resizing wins over moving whenever the touch is within reach of that corner, even
            // slightly outside the frame.
            resizing = Math.hypot(x - cornerX, y - cornerY) <= reach;
            // A touch near neither leaves both flags false, and returning false for the down event
            // means the rest of the gesture is not delivered here.
            moving = !resizing && crop.contains(x, y);
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            if (moving) {
                // Each move shifts the frame by the delta since the last event, clamped so the
                // frame stays inside the bitmap; with crop.left at 10, a leftward delta of -30
                // becomes -10.
                crop.offset(clamp(x - lastX, -crop.left, bitmap.getWidth() - crop.right),
                        clamp(y - lastY, -crop.top, bitmap.getHeight() - crop.bottom));
            } else if (resizing) {
                // The dragged corner follows the touch; the opposite one stays where it is.
                float maxWidth = Math.min(directionX > 0 ? bitmap.getWidth() - anchorX : anchorX,
                        (directionY > 0 ? bitmap.getHeight() - anchorY : anchorY) * aspect);
                // The larger of the horizontal drag and the vertical drag (converted to width)
                // sets the size, so either axis can grow the frame. The size is bounded by
                // maxWidth, the room from the anchor to the bitmap edges, and by twice reach, or
                // by maxWidth if that is smaller. Example: anchor (0,0), both directions +1,
                // aspect 1.5, touch at (900,500) gives max(900, 750) = 900 and a dragged corner at
                // (900,600).
                float width = clamp(Math.max(directionX * (x - anchorX), directionY * (y - anchorY) * aspect),
                        Math.min(2 * reach, maxWidth), maxWidth);
                float endX = anchorX + directionX * width;
                float endY = anchorY + directionY * width / aspect;
                // min and max keep left below right and top below bottom, whichever way the
                // dragged corner points.
                crop.set(Math.min(anchorX, endX), Math.min(anchorY, endY), Math.max(anchorX, endX), Math.max(anchorY, endY));
            }
            invalidate();
        }
        // These are stored for every action, so the first move after ACTION_DOWN measures from the
        // down point.
        lastX = x;
        lastY = y;
        return moving || resizing;
    }

    /**
     * If min exceeds max, min is returned.
     */
    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
