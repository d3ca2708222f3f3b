package com.milerel.logbook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.milerel.logbook.activity.MainPagesActivity;
import com.milerel.logbook.activity.TermsAndConditionsActivity;
import com.milerel.logbook.activity.controller.ServiceBinder;
import com.milerel.logbook.activity.welcome.WelcomeActivity;
import com.milerel.logbook.service.LogbookService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The app's start, as the launcher starts it: the application from the manifest, the launcher activity,
 * the service bound the way the app binds it, and the screens the splash routes to. It prints each screen
 * it reaches with its visible texts: the terms on a fresh install, then, after agreeing and the welcome
 * slides, the main screen, which is also where a later start goes. Run it with `mvn -q test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        LogbookService service = Robolectric.buildService(LogbookService.class).create().get();
        // Robolectric starts no service on bindService: it hands the app the real service's binder
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LogbookService.class),
                service.onBind(new Intent(app, LogbookService.class)));

        Activity terms = show(launch());
        assertEquals(TermsAndConditionsActivity.class, terms.getClass());
        terms.findViewById(R.id.checkBoxAgreeLicense).performClick();
        terms.findViewById(R.id.licenseAgreedButton).performClick();

        Activity welcome = show(next(terms));
        assertEquals(WelcomeActivity.class, welcome.getClass());
        for (int i = 0; i < 5 && !click(welcome.getWindow().getDecorView(), welcome.getString(R.string.common_ok)); i++) {
            click(welcome.getWindow().getDecorView(), "NEXT");
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(MainPagesActivity.class, show(next(welcome)).getClass());

        System.out.println("-- a later start");
        assertEquals(MainPagesActivity.class, show(launch()).getClass());
    }

    /** Starts the launcher activity and follows the splash to the screen it routes to. */
    private Activity launch() throws Exception {
        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(app.getClassLoader().loadClass(main.getComponent().getClassName())
                .asSubclass(Activity.class), main).setup().get();
        for (int i = 0; i < 300 && !splash.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        System.out.println(splash.getClass().getSimpleName() + (ServiceBinder.getService() != null ? " (service bound)" : ""));
        return next(splash);
    }

    private Activity next(Activity from) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Activity show(Activity screen) {
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder texts = new StringBuilder();
        collect(screen.getWindow().getDecorView(), texts);
        System.out.println(screen.getClass().getName() + texts);
        return screen;
    }

    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static boolean click(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
