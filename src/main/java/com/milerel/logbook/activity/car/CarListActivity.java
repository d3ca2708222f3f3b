/*
 * Shows the user's cars in a vertical list, with an empty-state label and a progress indicator
 * while a sync runs, and opens an editor for a tapped car or for a new one. The cars list is
 * seeded from carService.getCars(). A full sync starts on first creation, or in onStart when a car
 * has its flag set. The sync listener refills the list and posts a UI refresh. updatingCars drives
 * the progress indicator and is saved across recreation so an interrupted sync is restarted, and
 * adding a car is allowed only when the bound service reports a network connection.
 */
package com.milerel.logbook.activity.car;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.milerel.logbook.LooperApplication;
import com.milerel.logbook.R;
import com.milerel.logbook.activity.BaseActivity;
import com.milerel.logbook.activity.controller.ServiceBinder;
import com.milerel.logbook.service.car.CarData;
import com.milerel.logbook.service.car.CarSyncManager;
import com.milerel.logbook.service.protocol.ResponseListener;
import com.milerel.logbook.util.Logger;

import java.util.ArrayList;

public class CarListActivity extends BaseActivity {

    /**
     * The adapter is built around this same list instance, so it is cleared and refilled in place;
     * swapping in a new list would leave the adapter showing the old one.
     */
    private final ArrayList<CarData> cars = new ArrayList<>();
    private RecyclerView recyclerView;
    private CarListAdapter adapter;
    private CarSyncManager carService;
    /**
     * Set when a full sync starts and cleared in reloadCars once the listener reports success or
     * failure; saved under "cars_updating".
     */
    private boolean updatingCars;
    private AppCompatTextView emptyTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LooperApplication application = (LooperApplication) getApplication();
        application.getTracker(LooperApplication.TrackerId.APP_TRACKER);

        setContentView(R.layout.activity_car_select);

        setSupportActionBar((Toolbar) findViewById(R.id.actionToolbar));
        progressBar = findViewById(R.id.actionProgress);
        // Stays hidden until UpdateUiRunnable applies updatingCars.
        setProgressVisible(false);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getText(R.string.car_select_car));
        }

        LinearLayoutManager lm = new LinearLayoutManager(this);
        lm.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView = findViewById(R.id.recyclerCars);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(lm);

        emptyTextView = findViewById(R.id.emptyText);

        FloatingActionButton addButton = findViewById(R.id.fabAddCar);
        if (addButton != null) {
            addButton.setOnClickListener(new AddCarClickListener());
        }

        // The listener is attached here, before any startFullSync call, so sync results reach
        // reloadCars.
        carService = new CarSyncManager(new CarLoadCallback(), ServiceBinder.getInstance());
        cars.addAll(carService.getCars());
        // Only on first creation; after recreation onRestoreInstanceState decides between
        // resyncing and just redrawing.
        if (savedInstanceState == null) {
            updatingCars = true;
            carService.startFullSync(false);
            // Draws what getCars returned right away, with progress shown because updatingCars is
            // already true.
            runOnUiThread(new UpdateUiRunnable());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        if (hasUnsyncedCar()) {
            updatingCars = true;
            carService.startFullSync(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Read back in onRestoreInstanceState to restart a sync that was still running.
        outState.putBoolean("cars_updating", updatingCars);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            updatingCars = savedInstanceState.getBoolean("cars_updating");

            // A restarted sync refreshes the UI through the listener; otherwise the list loaded in
            // onCreate is drawn directly.
            if (updatingCars) {
                carService.startFullSync(false);
            } else {
                runOnUiThread(new UpdateUiRunnable());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
        }

        // Returns true for every item, so all menu selections count as handled, not only home.
        return true;
    }

    /**
     * Stops at the first car whose isFlag() is true; an empty list gives false. It queries a new
     * CarSyncManager made with no arguments, not carService.
     */
    private boolean hasUnsyncedCar() {
        for (CarData car : new CarSyncManager().getCars()) {
            if (car.isFlag()) {
                return true;
            }
        }
        return false;
    }

    private class CarSelectHandler implements CarListAdapter.CarSelectListener {

        @Override
        public void onCarSelected(CarData car) {
            Intent i = new Intent(getApplicationContext(), CarEditActivity.class);
            // Real car ids open the editor for that car, unlike the 0 used when adding.
            i.putExtra("com.milerel.logbook.carId", car.getId());
            startActivity(i);
        }
    }

    private class CarLoadCallback implements CarSyncManager.CarSyncListener {

        @Override
        public void onSuccess(ResponseListener.Operation operation, int carId) {
            reloadCars();
        }

        @Override
        public void onFailure(ResponseListener.Operation operation, int carId, String reason) {
            // On failure the list is still reloaded so the progress indicator stops and whatever
            // getCars returns is shown.
            runOnUiThread(new ShowMessageRunnable(R.string.common_retrieve_fail_check_network));
            reloadCars();
        }

        @Override
        public void onError(int carId, String reason) {

        }

        @Override
        public void onSessionExpired() {

        }

        private void reloadCars() {
            updatingCars = false;
            // Views are touched only inside the posted UpdateUiRunnable.
            cars.clear();
            cars.addAll(carService.getCars());
            runOnUiThread(new UpdateUiRunnable());
        }
    }

    private class AddCarClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            boolean serviceAvailable = false;
            // Any exception, including a missing service, leaves serviceAvailable false and
            // reports the lost connection, so the add screen is not opened.
            try {
                serviceAvailable = ServiceBinder.getService().isNetworkConnected();
            } catch (Exception ex) {
                Logger.logWarning("Exception: " + ex.getMessage());
                ServiceBinder.onConnectionLost();
            }

            if (serviceAvailable) {
                Intent i = new Intent(getApplicationContext(), CarEditActivity.class);
                // id 0 opens the editor for a new car
                i.putExtra("com.milerel.logbook.carId", 0);
                startActivity(i);
            } else {
                showToast(getText(R.string.main_dialog_title_car_not_created).toString() +
                        ". " + getText(R.string.common_check_network).toString());
            }
        }
    }

    private class UpdateUiRunnable implements Runnable {

        @Override
        public void run() {
            // The empty label shows only when the list has zero cars.
            emptyTextView.setVisibility(cars.size() > 0 ? View.GONE : View.VISIBLE);
            setProgressVisible(updatingCars);
            updateAdapter();
        }
    }

    private class ShowMessageRunnable implements Runnable {

        private final int messageRes;

        ShowMessageRunnable(int messageRes) {
            this.messageRes = messageRes;
        }

        @Override
        public void run() {
            showSnackbarByResId(findViewById(R.id.rootView), messageRes);
        }
    }

    private void updateAdapter() {
        // The adapter is created on the first refresh and attached only if the RecyclerView was
        // found; later refreshes redraw the whole list.
        if (adapter == null) {
            adapter = new CarListAdapter(cars, new CarSelectHandler());
            if (recyclerView != null) {
                recyclerView.setAdapter(adapter);
            }
        } else {
            adapter.notifyDataSetChanged();
        }
    }

}
