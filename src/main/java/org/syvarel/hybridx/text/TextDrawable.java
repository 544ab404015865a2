/*
 * Draws text as a Drawable sized to the text's unwrapped width. The constructor seeds paint size,
 * typeface, style and color from the theme's text appearance. Setters that change text or paint
 * metrics rebuild a StaticLayout through updateLayout, which also sets the intrinsic size. Color
 * tracks drawable state through a ColorStateList. draw translates to the bounds and renders either
 * the layout or the text along a path.
 */
package org.syvarel.hybridx.text;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;

public class TextDrawable extends Drawable {
    /**
     * Used only to read the theme's textAppearance resource id.
     */
    private final static int[] appearanceAttrs = {
            android.R.attr.textAppearance};

    /**
     * Order matters: the constructor's switch maps indices 0 to 3 to size, typeface, style and
     * color.
     */
    private final static int[] textAttrs = {
            android.R.attr.textSize,
            android.R.attr.typeface,
            android.R.attr.textStyle,
            android.R.attr.textColor};

    private TextPaint paint;
    private StaticLayout layout;
    /**
     * Intrinsic size set by updateLayout; onBoundsChange also overwrites it with the bounds the
     * host assigns.
     */
    private Rect bounds;
    private ColorStateList colors;
    private Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
    private Resources resources;
    private CharSequence text = "";
    private Path path;


    public TextDrawable(Context context) {
        resources = context.getResources();
        bounds = new Rect();

        paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.density = resources.getDisplayMetrics().density;
        paint.setDither(true);

        TypedArray a = context.getTheme().obtainStyledAttributes(appearanceAttrs);
        // -1 means the theme has no textAppearance, and the defaults below then stand.
        int textAppearanceId = a.getResourceId(0, -1);
        a.recycle();
        a = null;
        // The fallback 15 is passed to applyTextSize unscaled, so it is taken as pixels.
        int textSize = 15;
        int typeface = -1;
        int style = -1;
        ColorStateList colors = null;
        if (textAppearanceId != -1) {
            a = context.obtainStyledAttributes(textAppearanceId, textAttrs);
        }

        if (a != null){
            // getIndex visits only attributes the appearance defines, so missing ones keep their
            // defaults.
            for (int i = 0;i < a.getIndexCount();i++) {
                int idx = a.getIndex(i);
                switch (idx) {
                    case 0:
                        textSize = a.getDimensionPixelSize(idx, textSize);
                        break;
                    case 1:
                        typeface = a.getInt(idx,typeface);
                        break;
                    case 2:
                        style = a.getInt(idx,style);
                        break;
                    case 3:
                        colors = a.getColorStateList(idx);
                        break;
                }
            }
            a.recycle();
        }
        if (colors == null) {
            colors = ColorStateList.valueOf(Color.BLACK);
        }
        setTextColor(colors);
        applyTextSize(textSize);
        Typeface tf = null;
        // Values 1, 2 and 3 pick sans-serif, serif and monospace; any other value leaves tf null,
        // and applyStyle then uses the default family.
        switch (typeface) {
            case 1:
                tf = Typeface.SANS_SERIF;
                break;

            case 2:
                tf = Typeface.SERIF;
                break;

            case 3:
                tf = Typeface.MONOSPACE;
                break;
        }
        applyStyle(tf, style);
    }


    public void setText(CharSequence text) {
        if (text == null) {
            text = "";
        }
        this.text = text;
        updateLayout();
    }

    public void draw(Canvas canvas) {
        final Rect bounds = getBounds();
        final int left = bounds.left;
        final int top = bounds.top;
        // Restoring to the saved count keeps the translation from leaking into the caller's
        // canvas.
        int restoreCount = canvas.save();
        canvas.translate(left, top);
        if (path == null) {
            // Without a path, drawing relies on updateLayout having built the layout at least
            // once.
            layout.draw(canvas);
        } else {
            canvas.drawTextOnPath(text.toString(), path, 0, 0, paint);
        }
        canvas.restoreToCount(restoreCount);
    }

