/*
 * Two concentric pie meters: the outer wedge shows the secondary fraction and the inner wedge the
 * primary, each animated on its own. Both are coloured by a MeterColors with a fixed 0.1 to 0.4
 * window. onSizeChanged works out both squares and the centre. onDraw then layers the shapes so
 * the outer wedge shows as a ring around the inner disk. animateTo takes percentages and starts
 * both animators, whose listeners set the fractions and, through applySweep, the sweeps and
 * colours.
 */
package com.milerel.logbook.activity.component;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;

import androidx.core.content.ContextCompat;

import com.milerel.logbook.R;

public final class PieChartBehavior extends MeterView {

    private final ValueAnimator primaryAnimator;
    private final Paint secondaryPaint;
    private final Paint backgroundPaint;
    private final Paint strokePaint;
    private final Paint primaryPaint;
    private final ValueAnimator secondaryAnimator;
    private RectF outerBounds;
    private RectF innerBounds;
    private float secondaryFraction;
    private float primaryFraction;
    private float centerX;
    private float secondarySweep;
    private float centerY;
    private float primarySweep;

    public PieChartBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        secondaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        secondaryPaint.setColor(ContextCompat.getColor(this.context, R.color.looper_green));
        secondaryPaint.setStyle(Paint.Style.FILL);

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(ContextCompat.getColor(this.context, R.color.looper_meter_background_light));
        backgroundPaint.setStyle(Paint.Style.FILL);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(ContextCompat.getColor(this.context, R.color.looper_meter_background_dark));
        strokePaint.setStyle(Paint.Style.STROKE);

        primaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        primaryPaint.setColor(ContextCompat.getColor(this.context, R.color.looper_yellow));
        primaryPaint.setStyle(Paint.Style.FILL);

        // MeterColors is built only outside the layout editor.
        if (!isInEditMode()) {
            // Without the flag, fractions below 0.1 give green and above 0.4 give red, blending
            // through yellow at about 0.25.
            colors = new MeterColors(this.context, 0.1f, 0.4f, false);
        }

        primaryAnimator = new ValueAnimator();
        primaryAnimator.setInterpolator(new DecelerateInterpolator());
        primaryAnimator.setDuration(500);
        primaryAnimator.addUpdateListener(new PrimaryUpdateListener());

        secondaryAnimator = new ValueAnimator();
        secondaryAnimator.setInterpolator(new DecelerateInterpolator());
        secondaryAnimator.setDuration(500);
        secondaryAnimator.addUpdateListener(new SecondaryUpdateListener());
    }



    @Override
    protected void onSizeChanged(int w, int h, int wOld, int hOld) {
        if (w == 0 || h == 0) {
            return;
        }

        float left = Math.max((getWidth()-getHeight())/2f, 0f);
        float top = Math.max((getHeight()-getWidth())/2f, 0f);
        float right = Math.min(left+getHeight(), getWidth());
        float bottom = Math.min(top+getWidth(), getHeight());
        outerBounds = new RectF(left,top,right,bottom);
        // Insets the inner square by side/6.25 on every edge. A 300-pixel side insets 48, leaving
        // an inner square 204 wide.
        innerBounds = new RectF(
                left+Math.min(getWidth(), getHeight())/6.25f,
                top+Math.min(getWidth(), getHeight())/6.25f,
                right-Math.min(getWidth(), getHeight())/6.25f,
                bottom-Math.min(getWidth(), getHeight())/6.25f);
        centerX = getWidth()/2.0f;
        centerY = getHeight()/2.0f;

        // For the 204-wide example the stroke is 6.8 pixels.
        strokePaint.setStrokeWidth(innerBounds.width() / 30);

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The background disk covers the middle of the outer wedge, turning it into a ring. The
        // inner wedge is drawn on top of it, then outlined by the stroke.
        canvas.drawArc(outerBounds, 90, secondarySweep, true, secondaryPaint);
        canvas.drawCircle(centerX, centerY, innerBounds.width() / 2.0f, backgroundPaint);
        canvas.drawArc(innerBounds, 90, primarySweep, true, primaryPaint);
        canvas.drawCircle(centerX, centerY, innerBounds.width() / 2.0f, strokePaint);
    }


    /**
     * Type 0 is the inner, primary meter; any other value means the outer, secondary one.
     */
    private void updateColor(int type) {
        if (type == 0) {
            primaryPaint.setColor(colors.colorFor(primaryFraction));
        } else {
            secondaryPaint.setColor(colors.colorFor(secondaryFraction));
        }
    }

    private void applySweep(int type) {
        if (type == 0) {
            primarySweep = 360 * primaryFraction;
        } else {
            secondarySweep = 360 * secondaryFraction;
        }
        updateColor(type);
    }

    /**
     * Sets the displayed value.
     *
     * @param innerValue inner value
     * @param outerValue outer value
     */
    public void animateTo(float innerValue, float outerValue) {

        // Percent becomes a fraction: 50 gives 0.5 and a 180-degree sweep. Each animation starts
        // from the fraction currently shown.
        primaryAnimator.setFloatValues(primaryFraction, innerValue / 100f);
        secondaryAnimator.setFloatValues(secondaryFraction, outerValue/100.f);

        primaryAnimator.start();
        secondaryAnimator.start();
    }

    public void setMeterEnabled(boolean isEnabled) {
        meterEnabled = isEnabled;
        // Only the two wedge paints are dimmed; the background and stroke keep their colours.
        applyMeterFilter(primaryPaint, secondaryPaint, meterEnabled);
    }

    private class PrimaryUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            primaryFraction = (float) animation.getAnimatedValue();
            // This listener does not invalidate. Both animators start together with the same
            // duration, and the redraw asked for by the secondary listener also shows the new
            // primary sweep.
            applySweep(0);
        }
    }

    private class SecondaryUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            secondaryFraction = (float) animation.getAnimatedValue();
            applySweep(1);
            invalidate();
        }
    }
}
