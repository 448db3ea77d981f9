/*
 * Draws a single stroked arc whose sweep follows the last value given to setProgress. The arc
 * starts at the top and runs clockwise, and its bounds are recomputed from the view size on every
 * draw.
 */
package com.jaltelin.tnbo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A progress arc: 0 to 100 sweeps a full circle.
 */
public class SeekArc extends View {
    private int progress;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF bounds = new RectF();

    public SeekArc(Context context) {
        this(context, null);
    }

    public SeekArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(12);
        paint.setColor(getResources().getColor(R.color.progress_left));
    }

    public void setProgress(int progress) {
        // invalidate schedules onDraw, so the arc is redrawn with the new sweep.
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Half the stroke straddles the path, so the bounds are inset by half the width, here 6
        // px, to keep the line from being clipped at the view edges.
        float inset = paint.getStrokeWidth() / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // -90 degrees is twelve o'clock. For example, progress 25 sweeps 360 * 25 / 100 = 90
        // degrees, ending at three o'clock.
        canvas.drawArc(bounds, -90, 360f * progress / 100, false, paint);
    }
}
