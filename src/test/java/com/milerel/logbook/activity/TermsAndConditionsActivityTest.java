/*
 * Checks the terms screen that BoundApp.launch opens while the service is bound; setUp asserts
 * that the first screen is this one. Agreeing requires the tick first, then enables logging and
 * opens the welcome slides with the first-time flag set. Disagreeing keeps logging off and asks
 * for the service to be stopped. Both paths finish the terms screen.
 */
package com.milerel.logbook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.milerel.logbook.BoundApp;
import com.milerel.logbook.R;
import com.milerel.logbook.UiSettings;
import com.milerel.logbook.activity.welcome.WelcomeActivity;
import com.milerel.logbook.service.LogbookService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class TermsAndConditionsActivityTest {

    private ServiceController<LogbookService> service;
    private Activity terms;

    @Before
    public void setUp() throws Exception {
        service = BoundApp.bind();
        terms = BoundApp.launch();
        assertEquals(TermsAndConditionsActivity.class, terms.getClass());
    }

    @After
    public void tearDown() throws Exception {
        BoundApp.release(service);
    }

    @Test
    public void agreeWaitsForTheTickThenEnablesLoggingAndOpensTheWelcomeSlides() {
        // The agree button stays disabled until the checkbox is ticked, so a click before that
        // cannot accept.
        assertFalse(terms.findViewById(R.id.licenseAgreedButton).isEnabled());
        terms.findViewById(R.id.checkBoxAgreeLicense).performClick();
        assertTrue(terms.findViewById(R.id.licenseAgreedButton).isEnabled());

        terms.findViewById(R.id.licenseAgreedButton).performClick();

        assertTrue(UiSettings.getLoggingEnabled(terms));
        assertTrue(terms.isFinishing());
        Intent welcome = shadowOf(terms).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        // showFTU must be true for the welcome screen that follows agreement; false is only the
        // fallback when the extra is missing.
        assertTrue(welcome.getBooleanExtra("com.milerel.logbook.welcome.showFTU", false));
    }

    @Test
    public void disagreeStopsTheServiceAndKeepsLoggingOff() {
        terms.findViewById(R.id.licenseNotAgreedButton).performClick();

        assertFalse(UiSettings.getLoggingEnabled(terms));
        assertTrue(terms.isFinishing());
        // Only the stop request recorded by the shadow application is checked, not the service's
        // own lifecycle.
        assertEquals(LogbookService.class.getName(), shadowOf(terms.getApplication()).getNextStoppedService().getComponent().getClassName());
    }
}
