/*
 * Pie meter that fills a wedge clockwise from the bottom in proportion to value/maxValue,
 * animating between values. configure should run before values are set: it stores the type, the
 * max, the meter id passed to the size listener and, unless one hand colour is chosen, a
 * threshold-based MeterColors. Each animator frame stores animatedFraction, from which refreshArc
 * derives the sweep and colour. For type 3, a small marker on the ring shows a second value,
 * coloured by whether the arc has passed it.
 */
package com.milerel.logbook.activity.component;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;

import androidx.core.content.ContextCompat;

import com.milerel.logbook.R;

public class PieChart extends MeterView {


    private int meterId;
    /**
     * Divisor for both the arc value and the bubble value.
     */
    private float maxValue = 100;

    private final ValueAnimator animator;
    private final Paint arcPaint;
    private final Paint bubblePaint;
    private RectF arcBounds;
    private float sweepAngle;
    private float circleRadius;
    /**
     * The fraction currently shown; each new animation starts from it.
     */
    private float animatedFraction;
    private float bubbleValue;
    private int type;
    private boolean handColor;
    private SizeChangedListener sizeListener;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setAntiAlias(true);
        arcPaint.setColor(ContextCompat.getColor(this.context, R.color.looper_green));
        arcPaint.setStyle(Paint.Style.FILL);

        bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bubblePaint.setAntiAlias(true);
        bubblePaint.setColor(Color.WHITE);
        bubblePaint.setStyle(Paint.Style.FILL);

        FractionUpdateListener updateListener = new FractionUpdateListener();
        animator = new ValueAnimator();
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(500);
        animator.addUpdateListener(updateListener);


    }

    /**
     * With handColor the arc keeps one fixed colour and no MeterColors is built. Types 2 and 3
     * pass true, giving red at an empty arc and green at a full one. Other types get the reverse.
     */
    public void configure(int type, float redThreshold, float greenThreshold, float maxValue, boolean handColor, int meterId, SizeChangedListener listener) {
        this.type = type;

        this.maxValue = maxValue;
        this.handColor = handColor;
        this.meterId = meterId;

        setPieSizeChangedListener(listener);

        if (this.handColor) {
            arcPaint.setColor(ContextCompat.getColor(context, R.color.looper_meter_one_color_hand));
        } else if (type == 2 || type == 3)
            colors = new MeterColors(context, redThreshold, greenThreshold, true);
        else
            colors = new MeterColors(context, redThreshold, greenThreshold, false);
    }


    public void setValue(float value) {

        // With maxValue 100, a value of 25 gives fraction 0.25 and a 90-degree sweep.
        float fractionWithValue = value / maxValue;
        // Cancelling first makes the new run start from the fraction on screen instead of letting
        // the old run finish.
        animator.cancel();
        animator.setFloatValues(animatedFraction, fractionWithValue);
        animator.start();
    }

    public void setBubbleValue(float value) {
        bubbleValue = value;
        updateBubbleColor();
        invalidate();
    }

    public void setMeterEnabled(boolean isEnabled) {
        meterEnabled = isEnabled;
        applyMeterFilter(arcPaint, bubblePaint, meterEnabled);
    }

    public int getType() {
        return type;
    }

    public float getMaxValue() {
        return maxValue;
    }



    @Override
    protected void onSizeChanged(int w, int h, int wOld, int hOld) {
        if (w == 0 || h == 0) {
            return;
        }
        SizeChangedListener listener = this.sizeListener;
        // The listener hears the new size before the bounds are rebuilt. Zero sizes are skipped
        // entirely.
        if (listener != null) {
            listener.onPieSizeChanged(meterId,w, h);
        }

        // Centres the largest square in the view. A 400x300 view gives left 50, top 0, right 350
        // and bottom 300.
        float left = Math.max((getWidth()-getHeight())/2f, 0f);
        float top = Math.max((getHeight()-getWidth())/2f, 0f);
        float right = Math.min(left+getHeight(), getWidth());
        float bottom = Math.min(top+getWidth(), getHeight());

        arcBounds = new RectF(left,top,right,bottom);

        // The marker radius is 8.5% of the half-side, e.g. 12.75 for a 300-pixel side.
        if(type == 3)
            circleRadius = Math.min(h/2f, w/2f)*0.85f*0.1f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Canvas angles run clockwise from the right, so a start of 90 is straight down; useCenter
        // true fills a wedge instead of an outline.
        canvas.drawArc(arcBounds, 90f, sweepAngle, true, arcPaint);
        // The marker is drawn only for type 3, while enabled and for a non-zero bubble value.
        if(type == 3 && meterEnabled && bubbleValue != 0) {

            // marker placed on the ring at the angle of the bubble value
            double fuelAngle = Math.toRadians((bubbleValue/maxValue)*360+90);

            // The ring radius is height/2.25 around the view center. With maxValue 100,
            // the +90 turns the angle by 90° to match the arc's start: bubbleValue 0 sits at the
            // bottom and 50 at the top.
            canvas.drawCircle(
                    getWidth()/2.0f+(float)(getHeight()*Math.cos(fuelAngle)/2.25),
                    getHeight()/2.0f+(float)(getHeight()*Math.sin(fuelAngle)/2.25),
                    circleRadius,
                    bubblePaint);
        }

    }


    private void updateArcColor() {

        // Returning early keeps the fixed colour set in configure.
        if (handColor) {
            return;
        }
        arcPaint.setColor(colors.colorFor(animatedFraction));
        updateBubbleColor();
    }

    private void updateBubbleColor() {
        float f = bubbleValue / maxValue;
        // A marker inside the filled arc gets the background colour so it stands out against the
        // arc. Past the arc's edge it takes the colour its own fraction would give.
        if (f < animatedFraction) {
            bubblePaint.setColor(ContextCompat.getColor(context, R.color.looper_meter_background_light));
        }
        else {
            bubblePaint.setColor(colors.colorFor(f));
        }
    }

    private void refreshArc() {
        // A fraction of 0.25 gives a 90-degree sweep.
        sweepAngle = 360 * animatedFraction;
        updateArcColor();
        invalidate();
    }

    private void setPieSizeChangedListener(SizeChangedListener SizeChangedListener) {
        sizeListener = SizeChangedListener;
    }

    private class FractionUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            animatedFraction = (float) animation.getAnimatedValue();
            refreshArc();
        }
    }

    public interface SizeChangedListener {
        /**
         * The meterId lets one listener tell several charts apart.
         */
        void onPieSizeChanged(int meterId,int w, int h);
    }
}