    /**
     * Returns the height of the laid-out text, or -1 when there is no layout.
     */
    @Override
    public int getIntrinsicHeight() {
        // updateLayout leaves the bounds empty while a path is set, which also reports -1 here.
        if (bounds.isEmpty()) {
            return -1;
        }
        return bounds.bottom - bounds.top;
    }

    @Override
    public int getIntrinsicWidth() {
        if (bounds.isEmpty()) {
            return -1;
        }
        return bounds.right - bounds.left;
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because only glyph pixels are painted, leaving the rest of the
        // bounds see-through.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public boolean isStateful() {
        // Relies on colors being set, which the constructor does through setTextColor.
        return colors.isStateful();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // Overwrites the size taken from the layout, so intrinsic width and height then follow the
        // last assigned bounds.
        this.bounds.set(bounds);
    }

    @Override
    protected boolean onStateChange(int[] state) {
        return updateColor(state);
    }

    @Override
    public void setAlpha(int alpha) {
        if (paint.getAlpha() != alpha) {
            paint.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        if (paint.getColorFilter() != colorFilter){
            paint.setColorFilter(colorFilter);
        }
    }

    public void setTextSize(int unit,float size) {
        // For example, COMPLEX_UNIT_SP with size 14 on a display with scaled density 2 gives 28
        // pixels.
        applyTextSize(TypedValue.applyDimension(unit, size, resources.getDisplayMetrics()));
    }
    private void applyTextSize(float size) {
        // The layout is rebuilt only when the pixel size actually changes.
        if (size != paint.getTextSize()) {
            paint.setTextSize(size);
            updateLayout();
        }
    }

    public void setAlignment(Layout.Alignment alignment) {
        if (this.alignment != alignment) {
            this.alignment = alignment;
            updateLayout();
        }
    }
    public void setTypeface(Typeface tf) {
        if (paint.getTypeface() != tf){
            paint.setTypeface(tf);
            updateLayout();
        }
    }

    public void applyStyle(Typeface typeface,int style) {
        if (style > 0) {
            if (typeface == null) {
                typeface = Typeface.defaultFromStyle(style);
            } else {
                typeface = Typeface.create(typeface, style);
            }
            setTypeface(typeface);
            // Style bits the chosen typeface cannot render are faked. BOLD_ITALIC on a family with
            // only a bold face gives fakeStyle ITALIC: a -0.25 skew and no fake bold.
            int fakeStyle = style & ~(typeface != null ? typeface.getStyle() : 0);
            paint.setFakeBoldText((fakeStyle & Typeface.BOLD) != 0);
            paint.setTextSkewX((fakeStyle & Typeface.ITALIC) != 0 ? -0.25f : 0);
        } else {
            // Style 0, or the -1 default, clears any fake bold or skew left from an earlier call.
            paint.setFakeBoldText(false);
            paint.setTextSkewX(0);
            setTypeface(typeface);
        }
    }
    public void setColor(int color) {
        setTextColor(ColorStateList.valueOf(color));
    }

    public void setTextColor(ColorStateList colors) {
        this.colors = colors;
        // Applies the color for the current state and redraws only if the paint color changed.
        if (updateColor(getState())) {
            invalidateSelf();
        }
    }

    private void updateLayout() {
        if (path != null) {
            layout = null;
            bounds.setEmpty();
        } else {
            // The width is the unwrapped text width rounded up, so lines break only at explicit
            // newlines; a desired width of 41.2 gives 42.
            double renderWidth = Math.ceil(Layout.getDesiredWidth(text, paint));
            // A spacing multiplier of 1.0 with 0 extra keeps the font's line height, and
            // includepad false adds no extra top or bottom padding.
            layout = new StaticLayout(text, paint, (int) renderWidth, alignment, 1.0f, 0, false);

            bounds.set(0, 0, layout.getWidth(), layout.getHeight());
        }
        invalidateSelf();
    }

    /**
     * When no state matches, the color is opaque white.
     */
    private boolean updateColor(int[] state) {
        int color = colors.getColorForState(state, Color.WHITE);
        // The boolean result tells onStateChange and setTextColor whether the paint changed and a
        // redraw is needed.
        if (paint.getColor() != color) {
            paint.setColor(color);
            return true;
        }
        return false;
    }
}
