/*
 * Asks the user to accept the licence before logging is enabled. The agree button follows the
 * checkbox, and its enabled state survives recreation through the saved instance state. Agreeing
 * with the box checked turns logging on and routes to the welcome flow or the main pages by the
 * same rule as the splash screen; disagreeing stops LogbookService. Either choice closes the
 * screen.
 */
package com.milerel.logbook.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.milerel.logbook.LooperApplication;
import com.milerel.logbook.R;
import com.milerel.logbook.UiSettings;
import com.milerel.logbook.activity.controller.ServiceBinder;
import com.milerel.logbook.activity.welcome.WelcomeActivity;
import com.milerel.logbook.service.LogbookService;
import com.milerel.logbook.util.Logger;

@SuppressWarnings("HardCodedStringLiteral")
public class TermsAndConditionsActivity extends BaseActivity implements View.OnClickListener  {

    private CheckBox licenseCheckBox;
    private Button agreeButton;
    private Button disagreeButton;

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final LooperApplication application = (LooperApplication) getApplication();
        application.getTracker(LooperApplication.TrackerId.APP_TRACKER);

        ServiceBinder.ensureStarted(getApplicationContext());

        this.setContentView(R.layout.activity_terms_and_conditions);

        Toolbar mainToolbar = this.findViewById(R.id.actionToolbar);
        setSupportActionBar(mainToolbar);

        final ActionBar actionBar = getSupportActionBar();

        if(actionBar != null)
        {
            actionBar.setTitle(this.getText(R.string.lic_header_title));
        }

        final TextView licenseLink = (TextView) this.findViewById(R.id.textViewLicenseLink);

        licenseCheckBox = (CheckBox) this.findViewById(R.id.checkBoxAgreeLicense);
        if(licenseCheckBox != null)
        {
            licenseCheckBox.setOnClickListener(this);
        }

        agreeButton = (Button) this.findViewById(R.id.licenseAgreedButton);
        if(agreeButton != null)
        {
            agreeButton.setOnClickListener(this);
        }

        disagreeButton = (Button) this.findViewById(R.id.licenseNotAgreedButton);
        if(disagreeButton != null)
        {
            disagreeButton.setOnClickListener(this);
        }

        if(licenseLink != null) {
            // Makes links in the licence text clickable.
            licenseLink.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // After recreation, the agree button gets back the state saved in onSaveInstanceState; on
        // a fresh start it keeps the layout's state.
        if(savedInstanceState != null)
        {
            if(agreeButton != null) {
                agreeButton.setEnabled(savedInstanceState
                        .getBoolean("terms_and_conditions_button", false));
            }
        }

        // Logging is switched off on every creation, so until the user agrees, the splash screen
        // keeps routing here.
        UiSettings.setLoggingEnabled(getApplicationContext(), false);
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
    public void onDestroy() {
        recycleViews(this.findViewById(R.id.rootView));
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(final Bundle savedInstanceState) {
        if(agreeButton != null) {
            // Saved under the same key that onCreate reads back.
            savedInstanceState.putBoolean("terms_and_conditions_button", agreeButton.isEnabled());
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.licenseAgreedButton:
                onAgreed();
                break;
            case R.id.licenseNotAgreedButton:
                onDisagreed();
                break;
            case R.id.checkBoxAgreeLicense:
                onLicenseCheckChanged(view);
                break;
            default:
                break;
        }
    }

    /**
     * All three controls are disabled first so further taps do nothing while the screen closes.
     */
    private void onAgreed()
    {
        licenseCheckBox.setEnabled(false);
        agreeButton.setEnabled(false);
        disagreeButton.setEnabled(false);

        // Logging is enabled only with the box checked; an unchecked box just closes the screen.
        // Routing matches the splash screen: either setting below 97 opens the welcome flow.
        if(licenseCheckBox.isChecked()) {
            UiSettings.setLoggingEnabled(getApplicationContext(), licenseCheckBox.isChecked());
            if(UiSettings.getViewMode(getApplicationContext()) < 97 ||
                    UiSettings.getSelection(getApplicationContext()) < 97) {
                final Intent intent = new Intent(getApplicationContext(), WelcomeActivity.class);
                final Bundle data = new Bundle();
                data.putBoolean("com.milerel.logbook.welcome.showFTU", UiSettings.getViewMode(getApplicationContext()) < 97);
                data.putBoolean("com.milerel.logbook.welcome.showNewFeatures", UiSettings.getSelection(getApplicationContext()) < 97);
                data.putBoolean("com.milerel.logbook.welcome.showSkipButton", false);
                intent.putExtras(data);
                startActivity(intent);
            } else {
                startActivity(new Intent(getApplicationContext(), MainPagesActivity.class));
            }
        }

        finish();
    }

    private void onDisagreed()
    {
        licenseCheckBox.setEnabled(false);
        agreeButton.setEnabled(false);
        disagreeButton.setEnabled(false);

        // Stopping the service can throw; the error is only logged and the screen still closes.
        try {
            stopService(new Intent(getApplicationContext(), LogbookService.class));
        }catch (final Exception ex)
        {
            Logger.logWarning("Exception: " + ex.getMessage());
        }

        finish();
    }

    /**
     * Keeps the agree button's enabled state equal to the checkbox, so unchecking disables it
     * again.
     */
    private void onLicenseCheckChanged(final View view)
    {
        final boolean checked = ((CheckBox) view).isChecked();
        agreeButton.setEnabled(checked);
    }
}
