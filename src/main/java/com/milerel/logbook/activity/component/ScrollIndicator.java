/*
 * Builds a row of page-indicator dots by appending one tinted image per page to the given layout.
 * The current page's dot grows to full size and the others shrink to 70%. The method keeps no
 * state, so callers pass the page index and the count each time.
 */
package com.milerel.logbook.activity.component;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.milerel.logbook.R;
import com.milerel.logbook.util.Logger;

public final class ScrollIndicator {

    public static void populate(Context context, LinearLayout indicatorLayout, int page, int pageCount) {
        // A null context or layout logs a warning and adds nothing.
        if (indicatorLayout == null || context == null) {
            Logger.logWarning("Null parameters, computer says no!");
            return;
        }

        Resources r = context.getResources();
        if (r == null) {
            return;
        }

        //Sizing some junk
        int padding = Math.round(r.getDimension(R.dimen.padding_med_large) / 4);

        //Populate the ScrollingBall!
        for (int i = 0; i < pageCount; i++) {
            ImageView ball = new ImageView(context);

            LinearLayout.LayoutParams ballLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            ballLayout.setMargins(padding, 0, padding, 0);
            ball.setLayoutParams(ballLayout);

            //To white we fill this dodge-ball, tint it and m'kay that's it boys good show.
            try {
                // Both branches set the same image and tint; only the scale direction differs. The
                // scale pivots on the dot's centre and lasts 100 ms, and fillAfter keeps the final
                // scale once it ends.
                if (i == page) {
                    ball.setImageResource(R.drawable.scrollball_white);
                    ball.setColorFilter(ContextCompat.getColor(context, R.color.ball_scroller_color), android.graphics.PorterDuff.Mode.MULTIPLY);
                    Animation scaleDown = new ScaleAnimation(0.7f, 1, 0.7f, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    scaleDown.setDuration(100);
                    scaleDown.setFillAfter(true);
                    ball.startAnimation(scaleDown);

                } else {
                    ball.setImageResource(R.drawable.scrollball_white);
                    ball.setColorFilter(ContextCompat.getColor(context, R.color.ball_scroller_color), android.graphics.PorterDuff.Mode.MULTIPLY);
                    Animation scaleUp = new ScaleAnimation(1f, 0.7f, 1f, 0.7f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    scaleUp.setDuration(100);
                    scaleUp.setFillAfter(true);
                    ball.startAnimation(scaleUp);
                }
            } catch (Exception e) {
                // A failure while styling a dot is logged, and the dot is still added.
                Logger.logWarning("Exception: " + e.getMessage());
            }
            indicatorLayout.addView(ball);
        }
        indicatorLayout.invalidate();
    }
}
