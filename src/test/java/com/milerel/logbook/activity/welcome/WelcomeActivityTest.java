/*
 * Runs the welcome slides under Robolectric, with the logbook service bound before each test and
 * released after it. The three cases are a first launch after the terms were agreed, a launch
 * after the view mode was already stored, and an opening from the settings' about entry. Each test
 * reads the slide count from the pager's adapter and presses buttons by their label through
 * BoundApp.click. It then checks what UiSettings holds and which activity is started next.
 */
package com.milerel.logbook.activity.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import androidx.viewpager.widget.ViewPager;

import com.milerel.logbook.BoundApp;
import com.milerel.logbook.R;
import com.milerel.logbook.UiSettings;
import com.milerel.logbook.activity.MainPagesActivity;
import com.milerel.logbook.activity.settings.SettingsActivity;
import com.milerel.logbook.service.LogbookService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private ServiceController<LogbookService> service;

    @Before
    public void setUp() throws Exception {
        // bind returns the controller that tearDown hands back to release, so each test gets its
        // own bound service and leaves none behind.
        service = BoundApp.bind();
    }

    @After
    public void tearDown() throws Exception {
        BoundApp.release(service);
    }

    /**
     * This counts the adapter's pages rather than the pager's child views, so slides that have not
     * been laid out yet still count. The pager must carry the android.R.id.tabcontent id, or
     * findViewById gives null and this throws.
     */
    private static int slides(Activity welcome) {
        return ((ViewPager) welcome.findViewById(android.R.id.tabcontent)).getAdapter().getCount();
    }

    @Test
    public void firstRunShowsAllSlidesAndDoneStoresTheSeenMarksAndOpensTheMainScreen() throws Exception {
        UiSettings.setLoggingEnabled(app, true); // the terms were agreed
        Activity welcome = BoundApp.launch();
        assertEquals(WelcomeActivity.class, welcome.getClass());
        assertEquals(4, slides(welcome));

        // Three NEXT presses go from the first of the four slides to the last one, where the OK
        // label is pressed. The idle after each click lets the page change settle before the next
        // click looks for its button.
        for (int i = 0; i < 3; i++) {
            assertTrue(BoundApp.click(welcome.getWindow().getDecorView(), "NEXT"));
            BoundApp.idle();
        }
        assertTrue(BoundApp.click(welcome.getWindow().getDecorView(), welcome.getText(R.string.common_ok)));

        // Done stores the same value, 97, as both the view mode and the selection. The second
        // launch then opens the main screen directly, so the slides are not shown again.
        assertEquals(97, UiSettings.getViewMode(app));
        assertEquals(97, UiSettings.getSelection(app));
        assertEquals(MainPagesActivity.class, BoundApp.next(welcome).getClass());
        assertEquals(MainPagesActivity.class, BoundApp.launch().getClass());
    }

    @Test
    public void afterAnUpdateOnlyTheNewFeaturesAreShown() throws Exception {
        UiSettings.setLoggingEnabled(app, true);
        // With the view mode already at 97 before launch, the activity shows one slide fewer than
        // the four of a first run.
        UiSettings.setViewMode(app, 97);
        Activity welcome = BoundApp.launch();

        assertEquals(3, slides(welcome));
    }

    @Test
    public void skipFromTheSettingsHelpClosesTheSlidesAndStoresNothing() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The about item of the settings menu starts the welcome activity, and BoundApp.next
        // returns it as the activity started from the settings.
        settings.onOptionsItemSelected(new RoboMenuItem(R.id.action_about));
        Activity welcome = BoundApp.next(settings);

        assertTrue(BoundApp.click(welcome.getWindow().getDecorView(), welcome.getText(R.string.common_close)));

        assertTrue(welcome.isFinishing());
        assertNull(shadowOf(welcome).getNextStartedActivity());
        // Closing this way finishes the activity, starts nothing else and leaves the view mode at
        // 0, so the slides would still appear on a later launch.
        assertEquals(0, UiSettings.getViewMode(app));
    }
}
