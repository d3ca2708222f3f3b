/*
 * Shows the user's fuelling entries as a paged list. Pages are fetched through
 * RecentFuellingRequest and arrive in the Observer callback update, which hands them to Runnables
 * posted with runOnUiThread. The int requestState gates all fetching: requestFuellings starts only
 * when it is 0, and the result tasks (ShowResultsTask, AllReceivedTask, ShowFetchErrorTask) set it
 * back to 0 and refresh the menu and FAB. Scrolling near the end appends pages until an empty page
 * sets lastItemReceived. The graphs menu item chains load-more requests until every page is in,
 * then lets the user pick a car and opens a chart of that car's entries; the list and the
 * last-item flag survive recreation through the saved instance state.
 */
package com.milerel.logbook.activity.car;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.milerel.logbook.LooperApplication;
import com.milerel.logbook.R;
import com.milerel.logbook.activity.BaseActivity;
import com.milerel.logbook.activity.controller.ServiceBinder;
import com.milerel.logbook.activity.dialog.AlertOptionsDialogFragment;
import com.milerel.logbook.activity.dialog.ProgressDialogFragment;
import com.milerel.logbook.feed.model.FuellingDataList;
import com.milerel.logbook.feed.model.TripSnapshot;
import com.milerel.logbook.request.CommandMessage;
import com.milerel.logbook.request.RecentFuellingRequest;
import com.milerel.logbook.service.car.CarData;
import com.milerel.logbook.service.car.CarSyncManager;
import com.milerel.logbook.service.data.FuellingData;
import com.milerel.logbook.service.protocol.ResponseListener;
import com.milerel.logbook.util.AppUtils;
import com.milerel.logbook.util.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * DialogInterface.OnClickListener handles the car picker dialog, View.OnClickListener the add
 * button, and Observer the request results; the AbsListView scroll callbacks repeat the
 * RecyclerView listener's load-more test.
 */
