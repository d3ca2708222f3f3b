/*
 * Shows one recorded trip for viewing and editing, either as two ViewPager pages with tabs (stats
 * at position 0, map at position 1) or as two fragments in fixed containers when the layout has no
 * pager. The trip and its list position arrive as intent extras, and the info and trip-type
 * dialogs change that in-memory copy and enable the Done item. Saving first requests a server id
 * through UpdateTripRequest when the trip has none, then sends a summary; each request reports
 * back through update(), which moves UI work onto the main thread. Sharing renders fragment views
 * into image files, stacks the stats and route images, and passes a FileProvider URI to a chooser.
 */
package com.milerel.logbook.activity.trip;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.material.tabs.TabLayout;
import com.milerel.logbook.AppConfig;
import com.milerel.logbook.LooperApplication;
import com.milerel.logbook.R;
import com.milerel.logbook.activity.BaseActivity;
import com.milerel.logbook.activity.controller.ServiceBinder;
import com.milerel.logbook.activity.dialog.AlertOptionsDialogFragment;
import com.milerel.logbook.activity.dialog.EditDialogFragment;
import com.milerel.logbook.request.CommandMessage;
import com.milerel.logbook.request.UpdateTripRequest;
import com.milerel.logbook.feed.model.ObjectIntPair;
import com.milerel.logbook.feed.model.TripSnapshot;
import com.milerel.logbook.service.car.CarData;
import com.milerel.logbook.service.car.CarSyncManager;
import com.milerel.logbook.service.protocol.ResponseListener;
import com.milerel.logbook.service.trip.RecentTripData;
import com.milerel.logbook.service.trip.TripSummary;
import com.milerel.logbook.util.Logger;
import com.milerel.logbook.util.TimeFormatter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class RecentTripActivity extends BaseActivity
            implements DialogInterface.OnClickListener, EditDialogFragment.EditDialogListener, Observer {

    /**
     * Values for pendingDialogAction. Both option dialogs report through the single onClick(), and
     * this value tells it which dialog the row index belongs to.
     */
    private static final int DIALOG_NONE = 1;
    private static final int DIALOG_TRIP_TYPE = 2;
    private static final int DIALOG_SHARE = 3;

    /**
     * Share types passed to createShareIntent. They are a separate set from the pending-dialog
     * values, so sharing the value 1 with DIALOG_NONE causes no clash.
     */
    private static final int DIALOG_SHARE_ACHIEVEMENT = 1;
    private static final int DIALOG_SHARE_ALL = 2;

    /**
     * Wraps setProgressVisible in a Runnable so it can be posted through runOnUiThread, as
     * postProgressVisible does.
     */
    private class ProgressRunnable implements Runnable {
        private final boolean visible;

        ProgressRunnable(boolean visible) {
            this.visible = visible;
        }

        @Override
        public void run() {
            setProgressVisible(visible);
        }
    }

    /**
     * Runs on the main thread after a failed save. It hides progress and re-enables Done so the
     * user can retry. A resource id of zero or less falls back to the generic save-failed text.
     */
    private class ShowMessageRunnable implements Runnable {
        private final int messageResId;

        public ShowMessageRunnable(int messageResId) {
            this.messageResId = messageResId;
        }

        @Override
        public void run() {
            setProgressVisible(false);
            setDoneEnabled(true);
            showSnackbarByResId(findViewById(R.id.rootView), messageResId > 0 ? messageResId
                    : R.string.common_changes_save_failed);
        }
    }

    private TabLayout tabLayout;
    /**
     * Captured in onPrepareOptionsMenu. It stays null until the menu is prepared, and until then
     * setDoneEnabled does nothing.
     */
    private MenuItem doneMenuItem;
    private ViewPager viewPager;
    /**
     * The working copy that every edit changes in place. If it is null, or tripPosition is -1,
     * after onNewIntent, onCreate finishes the activity.
     */
    private RecentTripData trip;
    private TripPagerAdapter pagerAdapter;
    /**
     * Set just before an options dialog is shown and reset to DIALOG_NONE after every click, so a
     * later click outside a known dialog matches no case.
     */
    private int pendingDialogAction = DIALOG_NONE;
    /**
     * Echoed back unchanged in the success result so the caller can tell which entry was edited.
     */
    private int tripPosition = -1;
    private final TimeFormatter timeFormatter = new TimeFormatter();

    // Overridden methods

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ServiceBinder.ensureStarted(getApplicationContext());
        // Obtain the shared Tracker instance.
        LooperApplication application = (LooperApplication) getApplication();
        application.getTracker(LooperApplication.TrackerId.APP_TRACKER);

        // Set default result
        setResult(Activity.RESULT_CANCELED);
        // Called directly so that trip and tripPosition are read from the launching intent before
        // the check below decides whether anything can be shown.
        onNewIntent(getIntent());
        setContentView(R.layout.activity_recent_trip_pages);
        Toolbar toolbar = (Toolbar) findViewById(R.id.actionToolbar);
        setSupportActionBar(toolbar);
        progressBar = (ProgressBar) findViewById(R.id.actionProgress);
        setProgressVisible(false);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        if (trip != null && tripPosition != -1) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
            // Start times are stored in seconds and the formatter takes milliseconds; the L suffix
            // keeps the product in long arithmetic. For example, 1,500,000,000 s becomes
            // 1,500,000,000,000 ms.
            long startTime = trip.getStartTime() * 1000L;
            if (isTablet()) {
                // Tablets place the date into the menu_trip format string, while phones show the
                // bare date.
                String title = String.format(getText(R.string.menu_trip).toString(), sdf.format(startTime));
                getSupportActionBar().setTitle(title);
            } else {
                getSupportActionBar().setTitle(sdf.format(startTime));
            }

            // Pending transactions are flushed so getFragments() also returns fragments the
            // manager restored from a previous instance.
            getSupportFragmentManager().executePendingTransactions();

            List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
            if (!fragmentList.isEmpty()){
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                for(Fragment eachFragment : fragmentList) {
                    if (eachFragment instanceof TripMapFragment || eachFragment instanceof CurrentTripFragment) {
                        // Clear fragments left over from a previous instance
                        fragmentTransaction.remove(eachFragment);
                    }
                }
                // commitAllowingStateLoss does not throw if the state has already been saved. The
                // second flush makes the removals take effect before new fragments are added,
                // which prevents duplicate stats or map fragments.
                fragmentTransaction.commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
            }

            // Only one layout variant contains the pager. A null result selects the two-container
            // branch below, and pagerAdapter then stays null, which getTripFragment and onDestroy
            // rely on.
            viewPager = (ViewPager) findViewById(R.id.recentViewPager);
            if (viewPager != null) {
                // Keeps one page on each side of the current page alive, so the stats and map
                // pages can both be found by tag while the other one is visible.
                viewPager.setOffscreenPageLimit(1);
                pagerAdapter = new TripPagerAdapter(this, getSupportFragmentManager(), trip);
                viewPager.setAdapter(pagerAdapter);

                tabLayout = (TabLayout)findViewById(R.id.tabs);
                // Set up the tabs after the layout pass
                tabLayout.post(this::setupTabLayout);
            } else {
                // Without a pager, both fragments go into their own containers. The tags given
                // here are not used for lookups, because getTripFragment and getMapFragment find
                // these fragments by container id.
                CurrentTripFragment currentTripFragment = CurrentTripFragment.newInstance();
                TripMapFragment tripMapFragment = TripMapFragment.newInstance(trip);
                FrameLayout tripLayout = (FrameLayout)findViewById(R.id.recentTripFragment);
                FrameLayout mapLayout = (FrameLayout)findViewById(R.id.mapFragmentLayout);
                getSupportFragmentManager().executePendingTransactions();
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.add(tripLayout.getId(), currentTripFragment, "recentFragment");
                fragmentTransaction.add(mapLayout.getId(), tripMapFragment, "mapFragment");
                fragmentTransaction.commit();
            }
        } else {
            // No trip data to show
            finish();
        }
    }

    /**
     * Posted from onCreate, so it runs after the layout pass. If either view is missing, it only
     * logs and the tabs stay unlinked.
     */
    private void setupTabLayout() {
        if (tabLayout == null || viewPager == null) {
            Logger.logWarning("Could not setup TabLayout");
            return;
        }

        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with reportActivityStop in onStop so analytics sees each visible period of this
        // screen.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    protected void onDestroy() {
        // Find proper view and recycle the resources...
        if (pagerAdapter != null) {
            // A non-null pagerAdapter means the pager layout was used, so its views are recycled.
            // Otherwise the root of the two-container layout is recycled.
            recycleViews(findViewById(R.id.recentViewPager));
        } else {
            recycleViews(findViewById(R.id.recentFragments));
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            // These keys must match the ones SaveSuccessRunnable writes back. A missing extra
            // leaves trip null or tripPosition at -1; this method only logs that case, and
            // onCreate finishes the activity.
            trip = intent.getParcelableExtra("com.milerel.logbook.recentTripData");
            tripPosition = intent.getIntExtra("com.milerel.logbook.recentTripDataPosition", -1);
            if(trip == null || tripPosition == -1) {
                if (AppConfig.isCrashReportingEnabled()) {
                    Crashlytics.log("No content in intent");
                }
            }
        } else {
            if (AppConfig.isCrashReportingEnabled()) {
                Crashlytics.log("Null intent");
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.recent_trip_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Done starts disabled every time the menu is prepared, and only an edit in
        // onEditConfirmed or onClick enables it again.
        doneMenuItem = menu.findItem(R.id.action_done);
        setDoneEnabled(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch (id) {
            // Back
            case android.R.id.home:
                // Up behaves like Back, so whatever result was last set (canceled by default, OK
                // after a successful save) goes back to the caller.
                onBackPressed();
                return true;

            // Done
            case R.id.action_done:
                saveTrip();
                return true;
            
            case R.id.action_share:
                showShareChooser();
                return true;

            default:
                break;
        }
        // Returning false leaves unknown items to other handlers.
        return false;
    }

    @Override
    public void onEditConfirmed(String text) {
        CurrentTripFragment currentTripFragment = getTripFragment();
        // Null-aware inequality. A change is detected when the new text is non-null and differs,
        // or the old info is non-null and differs. Two nulls count as unchanged, so Done stays
        // disabled.
        if (currentTripFragment != null && ((text != null && !text.equals(trip.getInfo()))
                    || (trip.getInfo() != null && !trip.getInfo().equals(text)))) {
                currentTripFragment.setAdditionalInfo(text, false);
                trip.setInfo(text);
                // Done is enabled only when the text actually changed. For example, the old info
                // "work" with the new text "work" leaves Done as it was.
                setDoneEnabled(true);
            }
    }

    @Override
    public void onEditCancelled() {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (pendingDialogAction) {
            case DIALOG_TRIP_TYPE:
                CurrentTripFragment currentTripFragment = getTripFragment();
                if (currentTripFragment != null && trip.getPurpose() != which) {
                    currentTripFragment.setTripType(which, false);
                    // which is the row index in trip_type_texts. The stored purpose is the value
                    // at the same index in trip_type_values; for example, row 2 stores
                    // trip_type_values[2].
                    trip.setPurpose(getResources().getIntArray(R.array.trip_type_values)[which]);
                    setDoneEnabled(true);
                }
                break;

            case DIALOG_SHARE:
                Logger.logWarning("ROW =" + which);
                switch (which) {
                    // Score only
                    case 0:
                        shareScoreOnly();
                        pendingDialogAction = DIALOG_NONE;
                        break;
                    case 1:
                        shareWholeTrip();
                        pendingDialogAction = DIALOG_NONE;
                        break;
                    default:
                        pendingDialogAction = DIALOG_NONE;
                        break;
                }

            default:
                break;
        }
        // The reset runs after every click, whichever case handled it.
        pendingDialogAction = DIALOG_NONE;
    }

    @Override
    public void update(Observable o, Object arg) {
        // Receives results from UpdateTripRequest. Command 1 is success with an ObjectIntPair
        // (operation, int). Command 4 is failure with a TripSnapshot whose first value is the HTTP
        // code. Anything that touches views goes through runOnUiThread, so it runs on the main
        // thread whichever thread calls update.
        if (arg instanceof CommandMessage && o instanceof UpdateTripRequest) {
            CommandMessage message = (CommandMessage) arg;
            switch (message.getCommand()) {
                // Request succeeded
                case 1:
                    ObjectIntPair pair = (ObjectIntPair) message.getPayload();
                    if (pair != null) {
                        if (pair.getObject() == ResponseListener.Operation.UPDATE_TRIP) {
                            runOnUiThread(new SaveSuccessRunnable());
                        } else if (pair.getObject() == ResponseListener.Operation.GET_SERVER_ID) {
                            // For a server-id request, the pair's index carries the new id.
                            // onServerIdResult stores it and starts the actual update, which
                            // chains the two requests into one save.
                            onServerIdResult(pair.getObject(), pair.getIndex());

                        } else {
                            Logger.logWarning("Unknown type: " + pair.getObject());
                        }
                    }
                    break;

                // Request failed
                case 4:
                    // Check HTTP code first
                    TripSnapshot snapshot = (TripSnapshot) message.getPayload();
                    if (snapshot != null) {
                        // Without a snapshot there is no HTTP code, so no message is shown.
                        postSaveFailure(snapshot.getFirst());
                    }
                    break;

                default:
                    Logger.logWarning("Unknown command");
                    break;
            }
        } else {
            Logger.logWarning("Unknown object");
        }
    }

    /**
     * Fills the trip fragment with the trip's data.
     */
    public void populateFragment() {
        // Called when the stats fragment is ready, according to the note in getPageFragment, so it
        // may run before the pager lookup can find the fragment; both nulls are skipped. The
        // trip's car is found by id to show its name. If no car matches, engineType stays 0.
        CurrentTripFragment currentTripFragment = getTripFragment();
        if (trip != null && currentTripFragment != null) {
            CarSyncManager carSyncManager = new CarSyncManager();
            List<CarData> carDataList = carSyncManager.getCars();
            int engineType = 0;
            for (CarData eachCar : carDataList) {
                if (eachCar.getId() == trip.getCarId()) {
                    currentTripFragment.setCurrentCar(eachCar.getDisplayName());
                    engineType = eachCar.getEngineType();
                    break;
                }
            }
            carDataList.clear();
            currentTripFragment.setMeterActive(true);
            long startTime = trip.getStartTime() * 1000L;
            long endTime = trip.getEndTime() * 1000L;
            String startDate = timeFormatter.formatDuration(startTime, true, false, false);
            // An end time of 0 means the trip has no end yet, so the placeholder text and a
            // duration of 0 are shown. Otherwise the duration is in milliseconds; for example, a
            // start of 1,000 s and an end of 1,600 s give 600,000 ms.
            String endTimeText = loadString(R.string.current_trip_empty_short_time);
            long duration = 0;
            if (endTime > 0) {
                endTimeText = timeFormatter.formatDuration(endTime, true, false, false);
                duration = endTime - startTime;
            }
            currentTripFragment.setStartEndTime(startDate, endTimeText);
            currentTripFragment.updateDuration(duration, trip.getTripDistance());
            currentTripFragment.updateSpeedAndMeter(trip.getTopSpeed(), trip.getAvgSpeed(),
                    trip.getLooperScore());
            currentTripFragment.updateFuelStats(trip.getFuelConsumption(), trip.getTotalConsumption(), engineType, trip.isEmpty());
            currentTripFragment.updateCounters(trip.getEngineBrakingCount(), trip.getEngineBrakingTime(),
                    trip.getStopsCount(), trip.getIdlingTime(), trip.getHeavyAccelerationCount(), trip.getHeavyBrakingCount(),
                        trip.getAverageRpm());
            currentTripFragment.setAdditionalInfo(trip.getInfo(), false);
            currentTripFragment.setTripType(trip.getPurpose(), false);
        }
    }

    // Button callbacks

    public void editTripTypeClicked(View view) {
        try {
            // Set before show() so onClick reads the row as a trip type. If creating or showing
            // the dialog throws, the value is reset so later clicks are ignored.
            pendingDialogAction = DIALOG_TRIP_TYPE;
            AlertOptionsDialogFragment optionsDialogFragment = AlertOptionsDialogFragment.newInstance(
                    getApplicationContext(),
                    R.string.current_trip_type_query_title,
                    R.array.trip_type_texts);
            optionsDialogFragment.show(getSupportFragmentManager(), "editRecentTripType");
        } catch (Exception e) {
            Logger.logWarning("Exception: " + e.getMessage());
            pendingDialogAction = DIALOG_NONE;
        }
    }

    /**
     * Called with the outcome of the route overlay started by shareWholeTrip. On success, the
     * whole-trip intent combines the stats and route images at this point. On failure, the
     * intermediate images are deleted and a snackbar is shown.
     */
    public void onShareResult(boolean success) {
        setProgressVisible(false);
        if (success) {
            // Call the share intent
            startActivity(Intent.createChooser(createShareIntent(DIALOG_SHARE_ALL),
                    getString(R.string.share_common_chooser)));
        } else {
            deleteTempFiles();
            showSnackbarByResId(findViewById(R.id.rootView), R.string.route_overlayFailed);
        }
    }

    public void editAdditionalInfoClicked(View view) {
        // The dialog is prefilled with the current info. A confirmed edit comes back through
        // onEditConfirmed, and a cancel changes nothing.
        EditDialogFragment additionalInfoDialogFragment = EditDialogFragment.newInstance(
                R.string.current_trip_info_dialog_title,
                R.string.current_trip_info_dialog_hint,
                trip.getInfo(),
                true);
        additionalInfoDialogFragment.show(getSupportFragmentManager(), "editDialog");
    }

    // Private methods

    private void onServerIdResult(ResponseListener.Operation type, int result) {
        // The server id must be stored before sendTripToServer runs, because that method copies it
        // into the summary it sends.
        if (type == ResponseListener.Operation.GET_SERVER_ID) {
            trip.setServerId(result);
            sendTripToServer();
        }
    }

    private void postSaveFailure(int httpCode) {
        // Codes of 500 and above get the network message and all others get the generic message;
        // for example, 503 shows the network text and 404 shows the save-failed text.
        if (httpCode >= 500) {
            runOnUiThread(new ShowMessageRunnable(R.string.common_send_fail_check_network));
        } else {
            runOnUiThread(new ShowMessageRunnable(R.string.common_changes_save_failed));
        }
    }

    /**
     * Returns RESULT_OK with the edited trip and its position under the same keys the caller used.
     * Done is disabled again until the next edit.
     */
    private class SaveSuccessRunnable implements Runnable {
        @Override
        public void run() {
            Intent result = new Intent();
            result.putExtra("com.milerel.logbook.recentTripData", trip);
            result.putExtra("com.milerel.logbook.recentTripDataPosition", tripPosition);
            setResult(Activity.RESULT_OK, result);
            setProgressVisible(false);
            setDoneEnabled(false);
            showSnackbarByResId(findViewById(R.id.rootView), R.string.common_changes_saved_ok);
        }
    }
    
    private Intent createShareIntent(int shareType) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.share_common_subject));
        Uri shareImageFileUri = null;

        // The score-only share captures just the score view. Any other type builds the stacked
        // stats-and-route image.
        if (shareType == DIALOG_SHARE_ACHIEVEMENT) {
            shareImageFileUri = saveScoreImage();
        } else {
            shareImageFileUri = getShareImageUri();
        }

        // An image is shared when a file URI was obtained; otherwise the share falls back to plain
        // text built with the looper score.
        if (shareImageFileUri != null) {
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_TEXT, getText(R.string.share_common_text));
            shareIntent.putExtra(Intent.EXTRA_STREAM, shareImageFileUri);
        } else {
            shareIntent.setType("text/plain");
            if (trip != null) {
                shareIntent.putExtra(Intent.EXTRA_TEXT,
                        String.format(getText(R.string.share_common_text_only).toString(), trip.getLooperScore()));
            }
        }
        return shareIntent;
    }

    /**
     * Returns a URI only when combining succeeded and the output file exists. FileProvider
     * requires a provider with this authority in the manifest, or getUriForFile throws.
     */
    private Uri getShareImageUri() {
        Uri shareFileUri = null;
        if (combineShareImages()) {
            File imageDir = getExternalFilesDir(null);
            if (imageDir != null) { // External storage may be unavailable
                File imageFile = new File(imageDir.toString() + "/DriveLooperTrip.jpg");
                if (imageFile.exists()) {
                    shareFileUri = FileProvider.getUriForFile(getApplicationContext(), "com.milerel.logbook.provider", imageFile);
                }
            }
        }
        return shareFileUri;
    }

    /**
     * Stacks two cache images: the stats image from saveTripStatsImage on top and the route image
     * below. The width is the larger of the two and the height is their sum; for example, 640x900
     * and 600x400 give 640x1300, with the route drawn starting at y = 900.
     */
    private boolean combineShareImages() {
        File targetDir = getExternalFilesDir(null);
        File sourceDir = getCacheDir();
        boolean result = false;
        if (targetDir != null && sourceDir != null) {
            String targetFilePath = targetDir.toString() + "/DriveLooperTrip.jpg";
            // The old output is removed first, so if this combine fails, getShareImageUri finds no
            // file and returns null instead of sharing a stale image.
            deleteTempFile(targetFilePath);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap source1 = BitmapFactory.decodeFile(sourceDir.toString() + "/DriveLooperTripStats.jpg", options);
            Bitmap source2 = BitmapFactory.decodeFile(sourceDir.toString() + "/DriveLooperRoute.jpg", options);
            if (source1 != null && source2 != null) {
                // Stats image on top, route image below
                Bitmap combinedImage = Bitmap.createBitmap(
                                source1.getWidth() > source2.getWidth() ? source1.getWidth() : source2.getWidth(),
                                source1.getHeight() + source2.getHeight(),
                                Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(combinedImage);
                canvas.drawBitmap(source1, 0, 0, null);
                canvas.drawBitmap(source2, 0, source1.getHeight(), null);

                File targetFile = new File(targetFilePath);
                try {
                    OutputStream targetStream = new FileOutputStream(targetFile);
                    combinedImage.compress(Bitmap.CompressFormat.JPEG, 95, targetStream);
                    targetStream.flush();
                    targetStream.close();
                    result = true;
                } catch (Exception e) {
                    Logger.logWarning("Exception: " + e);
                } finally {
                    // The two intermediate images are deleted whether or not writing succeeded, so
                    // a later share cannot reuse them.
                    deleteTempFiles();
                }
            }
        }
        // This also covers the case where either source failed to decode or a directory was
        // unavailable.
        if (!result) {
            deleteTempFiles();
        }
        return result;
    }

    /**
     * Removes only the two intermediate cache images. The combined file and the score image in the
     * external files directory are left in place.
     */
    private void deleteTempFiles() {
        File sourceDir = getCacheDir();
        if (sourceDir != null) {
            String targetFilePath = sourceDir.toString() + "/DriveLooperTripStats.jpg";
            deleteTempFile(targetFilePath);
            targetFilePath = sourceDir.toString() + "/DriveLooperRoute.jpg";
            deleteTempFile(targetFilePath);
        }
    }

    private void deleteTempFile(String filePath) {
        File sourceFile = new File(filePath);
        // A missing file is not an error here; it is only logged.
        if (sourceFile.exists()) {
            sourceFile.delete();
        } else {
            Logger.logWarning("Could not delete file: " + filePath);
        }
    }

    /**
     * Lays out the view at the given size and draws it into a new Bitmap.
     */
    private static Bitmap renderViewToBitmap(View view, int width, int height) {
        // Laying the view out at the given size, rather than its on-screen size, makes content
        // beyond the visible area appear in the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        view.layout(0, 0, width, height);
        view.draw(canvas);

        return bitmap;
    }

    /**
     * Renders the full stats content to a cache file for combineShareImages. It returns false and
     * clears both intermediates if the fragment, its view or the directory is missing, or if
     * writing throws.
     */
    private boolean saveTripStatsImage() {
        boolean result = false;
        CurrentTripFragment currentTripFragment = getTripFragment();
        if (currentTripFragment != null) {
            File targetDir = getCacheDir();
            if (targetDir != null) {
                String filePath = targetDir.toString() + "/DriveLooperTripStats.jpg";
                // A previous stats image is removed so that a failed render cannot leave an old
                // file for combineShareImages to pick up.
                deleteTempFile(filePath);
                View childView = currentTripFragment.getView();

                if (childView != null) {
                    View rootTripView = findViewById(R.id.fragmentRootView);
                    ScrollView scrollView = (ScrollView) childView.findViewById(R.id.fragmentRootView);
                    // The ScrollView's first child has the full content size, not just the visible
                    // viewport, so the whole scrollable page gets rendered.
                    int scrolledWidth = scrollView.getChildAt(0).getWidth();
                    int scrolledHeight = scrollView.getChildAt(0).getHeight();

                    Bitmap bitmap = renderViewToBitmap(rootTripView, scrolledWidth, scrolledHeight);
                    if (bitmap != null) {
                        File targetFile = new File(filePath);
                        try {
                            OutputStream targetStream = new FileOutputStream(targetFile);

                            // Wide images are scaled to 640 px while keeping the aspect ratio,
                            // using integer division: 1080x2400 becomes 640x1422, because
                            // 640*2400/1080 = 1422.2 is truncated. Images 640 px wide or narrower
                            // are written unscaled.
                            int maxWidth = 640;
                            Bitmap targetImage = bitmap.getWidth() > maxWidth ?
                                    Bitmap.createScaledBitmap(bitmap, maxWidth, (maxWidth *  bitmap.getHeight()) / bitmap.getWidth(), true) :
                                    bitmap;
                            targetImage.compress(Bitmap.CompressFormat.PNG, 95, targetStream);
                            targetStream.flush();
                            targetStream.close();
                            result = true;
                        } catch (Exception e) {
                            Logger.logWarning("Exception: " + e);
                        }
                    }
                }
            }
        }
        if (!result) {
            deleteTempFiles();
        }
        return result;
    }

    /**
     * Captures only the score view into the external files directory and returns a FileProvider
     * URI for it, or null when the fragment, its view or the directory is unavailable.
     */
    private Uri saveScoreImage() {
        Uri shareFileUri = null;
        CurrentTripFragment currentTripFragment = getTripFragment();
        if (currentTripFragment != null) {
            File targetDir = getExternalFilesDir(null);
            if (targetDir != null) { // External storage may be unavailable
                String filePath = targetDir.toString() + "/DriveLooper.jpg";
                deleteTempFile(filePath);
                View childView = currentTripFragment.getView();
                if (childView != null) {
                    childView = childView.findViewById(R.id.recentTripScoreOnlyShareView);
                    childView.setDrawingCacheEnabled(true);
                    // The cache bitmap is copied before the drawing cache is disabled, because
                    // disabling the cache releases the bitmap it holds.
                    Bitmap bitmap = Bitmap.createBitmap(childView.getDrawingCache());
                    childView.setDrawingCacheEnabled(false);
                    File targetFile = new File(filePath);
                    try {
                        OutputStream targetStream = new FileOutputStream(targetFile);

                        int maxWidth = 640;
                        Bitmap targetImage = bitmap.getWidth() > maxWidth ?
                                Bitmap.createScaledBitmap(bitmap, maxWidth, (maxWidth *  bitmap.getHeight()) / bitmap.getWidth(), true) :
                                bitmap;
                        targetImage.compress(Bitmap.CompressFormat.JPEG, 95, targetStream);
                        targetStream.flush();
                        targetStream.close();
                    } catch (Exception e) {
                        Logger.logWarning("Exception: " + e);
                    }

                    shareFileUri = FileProvider.getUriForFile(getApplicationContext(), "com.milerel.logbook.provider", targetFile);
                }
            }
        }
        return shareFileUri;
    }

    /**
     * In the pager layout, the stats fragment is page 0 and is found by tag. Otherwise it is found
     * by its container id. Either lookup can return null before the fragments are attached, so
     * every caller checks for null.
     */
    final CurrentTripFragment getTripFragment() {
        return pagerAdapter == null ?
                (CurrentTripFragment) getSupportFragmentManager().findFragmentById(R.id.recentTripFragment) :
                (CurrentTripFragment) getPageFragment(0);
    }

    final TripMapFragment getMapFragment() {
        return pagerAdapter == null ?
                (TripMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapFragmentLayout) :
                (TripMapFragment) getPageFragment(1);
    }

    /**
     * Returns null in the two-container layout, where pagerAdapter and viewPager are both null.
     */
    private Fragment getPageFragment(int position) {
        if (pagerAdapter == null || viewPager == null) {
            return null;
        }
        // The adapter tags each page "android:switcher:<pager id>:<position>". A lookup by tag is
        // also safe while the adapter commits its own transaction, which is when a page's
        // onActivityCreated calls populateFragment.
        return getSupportFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":" + position);
    }

    private void setDoneEnabled(boolean enabled) {
        if (doneMenuItem != null) {
            if (enabled) {
                doneMenuItem.setEnabled(true);
                // mutate() gives this item its own drawable state, so changing the alpha does not
                // dim other users of the same icon. An alpha of 0xFF is fully opaque and 0x40 is
                // about a quarter.
                doneMenuItem.getIcon().mutate().setAlpha(0xFF);
            } else {
                doneMenuItem.setEnabled(false);
                doneMenuItem.getIcon().mutate().setAlpha(0x40);
            }
        }

    }

    private void saveTrip() {
        if(trip != null) {
            setProgressVisible(true);
            setDoneEnabled(false);
            // A server id above 0 means the trip is already known to the server, so the update
            // goes out directly. Otherwise the id is requested first, and the chain continues in
            // update() and onServerIdResult. Progress stays visible and Done stays disabled until
            // update() reports success or failure.
            if(trip.getServerId() > 0) {
                sendTripToServer();
            } else {
                UpdateTripRequest updateTripRequest = new UpdateTripRequest();
                updateTripRequest.addObserver(this);
                updateTripRequest.requestServerId(trip.getName());
            }
        }
    }

    private void showShareChooser() {
        // The order of these entries defines the row indexes that onClick handles for
        // DIALOG_SHARE.
        List<CharSequence> shareList = new ArrayList<>();
        shareList.add(getString(R.string.share_score_only));
        shareList.add(getString(R.string.share_whole_trip));
        try {
            pendingDialogAction = DIALOG_SHARE;
            AlertOptionsDialogFragment optionsDialogFragment = AlertOptionsDialogFragment.newInstance(
                    R.string.share_choose_what_to_share,
                    shareList.toArray(new CharSequence[]{}));
            optionsDialogFragment.show(getSupportFragmentManager(), "shareSelection");
        } catch (Exception e) {
            Logger.logWarning("Exception: " + e.getMessage());
            pendingDialogAction = DIALOG_NONE;
        }
    }

    private void shareScoreOnly() {
        startActivity(Intent.createChooser(createShareIntent(DIALOG_SHARE_ACHIEVEMENT),
                getString(R.string.share_common_chooser)));
    }

    private void shareWholeTrip() {
        // Save stats image
        saveTripStatsImage();

        // Show route overlay as the second tab
        if (viewPager == null) {
            // In the two-container layout, the map is already on screen, so the overlay is
            // requested without switching pages.
            showRouteOverlayFailure();
        } else {
            if (viewPager.getCurrentItem() == 1) {
                // Map page already visible, request the overlay directly
                showRouteOverlayFailure();
            } else {
                TripMapFragment mapFragment = getMapFragment();
                // The pager switches to the map page and shows progress only when the map fragment
                // accepts the request. Progress is hidden again in onShareResult.
                if (mapFragment != null && mapFragment.requestShow(true)) {
                    viewPager.setCurrentItem(1);
                    setProgressVisible(true);
                } else {
                    showSnackbarByResId(findViewById(R.id.rootView), R.string.route_overlayFailed);
                }
            }
        }
    }

    /**
     * Requests the route overlay from the map fragment. The failure snackbar appears only when
     * there is no map fragment or requestShow returns false.
     */
    private void showRouteOverlayFailure() {
        TripMapFragment mapFragment = getMapFragment();
        if (mapFragment == null || !mapFragment.requestShow(true)) {
            // Alert the user
            showSnackbarByResId(findViewById(R.id.rootView), R.string.route_overlayFailed);
        }
    }

    /**
     * Lets code running off the main thread change progress visibility by posting a
     * ProgressRunnable.
     */
    protected void postProgressVisible(boolean visible) {
        runOnUiThread(new ProgressRunnable(visible));
    }

    /**
     * Sends the edited trip data to the server; the result arrives through update().
     */
    private void sendTripToServer() {
        // Only the server id and the two editable fields (info and purpose) are sent. The observer
        // is registered before startUpdate so the result reaches update().
        TripSummary tripSummary = new TripSummary();
        tripSummary.setServerId(trip.getServerId());
        tripSummary.setInfo(trip.getInfo());
        tripSummary.setPurpose(trip.getPurpose());

        UpdateTripRequest updateTripRequest = new UpdateTripRequest();
        updateTripRequest.addObserver(this);
        updateTripRequest.startUpdate(tripSummary);
    }
}
