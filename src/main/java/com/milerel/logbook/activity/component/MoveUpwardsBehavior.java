/*
 * A CoordinatorLayout behaviour that lifts its view above a Snackbar while the Snackbar is shown
 * or sliding.
 */
package com.milerel.logbook.activity.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

public class MoveUpwardsBehavior extends CoordinatorLayout.Behavior<View> {
    public MoveUpwardsBehavior() {
        super();
    }

    public MoveUpwardsBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // A Snackbar 48 high at translation 0 lifts the child by 48. As the Snackbar slides out,
        // its translation nears 48 and the child returns to 0. The min keeps the child from ever
        // moving down.
        float translationY = Math.min(0, dependency.getTranslationY() - dependency.getHeight());
        child.setTranslationY(translationY);
        return true;
    }
}