public class FuellingsActivity extends BaseActivity implements DialogInterface.OnClickListener,
		View.OnClickListener, AbsListView.OnScrollListener, Observer {


	private FloatingActionButton fab;

	private RecyclerView recyclerView;
	private FuellingAdapter adapter;
	private LinearLayoutManager layoutManager;

	/**
	 * Order must match the picker dialog items, because onClick(DialogInterface, int) indexes this
	 * list by the chosen position; showCarPicker refills it right before building the dialog.
	 */
	private List<CarData> cars;
	/**
	 * Latest page from update, held until ShowResultsTask merges it into fuellings and clears it.
	 */
	private List<FuellingData> pendingFuellings;
	private CarSyncManager carService;
	private SwipeRefreshLayout swipeRefreshLayout;
	private TextView emptyTextView;

	private ProgressDialogFragment progressDialog;
	/**
	 * Set by the graphs menu item. While true, every non-empty page triggers another load-more,
	 * and the first empty page (or an already complete list) opens the car picker and clears the
	 * flag.
	 */
	private boolean carPickerPending;
	/**
	 * Kept from onPrepareOptionsMenu so updateMenuState can toggle it; null until the menu has
	 * been prepared.
	 */
	private MenuItem graphsMenuItem;

	/**
	 * Backing list handed to the adapter and changed in place, so the adapter sees every change;
	 * it is also what gets saved and what the chart filters by car.
	 */
	private final ArrayList<FuellingData> fuellings = new ArrayList<>();
	/**
	 * True once an empty page arrives; it stops scroll-triggered and load-more requests until a
	 * first or full refresh clears it again.
	 */
	private boolean lastItemReceived;
	/**
	 * True only when onCreate restored a non-empty list.
	 */
	private boolean hasSavedData;
	private int requestState = 0; // 0 -> None, 1 -> First refresh, 2 -> Full refresh, 3 -> Load more, 4 -> Restored list


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A saved non-empty list is reused instead of fetched. lastItemReceived is restored only
		// together with the list.
		if (savedInstanceState != null) {
			ArrayList<FuellingData> data = savedInstanceState.getParcelableArrayList("fuellings_list_data");
			if (data != null && !data.isEmpty()) {
				fuellings.addAll(data);
				lastItemReceived = savedInstanceState.getBoolean("fuellings_list_last_item_received", false);
				hasSavedData = true;
			}
		}

		ServiceBinder.ensureStarted(getApplicationContext());

		LooperApplication app = (LooperApplication) getApplication();
		app.getTracker(LooperApplication.TrackerId.APP_TRACKER);
		setContentView(R.layout.activity_fuellings);

		Toolbar actionToolbar = findViewById(R.id.actionToolbar);
		if (actionToolbar != null) {
			setSupportActionBar(actionToolbar);

			this.progressBar = (ProgressBar) findViewById(R.id.actionProgress);
			setProgressVisible(false);

			ActionBar ab = getSupportActionBar();
			if (ab != null) {
				ab.setDisplayHomeAsUpEnabled(true);
				ab.setTitle(getText(R.string.main_menuFuellings));
			}
		}

		this.swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
		if (this.swipeRefreshLayout != null) {

			this.swipeRefreshLayout.setColorSchemeResources(R.color.looper_swipe_1, R.color.looper_swipe_2,
					R.color.looper_swipe_3, R.color.looper_swipe_4);
			// Pull-to-refresh starts a full refresh only when idle; otherwise the spinner is
			// switched off at once, since requestFuellings would refuse a second request.
			this.swipeRefreshLayout.setOnRefreshListener(
					new SwipeRefreshLayout.OnRefreshListener() {
						@Override
						public void onRefresh() {
							if (FuellingsActivity.this.requestState == 0) {
								FuellingsActivity.this.swipeRefreshLayout.setRefreshing(true);
								requestFuellings(2); // Full refresh
							} else {
								FuellingsActivity.this.swipeRefreshLayout.setRefreshing(false);
							}
						}
					}
			);
		}

		this.recyclerView = findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);

		this.layoutManager = new LinearLayoutManager(this);
		this.layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		this.recyclerView.setLayoutManager(this.layoutManager);

		this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				int firstVisible = FuellingsActivity.this.layoutManager.findFirstVisibleItemPosition();
				int visibleCount = FuellingsActivity.this.layoutManager.getChildCount() + 1;

				int totalItemCount = FuellingsActivity.this.layoutManager.getItemCount();

				// Loads the next page when fewer than 3 items remain below the visible window. For
				// example, 20 items, first visible 12 and 5 children give visibleCount 6, and 20 -
				// 18 = 2 < 3, so a LoadMoreTask runs; the requestState check keeps it to one
				// request at a time.
				if (totalItemCount - (firstVisible + visibleCount) < 3
						&& firstVisible < totalItemCount
						&& !lastItemReceived
						&& !fuellings.isEmpty()
						&& requestState == 0) {

					runOnUiThread(new LoadMoreTask());
				}
			}
		});


		this.fab = (FloatingActionButton) findViewById(R.id.fab);
		if (this.fab != null) {
			this.fab.setOnClickListener(this);
		}

		this.emptyTextView = findViewById(R.id.emptyText);

		// Must exist before requestFuellings, which reads the cars from it.
		this.carService = new CarSyncManager();
		//No saved data -> request first refresh, else show the restored list
		requestFuellings(!hasSavedData ? 1 : 4);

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
	protected void onDestroy() {

		recycleViews(findViewById(R.id.rootView));

		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The list and the flag are restored together in onCreate; an empty list is saved too but
		// ignored on restore.
		outState.putParcelableArrayList("fuellings_list_data", fuellings);
		outState.putBoolean("fuellings_list_last_item_received", lastItemReceived);

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// Code 42 is the add screen started by the FAB. After a save, a first refresh (type 1)
			// replaces the list from the start, unless another request is still pending, in which
			// case requestFuellings only logs.
			if (requestCode == 42) {
				showSnackbarByResId(findViewById(R.id.rootView), R.string.fuelling_save_ok);
				requestFuellings(1);
			} else if (requestCode == 43 && data != null) {
				FuellingData fuellingData = data.getParcelableExtra("com.milerel.logbook.fuellingData");
				ResponseListener.Operation action = (ResponseListener.Operation) data.getSerializableExtra("com.milerel.logbook.fuellingDataAction");
				int position = data.getIntExtra("com.milerel.logbook.fuellingDataPosition", -1);

				// A code 43 result carries the changed entry, the operation and its list position;
				// the bounds check drops results whose position is missing (-1) or beyond the
				// current list.
				if (fuellingData != null && this.adapter != null && position != -1 && this.fuellings.size() > position) {
					if (action == ResponseListener.Operation.DELETE_FUELLING) {
						showSnackbarByResId(findViewById(R.id.rootView), R.string.common_changes_saved_ok);
						this.fuellings.remove(position);
						this.adapter.notifyItemRemoved(position);
					} else if (action == ResponseListener.Operation.UPDATE_FUELLING) {
						this.fuellings.set(position, fuellingData);
						this.adapter.notifyItemChanged(position);
					} else if (action == ResponseListener.Operation.CREATE_FUELLING) {
						// A created entry is inserted at the returned position.
						this.fuellings.add(position, fuellingData);
						this.adapter.notifyItemInserted(position);
					} else {
						Logger.logWarning("Incorrect action type");
					}
				}

			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.fuelling_activity_menu, menu);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		this.graphsMenuItem = menu.findItem(R.id.action_graphs);
		// During an initial or full fetch of a list that was not restored, the graphs item starts
		// disabled; updateMenuState re-enables it when the result arrives.
		if (this.graphsMenuItem != null && this.requestState != 0 && !hasSavedData) {
			this.graphsMenuItem.setEnabled(false);
			this.graphsMenuItem.getIcon().mutate().setAlpha(64);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_graphs:
				// Flags the picker as pending and shows a progress dialog, then asks for the next
				// page. LoadMoreTask opens the picker straight away when everything is already
				// loaded, and showCarPicker dismisses the dialog.
				this.carPickerPending = true;
				progressDialog = ProgressDialogFragment.newInstance(R.string.progress_refresh_fuelling_title,
						getString(R.string.progress_refresh_please_wait_text));
				progressDialog.show(getSupportFragmentManager(), "progress");

				runOnUiThread(new LoadMoreTask());

				return true;
			case android.R.id.home:
				onBackPressed();
				return true;
		}
		// Other items are also reported as handled, without any action.
		return true;
	}

	@Override
	public void update(Observable observable, Object data) {
		// Only CommandMessages from RecentFuellingRequest are handled: command 1 carries a page of
		// entries, and command 4 a TripSnapshot whose first value is used as an error code. With a
		// null payload no task runs, so requestState stays non-zero.
		if (!(data instanceof CommandMessage) || !(observable instanceof RecentFuellingRequest)) {
			Logger.logWarning("Unknown object");
			return;
		}

		CommandMessage result = (CommandMessage) data;
		switch (result.getCommand()) {
			case 1:
				FuellingDataList dataList = (FuellingDataList) result.getPayload();

				if (dataList != null) {
					showFuellings(dataList.getFuellingData());
				}

				break;
			case 4:
				TripSnapshot snapshot = (TripSnapshot) result.getPayload();

				if (snapshot != null) {
					showFetchError(snapshot.getFirst());
				}
				break;
			default:
				Logger.logWarning("Unknown command");
				break;
		}
	}

	@Override
	public void onClick(View v) {
		//add new fuelling
		Intent i = new Intent(getApplicationContext(), AddFuellingActivity.class);
		startActivityForResult(i, 42);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which is the position in the dialog items, and showCarPicker built them from this.cars
		// in the same order.
		showFuellingChart(this.cars.get(which).getId(), this.cars.get(which).getEngineType());
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		//Ignore this
	}

	private void showFuellings(List<FuellingData> d) {

		// d must not be null, since isEmpty is called on it.
		this.pendingFuellings = d;

		// An empty page while the picker is pending means all entries are in, so the picker opens.
		// Any empty page also goes to AllReceivedTask to mark the list complete; a non-empty page
		// is merged by ShowResultsTask, and with the picker pending another page is requested
		// after it.
		if (d.isEmpty() && carPickerPending) {
			runOnUiThread(new ShowCarPickerTask());
			this.carPickerPending = false;
		}

		if (d.isEmpty()) {
			runOnUiThread(new AllReceivedTask());
		} else {
			runOnUiThread(new ShowResultsTask(this));

			if (this.carPickerPending) { //Request more to view all
				runOnUiThread(new LoadMoreTask());
			}
		}
	}

	private void showFetchError(int errorCode) {
		// Codes of 500 and above get the network message (e.g. 503); anything lower (e.g. 404)
		// gets the none-received message.
		if (errorCode >= 500) {
			runOnUiThread(new ShowFetchErrorTask(R.string.common_retrieve_fail_check_network));
		} else {
			runOnUiThread(new ShowFetchErrorTask(R.string.fuellings_none_received));
		}


	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		// Same near-end test as the RecyclerView listener, with the +1 inside the bracket: 20
		// items, first 12 and 5 visible give 20 - 18 = 2 < 3. It also needs more items than are
		// visible.
		if (totalItemCount - (firstVisibleItem + 1 + visibleItemCount) < 3
				&& visibleItemCount < totalItemCount
				&& !lastItemReceived
				&& !fuellings.isEmpty()
				&& requestState == 0) {

			runOnUiThread(new LoadMoreTask());
		}
	}

	private void showFuellingChart(int carId, int engineType) {
		List<FuellingData> list = new ArrayList<>();

		// Entries store the car id as a string, parsed with AppUtils.parseInt for the comparison.
		// Only loaded entries count, so the graphs flow loads every page first.
		for (FuellingData fuellingData : this.fuellings) {
			if (AppUtils.parseInt(fuellingData.getCarId()) == carId) {
				list.add(fuellingData);
			}
		}

		if (!list.isEmpty()) {
			Intent i = new Intent(getApplicationContext(), FuellingsBarChartListActivity.class);
			i.putExtra("com.milerel.logbook.carId", carId);
			i.putExtra("com.milerel.logbook.engineType", engineType);
			i.putParcelableArrayListExtra("com.milerel.logbook.fuellingDataArray", new ArrayList<>(list));
			startActivity(i);
		} else {
			// No loaded entry for this car: its display name is looked up in a fresh car list for
			// the message. The last matching car wins, and an empty name falls back to the generic
			// message.
			List<CarData> carList = (new CarSyncManager()).getCars();
			String title = "";

			for (CarData car : carList) {
				if (car.getId() == carId) {
					title = car.getDisplayName();
				}
			}
			showSnackbar(findViewById(R.id.rootView), AppUtils.isNullOrEmpty(title) ? getText(R.string.fuellings_none_received)
					: String.format(getString(R.string.fuellings_none_received_string), title));
		}
	}


	private void requestFuellings(int refreshType) {

		// One request at a time: a non-zero requestState means a result is still pending, and the
		// call only logs.
		if (this.requestState == 0) {
			this.requestState = refreshType;

			this.cars = this.carService.getCars();

			// The fetching text shows only while nothing is listed, so a load-more keeps the
			// current list visible.
			if (this.emptyTextView != null && this.fuellings.isEmpty()) {
				this.emptyTextView.setText(R.string.common_fetching_data);
				this.emptyTextView.setVisibility(View.VISIBLE);
			}

			RecentFuellingRequest request = new RecentFuellingRequest();
			// Registered before the request is sent, so the result reaches update.
			request.addObserver(this);


			// The switch dispatches by value, so state 4 reaches its own case even though default
			// is written before it; state 3 (load more) falls to default.
			switch (this.requestState) {
				case 1: //First refresh
					updateMenuState();
					setProgressVisible(true);
					// Types 1 and 2 send the same argument. Only type 1 shows the progress bar,
					// while type 2 relies on the swipe spinner.
					request.requestRecentFuellings("99999999");
					break;
				case 2: //Latest data

					updateMenuState();
					request.requestRecentFuellings("99999999");
					break;
				default: //Been asked to load more
					if (!this.fuellings.isEmpty()) {
						updateMenuState();
						if (this.adapter != null) {
							this.adapter.setFooterVisible(true);
						}

						// Load more passes the last listed entry's date, parsed to int and back to
						// a string, and shows the adapter footer while the page is fetched.
						request.requestRecentFuellings(String.valueOf(AppUtils.parseInt(this.fuellings.get(this.fuellings.size() - 1).getDate())));
					} else {
						Logger.logWarning("Unknown refresh type: " + requestState + "or no items in list, when there should be some: " + this.fuellings.size());
					}
					break;
				case 4: //Show the list restored from the saved state

					// Restored list: nothing is sent. The adapter is attached to the restored
					// entries, and requestState returns to 0 within this call.
					if (this.adapter == null) {
						this.adapter = new FuellingAdapter(this, R.layout.row_fuellings_list_layout,
								this.fuellings);
						this.recyclerView.setAdapter(adapter);
					}

					if (this.adapter != null) {
						this.adapter.setFooterVisible(false);
					}

					if (this.swipeRefreshLayout != null) {
						this.swipeRefreshLayout.setRefreshing(false);
					}

					this.requestState = 0;

					if (this.emptyTextView != null) {
						if (this.fuellings.isEmpty()) {
							this.emptyTextView.setText(R.string.common_no_results);
							this.emptyTextView.setVisibility(View.VISIBLE);
						} else {
							this.emptyTextView.setVisibility(View.GONE);
						}
					}

					break;

			}
		} else {
			Logger.logWarning("Refresh called but request already pending");
		}


	}

	/**
	 * Nothing changes while fab is null, the graphs item included. While a request runs, the
	 * graphs item and the FAB are disabled. When idle, the FAB is enabled, and the graphs item
	 * only when the list has entries; its icon alpha is 64 when disabled and 255 when enabled.
	 */
	private void updateMenuState() {
		if (this.fab != null) {
			if (this.requestState != 0) {
				if (this.graphsMenuItem != null) {
					this.graphsMenuItem.setEnabled(false);
					this.graphsMenuItem.getIcon().setAlpha(64);
				}

				this.setFabEnabled(this.fab, false);
			} else {
				if (this.graphsMenuItem != null) {
					if (this.fuellings.isEmpty()) {
						this.graphsMenuItem.setEnabled(false);
						this.graphsMenuItem.getIcon().mutate().setAlpha(64);
					} else {
						this.graphsMenuItem.setEnabled(true);
						this.graphsMenuItem.getIcon().mutate().setAlpha(255);
					}
				}

				this.setFabEnabled(this.fab, true);
			}
		}
	}

	private void showCarPicker() {
		// The progress dialog from the graphs menu item is closed once the picker is reached.
		if (this.progressDialog != null) this.progressDialog.dismiss();

		//Fetch cars
		this.cars = (new CarSyncManager()).getCars();
		List<CharSequence> itemList = new ArrayList<>();

		for (CarData car : this.cars) {
			itemList.add(car.getDisplayName());
		}


		// A single car skips the dialog. With no cars, the dialog is shown with an empty list.
		if (itemList.size() == 1) { //Only one car, show chart and return
			showFuellingChart(this.cars.get(0).getId(), this.cars.get(0).getEngineType());
		} else {
			AlertOptionsDialogFragment newFragment = AlertOptionsDialogFragment.newInstance(
					R.string.car_select_car, itemList.toArray(new CharSequence[itemList.size()]));
			// A failure to show the dialog is logged, not rethrown.
			try {
				newFragment.show(getSupportFragmentManager(), "carList");
			} catch (Exception e) {
				Logger.logWarning("Exception: " + e.getMessage());
			}
		}

	}

	private class LoadMoreTask implements Runnable {
		@Override
		public void run() {
			// Requests another page while more remain; once all are in, it opens the picker if the
			// graphs flow is waiting.
			if (!lastItemReceived && !fuellings.isEmpty()) {
				requestFuellings(3);
			} else if (carPickerPending) { //Everything loaded -> show pick car dialog
				runOnUiThread(new ShowCarPickerTask());
				carPickerPending = false;
			}
		}
	}

	private class ShowCarPickerTask implements Runnable {
		@Override
		public void run() {
			showCarPicker();
		}
	}

	private class ShowResultsTask implements Runnable {
		private final WeakReference<FuellingsActivity> activityRef;

		/**
		 * The adapter is later built with the activity taken from this reference.
		 */
		ShowResultsTask(FuellingsActivity activity) {
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		public void run() {
			setProgressVisible(false);

			if (adapter != null) {
				adapter.setFooterVisible(false);
			}

			if (swipeRefreshLayout != null) {
				swipeRefreshLayout.setRefreshing(false);
			}

			// Types 1 and 2 replace the whole list and clear lastItemReceived. A load-more page
			// first drops entries equal to ones already held and appends the rest. The page is
			// cleared after merging.
			if (pendingFuellings != null) {
				if (requestState == 1 || requestState == 2) {
					fuellings.clear();
					fuellings.addAll(0, pendingFuellings);
					lastItemReceived = false;
				} else {
					pendingFuellings.removeAll(fuellings);
					fuellings.addAll(pendingFuellings);
				}

				pendingFuellings.clear();
			}


			// Reset before updateMenuState and before any LoadMoreTask queued by showFuellings, so
			// both see the idle state.
			requestState = 0;

			if (emptyTextView != null) {
				if (fuellings.isEmpty()) {
					emptyTextView.setText(R.string.common_no_results);
					emptyTextView.setVisibility(View.VISIBLE);
				} else {
					emptyTextView.setVisibility(View.GONE);
				}
			}

			// The first result creates the adapter on the shared list; later results only notify
			// it.
			if (adapter == null) {
				adapter = new FuellingAdapter(activityRef.get(), R.layout.row_fuellings_list_layout,
						fuellings);
				recyclerView.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}

			updateMenuState();
		}
	}

	private class AllReceivedTask implements Runnable {
		@Override
		public void run() {
			setProgressVisible(false);

			if (adapter != null) {
				adapter.setFooterVisible(false);
			}

			if (swipeRefreshLayout != null) {
				swipeRefreshLayout.setRefreshing(false);
			}

			showSnackbarByResId(findViewById(R.id.rootView), R.string.fuellings_all_received);
			// Checked by both scroll listeners and LoadMoreTask; a first or full refresh clears it
			// again.
			lastItemReceived = true; //Stop loading more

			requestState = 0;
			if (emptyTextView != null) {
				if (fuellings.isEmpty()) {
					emptyTextView.setVisibility(View.VISIBLE);
					emptyTextView.setText(R.string.common_no_results);
				} else {
					emptyTextView.setVisibility(View.GONE);
				}
			}

			updateMenuState();
		}
	}

	private class ShowFetchErrorTask implements Runnable {
		private final int messageRes;

		public ShowFetchErrorTask(int messageRes) {
			this.messageRes = messageRes;
		}

		@Override
		public void run() {
			setProgressVisible(false);

			if (adapter != null) {
				adapter.setFooterVisible(false);
			}

			if (swipeRefreshLayout != null) {
				swipeRefreshLayout.setRefreshing(false);
			}


			requestState = 0;
			// A resource id of zero or below falls back to the none-received message. The list is
			// kept as it is, and the empty text changes only its wording, not its visibility.
			showSnackbarByResId(findViewById(R.id.rootView), messageRes > 0 ? messageRes : R.string.fuellings_none_received);
			if (emptyTextView != null) {
				emptyTextView.setText(R.string.common_no_results);
			}

			updateMenuState();
		}
	}

}
