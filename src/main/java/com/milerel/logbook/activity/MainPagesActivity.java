package com.milerel.logbook.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.milerel.logbook.AppConfig;
import com.milerel.logbook.LooperApplication;
import com.milerel.logbook.R;
import com.milerel.logbook.UiSettings;
import com.milerel.logbook.activity.car.CarListActivity;
import com.milerel.logbook.activity.car.FuellingsActivity;
import com.milerel.logbook.activity.car.ReaderTypeActivity;
import com.milerel.logbook.activity.car.TroubleCodesActivity;
import com.milerel.logbook.activity.component.ScrollIndicator;
import com.milerel.logbook.activity.controller.ServiceBinder;
import com.milerel.logbook.activity.controller.SliderItem;
import com.milerel.logbook.activity.controller.SliderQueue;
import com.milerel.logbook.activity.dialog.AlertOptionsDialogFragment;
import com.milerel.logbook.activity.dialog.ShowDialogActivity;
import com.milerel.logbook.activity.dialog.ShowProgressDialogActivity;
import com.milerel.logbook.activity.notification.CreateNotificationActivity;
import com.milerel.logbook.activity.notification.NotificationsListActivity;
import com.milerel.logbook.activity.receiver.NotificationsReceiver;
import com.milerel.logbook.activity.receiver.ViewActionReceiver;
import com.milerel.logbook.activity.settings.SettingsActivity;
import com.milerel.logbook.activity.trip.RecentTripListActivity;
import com.milerel.logbook.request.SignInObserver;
import com.milerel.logbook.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Main screen: the meters page and the current trip page, the view actions the pages leave to
 * their host (service dialogs, slider messages, flag and beacon texts) and the menu to the other
 * screens. Started with action and extra "com.milerel.logbook.commandId": 10 shows the text in
 * "com.milerel.logbook.textId", 11 asks for the location permission.
 */
