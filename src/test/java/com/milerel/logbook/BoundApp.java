package com.milerel.logbook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.milerel.logbook.activity.controller.ServiceBinder;
import com.milerel.logbook.service.LogbookService;
import com.milerel.logbook.service.SettingsStore;
import com.milerel.logbook.service.car.CarData;
import com.milerel.logbook.service.car.CarSyncManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * Test helper: starts the app the way AppStart does (the service's real binder handed to bindService),
 * after dropping what the static caches kept from an earlier test's application.
 */
public final class BoundApp {

    private BoundApp() {
    }

    /** Creates the service, lets ServiceBinder bind it and waits for the connection */
    public static ServiceController<LogbookService> bind() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceBinder.scheduleRelease(app, 0);
        resetCaches();
        ServiceController<LogbookService> service = Robolectric.buildService(LogbookService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LogbookService.class),
                service.get().onBind(new Intent(app, LogbookService.class)));
        ServiceBinder.ensureStarted(app);
        for (int i = 0; i < 500 && ServiceBinder.getService() == null; i++) {
            Thread.sleep(10);
            idle();
        }
        // Robolectric only records the connector's startForegroundService; deliver it
        return service.startCommand(0, 1);
    }

    /** Stores car 7 with the given reader (name, type, MAC and key), as the reader screens store it */
    public static void saveCar(String readerName, String readerType, String mac, String key) {
        CarData car = new CarData();
        car.setId(7);
        car.setReaderParams(readerName, readerType, mac, key);
        new CarSyncManager().saveCar(car, false);
    }

    /** Stops the service and drops the caches that the next test's application must not see */
    public static void release(ServiceController<LogbookService> service) {
        service.destroy();
        ServiceBinder.scheduleRelease(RuntimeEnvironment.getApplication(), 0);
        resetCaches();
    }

    /** Drops what static caches of the app and its libraries kept from an earlier test's application */
    public static void resetCaches() {
        try {
            reset(ServiceConnector.class.getName(), "connecting");
            reset(UiSettings.class.getName(), "uiSettingsPreferences");
            reset(SettingsStore.class.getName(), "preferences");
            reset("com.milerel.logbook.service.car.CarDao", "instance");
            reset("com.milerel.logbook.service.car.CarDbHelper", "instance");
            reset("androidx.core.content.FileProvider", "sCache");
            // the activities of earlier tests, which a night mode change would recreate
            reset("androidx.appcompat.app.AppCompatDelegate", "sActivityDelegates");
            // the raw data file's path under an earlier test's external storage
            reset("com.milerel.logbook.service.ecu.reader.MetaRawDataLogger", "instance");
            // the location controller around an earlier test's LocationManager, which gets no fixes
            reset("com.milerel.logbook.service.location.LocationController", "instance");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the launcher activity and returns the screen that the splash routes to */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(app.getClassLoader().loadClass(main.getComponent().getClassName())
                .asSubclass(Activity.class), main).setup().get();
        for (int i = 0; i < 300 && !splash.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        return next(splash);
    }

    /** Builds and shows the activity that the given one started last */
    public static Activity next(Activity from) throws ClassNotFoundException {
        idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
    }

    /** Runs the main looper in 5 ms steps until the condition holds or ms have passed; returns the condition */
    public static boolean until(BooleanSupplier done, int ms) throws InterruptedException {
        for (int i = 0; i < ms / 5 && !done.getAsBoolean(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        }
        return done.getAsBoolean();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the first visible text view below the given view that shows the text */
    public static boolean click(View view, CharSequence text) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && text.toString().contentEquals(((TextView) view).getText())) {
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

    /** The visible texts below the given view, one a line */
    public static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                texts.append(((TextView) view).getText()).append('\n');
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts.append(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return texts.toString();
    }

    private static void reset(String owner, String name) throws Exception {
        Field field = Class.forName(owner).getDeclaredField(name);
        field.setAccessible(true);
        if (field.get(null) instanceof AtomicBoolean) {
            ((AtomicBoolean) field.get(null)).set(false);
        } else if (field.get(null) instanceof Map) {
            ((Map<?, ?>) field.get(null)).clear();
        } else if (field.get(null) instanceof Collection) {
            ((Collection<?>) field.get(null)).clear();
        } else {
            if (field.get(null) instanceof AutoCloseable) {
                ((AutoCloseable) field.get(null)).close();
            }
            field.set(null, null);
        }
    }
}
