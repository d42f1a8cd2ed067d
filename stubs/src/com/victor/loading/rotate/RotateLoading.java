/*
 * Stand-in for RotateLoading of the RotateLoading library (com.victor.loading.rotate), which no
 * registry serves here: a loading indicator that draws a turning white arc between start() and
 * stop(), and nothing otherwise. It takes no XML attributes of its own; with wrap_content it is
 * 48dp square. Only the members the project calls.
 */
package com.victor.loading.rotate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class RotateLoading extends View {
    private static final float SIZE_DP = 48;
    private static final float STROKE_DP = 4;
    private static final float SWEEP = 270;
    private static final float STEP = 10;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private boolean started;
    private float startAngle;

    public RotateLoading(Context context) {
        this(context, null);
    }

    public RotateLoading(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RotateLoading(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(STROKE_DP * getResources().getDisplayMetrics().density);
        paint.setColor(Color.WHITE);
    }

    public void start() {
        started = true;
        invalidate();
    }

    public void stop() {
        started = false;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = Math.round(SIZE_DP * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec),
                resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!started) {
            return;
        }
        float inset = paint.getStrokeWidth() / 2;
        arcBounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        canvas.drawArc(arcBounds, startAngle, SWEEP, false, paint);
        startAngle = (startAngle + STEP) % 360;
        // Draws again on the next frame, turning the arc a step each time.
        postInvalidateOnAnimation();
    }
}
