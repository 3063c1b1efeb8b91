// Replacement for PageIndicatorView (com.romandanylyk:pageindicatorview, not served here): a row of
// `count` dots with the `selection` one highlighted; takes no custom XML attributes.
package com.rd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.rd.animation.type.AnimationType;

/**
 * Draws a centred row of dots sized from screen density, with the dot at selection in the darker
 * colour, and clamps count and selection when they are set. Unlike the library view, a selection
 * change repaints at once with no transition animation, and FILL only draws unselected dots as
 * rings.
 */
public class PageIndicatorView extends View {
    private static final int SELECTED_COLOR = 0xFF616161;
    private static final int UNSELECTED_COLOR = 0xFFBDBDBD;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final float spacing;
    private final float stroke;

    /** Shown until setCount is called. */
    private int count = 3;
    private int selection;
    private AnimationType animationType = AnimationType.NONE;

    public PageIndicatorView(Context context) {
        this(context, null);
    }

    public PageIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PageIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        radius = 6 * density;
        spacing = 8 * density;
        stroke = 2 * density;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        if (count < 0) count = 0;
        if (this.count == count) return;
        this.count = count;
        if (selection >= count) selection = Math.max(0, count - 1);
        requestLayout();
        invalidate();
    }

    public int getSelection() {
        return selection;
    }

    public void setSelection(int selection) {
        if (selection < 0) selection = 0;
        if (count > 0 && selection >= count) selection = count - 1;
        if (this.selection == selection) return;
        this.selection = selection;
        invalidate();
    }

    public void setAnimationType(AnimationType type) {
        animationType = type != null ? type : AnimationType.NONE;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) Math.ceil(count * 2 * radius + Math.max(0, count - 1) * spacing)
                + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(2 * radius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (count == 0) return;
        float contentWidth = count * 2 * radius + (count - 1) * spacing;
        float innerWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float innerHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float x = getPaddingLeft() + (innerWidth - contentWidth) / 2 + radius;
        float y = getPaddingTop() + innerHeight / 2;
        for (int i = 0; i < count; i++) {
            boolean selected = i == selection;
            if (animationType == AnimationType.FILL && !selected) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(stroke);
                paint.setColor(SELECTED_COLOR);
                canvas.drawCircle(x, y, radius - stroke / 2, paint);
            } else {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(selected ? SELECTED_COLOR : UNSELECTED_COLOR);
                canvas.drawCircle(x, y, radius, paint);
            }
            x += 2 * radius + spacing;
        }
    }
}
