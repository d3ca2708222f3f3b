/*
 * Shows a paged list of recent trips in a RecyclerView, loading pages through RecentTripsRequest
 * and receiving the results as an Observer. requestTrips starts a load and records its type in
 * pendingRequestType, which blocks further loads until a runnable posted from update resets it to
 * 0 on the UI thread. Scrolling near the bottom posts LoadMoreRunnable, which asks for the page
 * after the last trip's start date, while swipe-to-refresh and the date picker reload from a given
 * time. The trip list, end flag, last request time and date-filter flag go into the saved state
 * and are reused by onCreate, and selected rows can be sent to a comparison screen.
 */
package com.milerel.logbook.activity.trip;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.milerel.logbook.LooperApplication;
import com.milerel.logbook.R;
import com.milerel.logbook.UiSettings;
import com.milerel.logbook.activity.BaseActivity;
import com.milerel.logbook.activity.controller.ServiceBinder;
import com.milerel.logbook.feed.model.RecentTripList;
import com.milerel.logbook.feed.model.TripSnapshot;
import com.milerel.logbook.request.CommandMessage;
import com.milerel.logbook.request.RecentTripsRequest;
import com.milerel.logbook.service.trip.RecentTripData;
import com.milerel.logbook.util.AppUtils;
import com.milerel.logbook.util.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements AbsListView.OnScrollListener with the same near-end check as the RecyclerView
 * listener set up in onCreate, and Observer so that RecentTripsRequest results arrive through
 * update.
 */
public class RecentTripListActivity extends BaseActivity implements AbsListView.OnScrollListener, Observer
{
    private SwipeRefreshLayout refreshLayout;

    private RecyclerView recyclerView;
    private TextView emptyText;

    private MenuItem datePickerMenuItem;
    private MenuItem graphsMenuItem;

    /**
     * Time in seconds, as text, given to the most recent accepted request. It is static, so every
     * instance of this activity shares it. LoadMoreRunnable compares it with the next start date
     * so that the same page is not asked for twice.
     */
    private static String lastRequestUx = "";
    /**
     * Monitor used only by clearTrips; it is static, so it is shared by all instances.
     */
    private final static Object lock = new Object();
    /**
     * Set when an empty page arrives and cleared when a type 1 page is applied; while it is true,
     * scrolling starts no further loads.
     */
    private boolean endReached;

    /**
     * Backing list handed by reference to TripListAdapter. compareSelected and onActivityResult
     * index into it with adapter positions.
     */
    private final ArrayList<RecentTripData> trips = new ArrayList<>();
    /**
     * Scratch list that compareSelected fills and empties within one call.
     */
    private final List<RecentTripData> selectedTrips = new ArrayList<>();

    private TripListAdapter tripAdapter;
    private LinearLayoutManager layoutManager;

    /**
     * Zero when idle; otherwise it holds the type of the load in flight (1 latest, 2 next page).
     * Each result runnable sets it back to 0.
     */
    private int pendingRequestType = 0;
    /**
     * Page handed from onTripsReceived to the UI-thread runnables. ApplyResultsRunnable empties it
     * after merging.
     */
    private List<RecentTripData> pendingTrips;

    /**
     * True only when onCreate found a non-empty saved trip list. It selects request type 3 and the
     * restored menu state.
     */
    private boolean hasRestoredState;
    /**
     * Set by loadFromDate. The next type 1 request clears the list first and resets this flag, so
     * the latest trips replace the filtered ones.
     */
    private boolean dateFilterActive;

    /**
     *
     *
     * Fragments and Dialogs
     *
     *
     */

    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener
    {

        @SuppressLint("NewApi")
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // REVERT comes from the arguments that showDatePicker sets. Without arguments, the
            // default theme is kept.
            boolean revert = false;

            if(getArguments() != null)
            {
                revert = getArguments().getBoolean("REVERT", false);
            }

            final Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            Context context = getActivity();

            // Wraps the context in the platform Holo dialog theme only when the AppUtils device
            // check passes and REVERT is true.
            if (AppUtils.isSamsungLollipop() && revert)
                context = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Dialog);

