/*
 * Shows an intro slideshow chosen by three boolean intent extras and then closes. When neither the
 * first-run flag nor the new-features flag is set, it finishes straight from onCreate. Otherwise
 * it builds the slides, and both Skip and Done end in finishWelcome, while Back is ignored. The
 * skip-button extra has two jobs: it shows the Skip button, and it stops finishWelcome from
 * opening the main pages.
 */
package com.milerel.logbook.activity.welcome;

import android.content.Intent;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.milerel.logbook.LooperApplication;
import com.milerel.logbook.R;
import com.milerel.logbook.UiSettings;
import com.milerel.logbook.activity.MainPagesActivity;

public class WelcomeActivity extends AppIntro {

    /**
     * Also read by finishWelcome to decide whether to start the main activity.
     */
    private boolean skipButtonShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LooperApplication application = (LooperApplication) getApplication();
        // The returned tracker is not kept.
        application.getTracker(LooperApplication.TrackerId.APP_TRACKER);

        final Bundle bundle = getIntent().getExtras();

        boolean showFTU = false;
        boolean showNewFeatures = false;

        // Reset before the extras are read, so a missing bundle leaves all three flags false and
        // leads to an immediate finish.
        skipButtonShown = false;
        if (bundle != null) {
            showFTU = bundle.getBoolean("com.milerel.logbook.welcome.showFTU", false);
            showNewFeatures = bundle.getBoolean("com.milerel.logbook.welcome.showNewFeatures", false);
            skipButtonShown = bundle.getBoolean("com.milerel.logbook.welcome.showSkipButton", false);
        }

        if ((!showFTU) && (!showNewFeatures)) {
            finishWelcome(true);
        } else {
            // Slides are added in order: intro, then two new-feature slides, then hints, which is
            // always last. For example, both flags give four slides, and only new features gives
            // three.
            if (showFTU) {
                addSlide(WelcomeSlideFragment.newInstance(R.layout.slide_app_intro));
            }
            if (showNewFeatures) {
                addSlide(WelcomeSlideFragment.newInstance(R.layout.slide_new_features));
                addSlide(WelcomeSlideFragment.newInstance(R.layout.slide_new_features_2));
            }
            addSlide(WelcomeSlideFragment.newInstance(R.layout.slide_hints));

            setBarColor(ContextCompat.getColor(this, R.color.looper_green));

            showSkipButton(skipButtonShown);
            setProgressButtonEnabled(true);
            setDoneText(getText(R.string.common_ok));
            setSkipText(getText(R.string.common_close));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        finishWelcome(true);
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        finishWelcome(true);
    }

    /**
     * Leaving the slideshow is possible only through Skip or Done.
     */
    @Override
    public void onBackPressed() {
        //Forbid back pressed actions
    }

    /**
     * When the skip button is hidden, the view mode and selection are set to 97 and the main pages
     * are started with CLEAR_TOP. When it is shown, the activity just finishes and returns to
     * whatever started it. The showMain argument does not affect the result.
     */
    private void finishWelcome(boolean showMain) {
        if (!skipButtonShown) {
            UiSettings.setViewMode(getApplicationContext(), 97);
            UiSettings.setSelection(getApplicationContext(), 97);

            Intent iNotify = new Intent(getApplicationContext(), MainPagesActivity.class);
            iNotify.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(iNotify);
        }

        finish();
    }
}
