package com.milerel.logbook;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.milerel.logbook.activity.MainPagesActivity;
import com.milerel.logbook.activity.TermsAndConditionsActivity;
import com.milerel.logbook.activity.welcome.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, as the launcher starts it: the application from the manifest, the launcher activity,
 * the service bound the way the app binds it, and the screens the splash routes to. It prints each screen
 * it reaches with its visible texts: the terms on a fresh install, then, after agreeing and the welcome
 * slides, the main screen, which is also where a later start goes. Run it with `mvn -q test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        BoundApp.bind();

        Activity terms = show(BoundApp.launch());
        assertEquals(TermsAndConditionsActivity.class, terms.getClass());
        terms.findViewById(R.id.checkBoxAgreeLicense).performClick();
        terms.findViewById(R.id.licenseAgreedButton).performClick();

        Activity welcome = show(BoundApp.next(terms));
        assertEquals(WelcomeActivity.class, welcome.getClass());
        for (int i = 0; i < 5 && !BoundApp.click(welcome.getWindow().getDecorView(), welcome.getString(R.string.common_ok)); i++) {
            BoundApp.click(welcome.getWindow().getDecorView(), "NEXT");
            BoundApp.idle();
        }
        assertEquals(MainPagesActivity.class, show(BoundApp.next(welcome)).getClass());

        System.out.println("-- a later start");
        assertEquals(MainPagesActivity.class, show(BoundApp.launch()).getClass());
    }

    private static Activity show(Activity screen) {
        BoundApp.idle();
        System.out.println(screen.getClass().getName() + "\n" + BoundApp.texts(screen.getWindow().getDecorView()));
        return screen;
    }
}