            // getActivity() can be null when the fragment is detached; then no dialog is built and
            // null is returned.
            if(context != null)
            {
                DatePickerDialog dialog = new DatePickerDialog(context, this, year, month, day);

                DatePicker datePicker = dialog.getDatePicker();
                // The maximum is now plus 5000 ms, so today stays selectable even though the
                // picker is opened a moment later.
                datePicker.setMaxDate(calendar.getTimeInMillis() + 5000);
                // The same calendar is reused for the fixed earliest date. This must come after
                // setMaxDate has read the current time.
                calendar.set(Calendar.YEAR, 2013);
                calendar.set(Calendar.MONTH, Calendar.JANUARY);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                datePicker.setMinDate(calendar.getTimeInMillis());

                // Below Android N, the calendar view is hidden, leaving only the spinners.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                    datePicker.setCalendarViewShown(false);

                return dialog;
            }

            return null;
        }

        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day)
        {
            final Calendar calendar = Calendar.getInstance();

            // The time of day stays as it was at getInstance(). Dividing by 1000 turns
            // milliseconds into seconds; for example, 90500 ms becomes 90.
            calendar.set(year, month, day);
            final long ux = calendar.getTimeInMillis() / 1000;

            // Casts the host to RecentTripListActivity, so this fragment works only inside that
            // activity.
            if (getActivity() != null)
                ((RecentTripListActivity)getActivity()).loadFromDate(String.valueOf(ux));
        }
    }

    /**
     *
     *
     * UI Lifecycle methods
     *
     *
     */

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState)
    {
        // State counts as restored only when onCreate finds a non-empty saved trip list; the other
        // saved values are read only in that case.
        super.onCreate(savedInstanceState);

        // State counts as restored only if a non-empty trip list was saved. The other saved values
        // are read only in that case.
        if(savedInstanceState != null)
        {
            ArrayList<RecentTripData> array = savedInstanceState.getParcelableArrayList("recent_trip_list_data");

            if(array != null && !array.isEmpty())
            {
                trips.addAll(array);

                lastRequestUx = savedInstanceState.getString("recent_trip_list_last_req_ux");
                endReached = savedInstanceState.getBoolean("recent_trip_list_last_item_received", false);
                dateFilterActive = savedInstanceState.getBoolean("recent_trip_list_specific_requested", false);

                hasRestoredState = true;
            }
        }

        ServiceBinder.ensureStarted(getApplicationContext());

        LooperApplication application = (LooperApplication) getApplication();
        application.getTracker(LooperApplication.TrackerId.APP_TRACKER);

        setContentView(R.layout.activity_trip_selection);

        Toolbar toolbar = findViewById(R.id.actionToolbar);

        if (toolbar != null)
        {
            setSupportActionBar(toolbar);

            progressBar = findViewById(R.id.actionProgress);

            // The progress bar is shown only when no saved trips were restored.
            if (trips.isEmpty())
                setProgressVisible(true);

            androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();

            if (actionBar != null)
            {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(getText(R.string.main_menuTrips));
            }
        }

        refreshLayout = findViewById(R.id.swipeRefreshLayout);

        if (refreshLayout != null)
        {
            refreshLayout.setColorSchemeResources(R.color.looper_swipe_1, R.color.looper_swipe_2, R.color.looper_swipe_3, R.color.looper_swipe_4);
            // Swipe-to-refresh calls refreshTrips, which reloads the latest page only when no
            // other load is pending.
            refreshLayout.setOnRefreshListener(this::refreshTrips);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener(){
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy)
            {
                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                int totalItemCount = layoutManager.getItemCount();
                // This counts the items below the visible window. For example, with 20 items, the
                // first visible at 10 and 7 children, 20 - (10 + 1 + 7) = 2, which is below 3, so
                // the next page is loaded.
                int remaining = (totalItemCount - (firstVisibleItem + 1 + layoutManager.getChildCount()));

                // The load runs only when there is no end flag, the list is non-empty
                // (LoadMoreRunnable reads its last item) and the request slot is free.
                if (remaining < 3 &&
                    firstVisibleItem < totalItemCount &&
                    !endReached &&
                    !trips.isEmpty() &&
                    pendingRequestType == 0)
                {
                    RecentTripListActivity.this.runOnUiThread(new LoadMoreRunnable());
                }
            }
        });

        emptyText = findViewById(R.id.emptyText);
        // A restored list is shown with type 3, without any network call; otherwise the latest
        // page is fetched from the current time.
        requestTrips(hasRestoredState ? 3 : 1, AppUtils.nowSecondsText());
    }

    private void refreshTrips()
    {
        // When a load is already pending, the spinner is stopped at once instead of starting a
        // second request.
        if (pendingRequestType == 0)
        {
            refreshLayout.setRefreshing(true);

            RecentTripListActivity.this
                    .requestTrips(1, AppUtils.nowSecondsText());
        }
        else
        {
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        com.google.android.gms.analytics.GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        com.google.android.gms.analytics.GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    protected void onDestroy()
    {
        // recycleViews from BaseActivity runs on the root view before super.onDestroy.
        recycleViews(findViewById(R.id.rootView));
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read in onCreate.
        outState.putParcelableArrayList("recent_trip_list_data", trips);
        outState.putString("recent_trip_list_last_req_ux", lastRequestUx);
        outState.putBoolean("recent_trip_list_last_item_received", endReached);
        outState.putBoolean("recent_trip_list_specific_requested", dateFilterActive);

        super.onSaveInstanceState(outState);
    }

    /**
     *
     *
     * Menu item handling
     *
     *
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.recent_trips_activity_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The items are cached for updateMenuState, which returns early while they are still null.
        datePickerMenuItem = menu.findItem(R.id.action_launch_date_picker);
        graphsMenuItem = menu.findItem(R.id.action_graphs);

        // After a restore, graphs is disabled and the date picker is left as inflated. Otherwise,
        // both follow updateMenuState(false) while the first load runs.
        if (hasRestoredState)
        {
            if (graphsMenuItem != null)
            {
                graphsMenuItem.setEnabled(false);
                // mutate() keeps the alpha change from affecting other users of the same drawable.
                graphsMenuItem.getIcon().mutate().setAlpha(64);
            }
        }
        else
        {
            updateMenuState(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.action_launch_date_picker:
                showDatePicker();
                break;

            case R.id.action_graphs:
                compareSelected();
                break;
        }

        // Returns true for every item, including unknown ids.
        return true;
    }

    @Override
    public void onBackPressed()
    {
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();

        // With rows selected, Back clears the selection instead of leaving. This happens only when
        // an action bar exists; otherwise, Back does nothing.
        if (tripAdapter != null && tripAdapter.getSelectedCount() > 0)
        {
            if (actionBar != null)
            {
                actionBar.setTitle(getText(R.string.main_menuTrips));

                tripAdapter.reset();
                updateMenuState(true);
            }
        }
        else
        {
            super.onBackPressed();
        }
    }

    /**
     * Public entry that refreshes the menu and the title for a selection count. For example, 3
     * formats common_selected_int with 3, and 0 restores the plain title.
     */
    public void showSelectionCount(int selection)
    {
        updateMenuState(true);
        androidx.appcompat.app.ActionBar bar = getSupportActionBar();

        if (bar != null)
        {
            if (selection > 0)
            {
                bar.setTitle(String.format(getResources().getString(R.string.common_selected_int), selection));
            }
            else
            {
                bar.setTitle(getText(R.string.main_menuTrips));
            }
        }
    }

    private void compareSelected()
    {
        if (tripAdapter != null)
        {
            // Positions past the end of the current list are skipped, so a stale selection only
            // shrinks the result.
            for (int pos : tripAdapter.getSelectedPositions())
            {
                if (trips.size() > pos)
                    selectedTrips.add(trips.get(pos));
            }

            if (!selectedTrips.isEmpty())
            {
                Intent intent = new Intent(getApplicationContext(), TripCompareBarChartListActivity.class);

                // A copy is sent, because selectedTrips is cleared right after this.
                intent.putParcelableArrayListExtra(
                        "com.milerel.logbook.recentTripDataArray", new ArrayList<>(selectedTrips));

                startActivity(intent);
            }
            else
            {
                showSnackbarByResId(findViewById(R.id.rootView), R.string.compare_failed);
            }

            // The selection is cleared and reset whether or not the chart was launched.
            selectedTrips.clear();
            tripAdapter.reset();

            updateMenuState(true);

            androidx.appcompat.app.ActionBar bar = getSupportActionBar();
            if (bar != null)
            {
                bar.setTitle(getText(R.string.main_menuTrips));
            }
        }
    }

    private void showDatePicker()
    {
        DialogFragment newFragment = new DatePickerFragment();

        Bundle args = new Bundle();
        // REVERT is taken from UiSettings.getMigrated and controls the dialog theme in
        // DatePickerFragment.
        args.putBoolean("REVERT", UiSettings.getMigrated(getApplicationContext()));

        newFragment.setArguments(args);

        newFragment.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     *
     *
     * Trips Request Management
     *
     *
     */

    @Override
    public void update(Observable observable, Object data)
    {
        // Only a CommandMessage from a RecentTripsRequest is handled. Command 3 carries a
        // RecentTripList and command 4 a TripSnapshot; anything else is logged.
        if (data instanceof CommandMessage && observable instanceof RecentTripsRequest)
        {
            CommandMessage commandMessage = (CommandMessage) data;

            switch (commandMessage.getCommand())
            {
                case 3:
                    RecentTripList tripList = (RecentTripList)commandMessage.getPayload();

                    if (tripList != null)
                    {
                        onTripsReceived(tripList.getRecentTrips());
                    }
                    break;

                case 4:
                    TripSnapshot snapshot = (TripSnapshot)commandMessage.getPayload();

                    if (snapshot != null)
                        showLoadResult(snapshot.getFirst());
                    break;

                default:
                    Logger.logWarning("Unknown command");
                    break;
            }
        }
        else
        {
            Logger.logWarning("Unknown object");
        }
    }

    private void onTripsReceived(List<RecentTripData> list)
    {
        // The page is stored in a field, because the posted runnables read it later on the UI
        // thread.
        pendingTrips = list;

        // An empty page means there are no more trips, so EndOfListRunnable sets endReached.
        if (list.isEmpty())
        {
            runOnUiThread(new EndOfListRunnable());
        }
        else
        {
            runOnUiThread(new ApplyResultsRunnable(this));
        }
    }

    private void showLoadResult(int total)
    {
        // A first value of 500 or more picks the network-failure message. For example, 503 shows
        // that message, and 0 shows the all-received one.
        if (total >= 500)
        {
            runOnUiThread(new ShowMessageRunnable(R.string.common_retrieve_fail_check_network));
        }
        else
        {
            runOnUiThread(new ShowMessageRunnable(R.string.recent_trips_all_received));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A result for request code 44 replaces the trip at the returned position in place. The
        // position default of -1 and an out-of-range index are both ignored.
        if (requestCode == 44 && resultCode == RESULT_OK)
        {
            if (data != null)
            {
                RecentTripData trip = data.getParcelableExtra("com.milerel.logbook.recentTripData");
                int pos = data.getIntExtra("com.milerel.logbook.recentTripDataPosition", -1);

                if (trip != null && tripAdapter != null && pos != -1)
                {
                    if (trips.size() > pos)
                    {
                        trips.set(pos, trip);
                        tripAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {}

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        // Same near-end formula as the RecyclerView listener, but with the visible count given by
        // AbsListView.
        int remaining = (totalItemCount - (firstVisibleItem + 1 + visibleItemCount));

        if (remaining < 3 &&
            visibleItemCount < totalItemCount &&
            !endReached &&
            !trips.isEmpty() &&
            pendingRequestType == 0)
        {
            runOnUiThread(new LoadMoreRunnable());
        }
    }

    // Request types: 1 loads the latest page, 2 loads the next page, 3 shows the restored list
    private void requestTrips(int type, String ux)
    {
        // Only one request runs at a time: the type is recorded before any branch, so a second
        // call made before a result arrives is only logged.
        if (pendingRequestType == 0)
        {
            pendingRequestType = type;
            // The time is recorded for every accepted type, including type 3, which sends nothing.
            lastRequestUx = ux;

            if (emptyText != null && trips.isEmpty())
            {
                emptyText.setText(R.string.common_fetching_data);
                emptyText.setVisibility(View.VISIBLE);
            }

            RecentTripsRequest request = new RecentTripsRequest();
            request.addObserver(this);

            // Type 1 disables the menu during the load. If a date filter was active, it empties
            // the list first, so the new page is not mixed with filtered rows.
            if (type == 1)
            {
                updateMenuState(false);

                if (dateFilterActive)
                {
                    clearTrips();
                    dateFilterActive = false;
                }

                // Asks for up to 20 trips starting from lastRequestUx.
                request.getLatestTrips(lastRequestUx, 20);
            }
            else if (type == 3)
            {
                // Type 3 makes no call on the request. It binds the adapter to the restored list
                // if needed and frees the request slot at once.
                if (tripAdapter == null)
                {
                    tripAdapter = new TripListAdapter(RecentTripListActivity.this, getApplicationContext(), R.layout.row_trips_list_layout, trips);
                    recyclerView.setAdapter(tripAdapter);
                }

                if (tripAdapter != null)
                    tripAdapter.setFooterVisible(false);

                if (refreshLayout != null)
                    refreshLayout.setRefreshing(false);

                pendingRequestType = 0;

                if (emptyText != null)
                {
                    if (trips.isEmpty())
                    {
                        emptyText.setText(R.string.common_no_results);
                        emptyText.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        emptyText.setVisibility(View.GONE);
                    }
                }
            }
            else if (type == 2 && !trips.isEmpty())
            {
                updateMenuState(false);

                if (tripAdapter != null)
                    tripAdapter.setFooterVisible(true);

                request.getLatestTrips(lastRequestUx, 20);
            }
            else
            {
                Logger.logWarning("Unknown refresh type: " + type + "or no items in list, when there should be some: " + trips.size());
            }
        }
        else
        {
            Logger.logWarning("Refresh called but request already pending");
        }
    }

    private void loadFromDate(String ux)
    {
        // The list is cleared and the progress bar shown before the request, so old rows do not
        // stay visible during the filtered load.
        clearTrips();

        setProgressVisible(true);
        requestTrips(1, ux);

        // The flag is set after requestTrips. If it were set before, the type 1 branch would clear
        // it again at once.
        dateFilterActive = true;
    }

    private void clearTrips()
    {
        synchronized (lock)
        {
            trips.clear();

            if (tripAdapter != null)
                tripAdapter.notifyDataSetChanged();

            if (emptyText != null)
            {
                emptyText.setText(R.string.common_fetching_data);
                emptyText.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updateMenuState(boolean enabled)
    {
        if(datePickerMenuItem != null)
        {
            // The date picker is disabled whenever at least one row is selected; otherwise, it
            // follows enabled.
            if(tripAdapter != null && tripAdapter.getSelectedCount() >= 1)
            {
                datePickerMenuItem.setEnabled(false);
                datePickerMenuItem.getIcon().mutate().setAlpha(64);
            }
            else
            {
                datePickerMenuItem.setEnabled(enabled);
                datePickerMenuItem.getIcon().mutate().setAlpha(enabled ? 255 : 64);
            }
        }

        if(graphsMenuItem != null)
        {
            // Graphs is the reverse: it can be enabled only while a selection exists. For example,
            // a selection with enabled=true gives graphs 255 alpha and date picker 64.
            if(tripAdapter != null && tripAdapter.getSelectedCount() >= 1)
            {
                graphsMenuItem.setEnabled(enabled);
                graphsMenuItem.getIcon().mutate().setAlpha(enabled ? 255 : 64);
            }
            else
            {
                graphsMenuItem.setEnabled(false);
                graphsMenuItem.getIcon().mutate().setAlpha(64);
            }
        }
    }

    /**
     *
     * Inline runnable classes
     *
     */

    private class ApplyResultsRunnable implements Runnable
    {
        /**
         * Held weakly and read only to build the adapter on the first result.
         */
        private final WeakReference<RecentTripListActivity> activityRef;

        ApplyResultsRunnable(RecentTripListActivity activity)
        {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void run()
        {
            setProgressVisible(false);

            if (tripAdapter != null)
                tripAdapter.setFooterVisible(false);

            if (refreshLayout != null)
                refreshLayout.setRefreshing(false);

            updateMenuState(true);

            if (pendingTrips != null)
            {
                // A type 1 result replaces the whole list and clears endReached. Any other type
                // appends, after removing entries already present by equals.
                if (pendingRequestType == 1)
                {
                    trips.clear();
                    trips.addAll(0, pendingTrips);

                    endReached = false;
                }
                else
                {
                    pendingTrips.removeAll(trips);
                    trips.addAll(pendingTrips);
                }

                // This empties the received page list itself, so it is not applied twice.
                pendingTrips.clear();
            }

            pendingRequestType = 0;

            if (emptyText != null)
            {
                if (trips.isEmpty())
                {
                    emptyText.setText(R.string.common_no_results);
                    emptyText.setVisibility(View.VISIBLE);
                }
                else
                {
                    emptyText.setVisibility(View.GONE);
                }
            }

            // The adapter is created on the first non-empty page; after that, only a change
            // notification is needed.
            if (tripAdapter == null)
            {
                tripAdapter = new TripListAdapter(activityRef.get(), getApplicationContext(), R.layout.row_trips_list_layout, trips);
                recyclerView.setAdapter(tripAdapter);
            }
            else
            {
                tripAdapter.notifyDataSetChanged();
            }
        }
    }

    private class EndOfListRunnable implements Runnable
    {
        @Override
        public void run()
        {
            setProgressVisible(false);

            if (tripAdapter != null)
                tripAdapter.setFooterVisible(false);

            if (refreshLayout != null)
                refreshLayout.setRefreshing(false);

            updateMenuState(true);

            showSnackbarByResId(findViewById(R.id.rootView), R.string.recent_trips_all_received);

            // endReached stops scroll loads until a later type 1 result clears it.
            endReached = true;
            pendingRequestType = 0;

            if (emptyText != null)
            {
                if (trips.isEmpty())
                {
                    emptyText.setVisibility(View.VISIBLE);
                    emptyText.setText(R.string.common_no_results);
                }
                else
                {
                    emptyText.setVisibility(View.GONE);
                }
            }
        }
    }

    private class ShowMessageRunnable implements Runnable
    {
        private final int stringResId;

        ShowMessageRunnable(int stringResId) {
            this.stringResId = stringResId;
        }

        @Override
        public void run()
        {
            setProgressVisible(false);

            if (tripAdapter != null)
                tripAdapter.setFooterVisible(false);

            if (refreshLayout != null)
                refreshLayout.setRefreshing(false);

            updateMenuState(true);

            pendingRequestType = 0;
            // A non-positive resource id falls back to the all-received message.
            showSnackbarByResId(findViewById(R.id.rootView), stringResId > 0 ? stringResId : R.string.recent_trips_all_received);

            // Only the text is changed here; the visibility of emptyText is left as it was.
            if (emptyText != null)
                emptyText.setText(R.string.common_no_results);
        }
    }

    private class LoadMoreRunnable implements Runnable
    {
        @Override
        public void run()
        {
            // Continue from the start date of the last loaded trip
            String fetchFrom = trips.get(trips.size() - 1).getStartDate();

            // No request is made when no earlier request time exists or when it equals fetchFrom.
            // This stops the scroll listener from asking again for the page it just loaded.
            if (!AppUtils.isNullOrEmpty(lastRequestUx) && !lastRequestUx.equals(fetchFrom))
                requestTrips(2, fetchFrom);
        }
    }
}
