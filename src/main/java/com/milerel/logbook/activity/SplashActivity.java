/*
 * Shows a splash screen while the background service starts, then forwards to one screen and
 * closes. A Debouncer timeout and a view-action broadcast received between onStart and onStop both
 * lead to onViewAction. Whichever arrives first with ids 300 and 301 cancels the timer and
 * navigates; later calls only finish. Users without logging enabled go to the terms screen, and
 * the others go to the welcome flow or the main pages.
 */
package com.milerel.logbook.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.milerel.logbook.LooperApplication;
import com.milerel.logbook.R;
import com.milerel.logbook.UiSettings;
import com.milerel.logbook.activity.controller.ServiceBinder;
import com.milerel.logbook.activity.receiver.ViewActionReceiver;
import com.milerel.logbook.activity.welcome.WelcomeActivity;
import com.milerel.logbook.util.Debouncer;

@SuppressWarnings("HardCodedStringLiteral")
public class SplashActivity extends AppCompatActivity implements Debouncer.TimeoutListener,
        ViewActionReceiver.ViewActionListener {

    private final ViewActionReceiver actionReceiver = new ViewActionReceiver(this);
    private Debouncer timer;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final LooperApplication application = (LooperApplication) getApplication();
        application.getTracker(LooperApplication.TrackerId.APP_TRACKER);
        // The splash layout is set only below API 21; on newer versions no content view is set
        // here.
        if(Build.VERSION.SDK_INT < 21)
        {
            setContentView(R.layout.activity_splash);
        }
        ServiceBinder.ensureStarted(getApplicationContext());
        timer = new Debouncer(this);
        // Fallback: if no broadcast arrives first, onTimeout drives the same navigation.
        timer.schedule(1500);
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        final IntentFilter actionFilter = new IntentFilter();
        actionFilter.addAction("com.milerel.logbook.viewAction");
        actionFilter.addCategory("com.milerel.logbook.viewActionCat");
        // With the broadcast permission, only senders holding it can deliver to this receiver,
        // which is registered only while the activity is started.
        this.registerReceiver(actionReceiver, actionFilter, "com.milerel.logbook.permission.IPC_BROADCAST", null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        this.unregisterReceiver(actionReceiver);
        super.onStop();
    }

    @Override
    public void onViewAction(
            final int vId, final int action, final int objId, final int battery,
            final String radio, final String operator) {

        // Only the 300/301 pair acts, and other values are ignored. Nulling the timer makes the
        // navigation run once even if both the broadcast and the timeout arrive.
        if(vId == 300 && action == 301) {
            if(timer != null) {
                timer.cancel();
                timer = null;

                if(UiSettings.getLoggingEnabled(getApplicationContext())) {
                    final int viewMode = UiSettings.getViewMode(getApplicationContext());
                    final int selection = UiSettings.getSelection(getApplicationContext());
                    // Either setting below 97 opens the welcome flow, with each flag set from its
                    // own test: viewMode 97 with selection 50 shows only new features.
                    if (viewMode < 97 ||
                            selection < 97) {
                        final Intent intent = new Intent(getApplicationContext(), WelcomeActivity.class);
                        final Bundle data = new Bundle();
                        data.putBoolean("com.milerel.logbook.welcome.showFTU", viewMode < 97);
                        data.putBoolean("com.milerel.logbook.welcome.showNewFeatures", selection < 97);
                        data.putBoolean("com.milerel.logbook.welcome.showSkipButton", false);
                        intent.putExtras(data);
                        startActivity(intent);
                    } else {
                        startActivity(new Intent(getApplicationContext(), MainPagesActivity.class));
                    }
                }
                else
                {
                    startActivity(new Intent(getApplicationContext(), TermsAndConditionsActivity.class));
                }
            }
            // Finishes on every 300/301 call, including repeats after navigation.
            finish();
        }
    }

    @Override
    public void onTimeout(final int tag) {
        // The timeout poses as the 300/301 view action with zero and empty extras.
        onViewAction(300, 301,
                0, 0,
                "", "");
    }
}