public class MainPagesActivity extends BaseActivity implements View.OnClickListener,
        ViewActionReceiver.ViewActionListener, NotificationsReceiver.NotificationsListener,
        AlertOptionsDialogFragment.DialogButtonListener {

    private static final int LOCATION_PERMISSION_REQUEST = 1;

    private final ViewActionReceiver viewActionReceiver = new ViewActionReceiver(this);
    private final NotificationsReceiver notificationsReceiver = new NotificationsReceiver(this);
    private final SliderQueue sliderQueue = new SliderQueue();

    private DefaultFragment defaultFragment;
    private CurrentTripFragment currentTripFragment;
    private RetainedDataFragment retainedData;
    private LinearLayout indicatorLayout;
    private TextView statusText;
    private int unreadNotifications;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LooperApplication application = (LooperApplication) getApplication();
        application.getTracker(LooperApplication.TrackerId.APP_TRACKER);

        setContentView(R.layout.activity_main_pages);
        setSupportActionBar((Toolbar) findViewById(R.id.actionToolbar));
        ServiceBinder.ensureStarted(getApplicationContext());
        if (savedInstanceState == null) {
            // A start signs in again with the stored credentials, for a fresh session.
            new SignInObserver(this).checkAutoSignIn();
        }

        statusText = (TextView) findViewById(R.id.statusText);
        indicatorLayout = (LinearLayout) findViewById(R.id.scrollIndicator);

        // The pager restores its pages from the fragment manager after recreation.
        FragmentManager fragmentManager = getSupportFragmentManager();
        ViewPager pager = (ViewPager) findViewById(R.id.mainPager);
        defaultFragment = (DefaultFragment) fragmentManager.findFragmentByTag(pageTag(pager, 0));
        currentTripFragment = (CurrentTripFragment) fragmentManager.findFragmentByTag(pageTag(pager, 1));
        if (defaultFragment == null) {
            defaultFragment = new DefaultFragment();
        }
        if (currentTripFragment == null) {
            currentTripFragment = new CurrentTripFragment();
        }

        // The page state survives recreation in a retained fragment.
        retainedData = (RetainedDataFragment) fragmentManager.findFragmentByTag("retainedData");
        if (retainedData == null) {
            retainedData = new RetainedDataFragment();
            fragmentManager.beginTransaction().add(retainedData, "retainedData").commitNow();
        } else if (retainedData.getData() != null) {
            defaultFragment.readState(retainedData.getData());
            currentTripFragment.onRestoreState(retainedData.getData());
        }

        List<Fragment> pages = new ArrayList<>();
        pages.add(defaultFragment);
        pages.add(currentTripFragment);
        pager.setAdapter(new TabPagerAdapter(fragmentManager, pages));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndicator(position);
            }
        });
        showIndicator(pager.getCurrentItem());

        handleCommand(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleCommand(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);

        IntentFilter actionFilter = new IntentFilter();
        actionFilter.addAction("com.milerel.logbook.viewAction");
        actionFilter.addCategory("com.milerel.logbook.viewActionCat");
        registerReceiver(viewActionReceiver, actionFilter, "com.milerel.logbook.permission.IPC_BROADCAST", null);

        IntentFilter notificationsFilter = new IntentFilter();
        notificationsFilter.addAction("com.milerel.logbook.notifications");
        notificationsFilter.addCategory("com.milerel.logbook.notificationsCat");
        registerReceiver(notificationsReceiver, notificationsFilter, "com.milerel.logbook.permission.IPC_BROADCAST", null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The "keep lights on" setting keeps the screen on while the meters are shown.
        if (UiSettings.getShowAlerts(getApplicationContext())) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // A slider that was shown has closed by now; the next queued one follows.
        sliderQueue.onDismissed(this);
        invalidateOptionsMenu();
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        unregisterReceiver(viewActionReceiver);
        unregisterReceiver(notificationsReceiver);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Bundle data = new Bundle();
        defaultFragment.writeState(data);
        retainedData.setData(currentTripFragment.copyBundle(data));
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_pages_menu, menu);
        menu.findItem(R.id.action_test).setVisible(AppConfig.isDeveloperBuild());
        boolean recording = false;
        try {
            recording = ServiceBinder.getService().isServiceEnabled();
        } catch (Exception ex) {
            Logger.logWarning("Exception: " + ex.getMessage());
            ServiceBinder.onConnectionLost();
        }
        menu.findItem(R.id.action_recording).setChecked(recording);
        MenuItem notifications = menu.findItem(R.id.action_notifications);
        if (unreadNotifications > 0) {
            notifications.setTitle(getText(R.string.main_menuNotifications) + " (" + unreadNotifications + ")");
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_recording) {
            toggleRecording(item.isChecked());
        } else if (id == R.id.action_profile) {
            open(ProfileActivity.class);
        } else if (id == R.id.action_settings) {
            open(SettingsActivity.class);
        } else if (id == R.id.action_cars) {
            open(CarListActivity.class);
        } else if (id == R.id.action_reader_type) {
            Intent intent = new Intent(getApplicationContext(), ReaderTypeActivity.class);
            intent.putExtra("com.milerel.logbook.carId", getCurrentCarId());
            startActivity(intent);
        } else if (id == R.id.action_trips) {
            open(RecentTripListActivity.class);
        } else if (id == R.id.action_fuellings) {
            open(FuellingsActivity.class);
        } else if (id == R.id.action_trouble_codes) {
            open(TroubleCodesActivity.class);
        } else if (id == R.id.action_create_notification) {
            open(CreateNotificationActivity.class);
        } else if (id == R.id.action_notifications) {
            open(NotificationsListActivity.class);
        } else if (id == R.id.action_about) {
            open(AboutActivity.class);
        } else if (id == R.id.action_test) {
            open(TestActivity.class);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * The split button of the meters page (the only view that routes its clicks here): splits the
     * running trip, or starts one.
     */
    @Override
    public void onClick(View view) {
        try {
            ServiceBinder.getService().toggleEngine();
        } catch (Exception ex) {
            Logger.logWarning("Exception: " + ex.getMessage());
            ServiceBinder.onConnectionLost();
        }
    }

    /**
     * Handles the view actions that the pages leave to the host.
     */
    @Override
    public void onViewAction(int action, int target, int type, int subType, String text1, String text2) {
        switch (action) {
            case 100:
                // 101: the service state changed (sign-in, car flags, recording).
                if (target == 101) {
                    invalidateOptionsMenu();
                }
                break;
            case 200:
                showServiceDialog(target);
                break;
            case 400:
                showStatus(target, type, text1);
                break;
            case 500:
                if (target == 503) {
                    sliderQueue.add(new SliderItem(text1, text2, type, subType));
                    sliderQueue.showNext(this);
                }
                break;
            case 600:
                // The text is a string resource id, or a plain text when the id is 0.
                CharSequence text = target != 0 ? getText(target) : text1;
                if (type != 0) {
                    showColoredSnackbar(findViewById(R.id.rootView), text, ContextCompat.getColor(this, R.color.looper_red));
                } else {
                    showSnackbar(findViewById(R.id.rootView), text);
                }
                break;
            case 800:
                sendBroadcast(new Intent("com.milerel.logbook.closeDialog"));
                break;
        }
    }

    @Override
    public void onNotificationsCount(int count) {
        if (count >= 0 && count != unreadNotifications) {
            unreadNotifications = count;
            invalidateOptionsMenu();
        }
    }

    @Override
    public void onPositiveClick() {
        requestLocationPermissions(LOCATION_PERMISSION_REQUEST);
    }

    @Override
    public void onNegativeClick() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LOCATION_PERMISSION_REQUEST && hasLocationPermission()) {
            try {
                // Drops the permission notification and lets an enabled service start again.
                ServiceBinder.getService().cancelNotification(11);
                if (ServiceBinder.getService().isServiceEnabled()) {
                    ServiceBinder.getService().enableService();
                }
            } catch (Exception ex) {
                Logger.logWarning("Exception: " + ex.getMessage());
                ServiceBinder.onConnectionLost();
            }
        }
    }

    private void handleCommand(Intent intent) {
        if (intent == null || !"com.milerel.logbook.commandId".equals(intent.getAction())) {
            return;
        }
        switch (intent.getIntExtra("com.milerel.logbook.commandId", 0)) {
            case 10:
                showSnackbar(findViewById(R.id.rootView), intent.getCharSequenceExtra("com.milerel.logbook.textId"));
                break;
            case 11:
                askLocationPermission();
                break;
        }
    }

    private void askLocationPermission() {
        if (hasLocationPermission()) {
            onRequestPermissionsResult(LOCATION_PERMISSION_REQUEST, new String[0], new int[] { PackageManager.PERMISSION_GRANTED });
        } else if (shouldShowLocationRationale()) {
            AlertOptionsDialogFragment.newInstance(R.string.main_dialog_title_allow_location_permission,
                    R.string.permission_location_permission_explanation, null, R.string.common_ok, R.string.common_cancel)
                    .show(getSupportFragmentManager(), "locationPermission");
        } else {
            requestLocationPermissions(LOCATION_PERMISSION_REQUEST);
        }
    }

    /**
     * Enables recording, or asks to stop it; ShowDialogActivity confirms the stop to the service.
     */
    private void toggleRecording(boolean recording) {
        if (recording) {
            showDialogActivity(ShowDialogActivity.class, 8);
        } else {
            try {
                ServiceBinder.getService().enableService();
            } catch (Exception ex) {
                Logger.logWarning("Exception: " + ex.getMessage());
                ServiceBinder.onConnectionLost();
            }
            invalidateOptionsMenu();
        }
    }

    private void showServiceDialog(int target) {
        switch (target) {
            case 201:
                showDialogActivity(ShowDialogActivity.class, 5);
                break;
            case 202:
                showDialogActivity(ShowDialogActivity.class, 6);
                break;
            case 203:
                showDialogActivity(ShowDialogActivity.class, 4);
                break;
            case 205:
                showDialogActivity(ShowDialogActivity.class, 9);
                break;
            case 206:
                askLocationPermission();
                break;
            case 207:
                showDialogActivity(ShowProgressDialogActivity.class, 12);
                break;
        }
    }

    private void showStatus(int target, int type, String text) {
        switch (target) {
            case 401:
                statusText.setText(null);
                break;
            case 402:
            case 403:
                statusText.setText(text);
                break;
            case 404:
            case 405:
            case 406:
                statusText.setText(getString(R.string.main_status_progress, type));
                break;
        }
        statusText.setVisibility(statusText.length() > 0 ? View.VISIBLE : View.GONE);
    }

    private void showDialogActivity(Class<?> activity, int commandId) {
        Intent intent = new Intent(getApplicationContext(), activity);
        intent.putExtra("com.milerel.logbook.commandId", commandId);
        startActivity(intent);
    }

    private void open(Class<?> activity) {
        startActivity(new Intent(getApplicationContext(), activity));
    }

    private int getCurrentCarId() {
        int carId = 0;
        try {
            carId = ServiceBinder.getService().getCarId();
        } catch (Exception ex) {
            Logger.logWarning("Exception: " + ex.getMessage());
            ServiceBinder.onConnectionLost();
        }
        return carId;
    }

    private void showIndicator(int page) {
        indicatorLayout.removeAllViews();
        ScrollIndicator.populate(this, indicatorLayout, page, 2);
    }

    private static String pageTag(ViewPager pager, int position) {
        return "android:switcher:" + pager.getId() + ":" + position;
    }
}
