package com.milerel.logbook.activity.trip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.StringRes;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.milerel.logbook.AppConfig;
import com.milerel.logbook.R;
import com.milerel.logbook.activity.BaseActivity;
import com.milerel.logbook.activity.BaseMeterFragment;
import com.milerel.logbook.activity.controller.ServiceBinder;
import com.milerel.logbook.request.CommandMessage;
import com.milerel.logbook.request.TripBboxRequest;
import com.milerel.logbook.feed.model.DoubleArrayHolder;
import com.milerel.logbook.feed.model.TripSnapshot;
import com.milerel.logbook.service.protocol.PostRequest;
import com.milerel.logbook.service.protocol.ResponseListener;
import com.milerel.logbook.service.trip.RecentTripData;
import com.milerel.logbook.service.xml.XmlBuilder;
import com.milerel.logbook.util.AppUtils;
import com.milerel.logbook.util.Debouncer;
import com.milerel.logbook.util.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/** A fragment containing a map view for a recent trip. */
public class TripMapFragment extends BaseMeterFragment implements OnMapReadyCallback, Debouncer.TimeoutListener,
        Observer {

    /** Argument bundle key for recent trip info. */
    private static final String ARGS_TRIP = "trip_data";

    /**
     * Creates a new instance of the fragment with arguments.
     *
     * @param tripData the trip data to show on the map
     *
     * @return the new fragment instance
     */
    public static TripMapFragment newInstance(RecentTripData tripData) {
        TripMapFragment fragment = new TripMapFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARGS_TRIP, tripData);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_map, container, false);
        // A new map fragment is created with each view and hosted by the child fragment manager,
        // so it follows this fragment's lifecycle.
        mapFragment = SupportMapFragment.newInstance();
        getChildFragmentManager().beginTransaction().
                replace(R.id.mapContainer, mapFragment).commit();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // update trip information and start loading the bounding box
        if (getArguments() != null) {
            // Arguments are reread on every resume. Fragment arguments survive recreation, so the
            // trip is restored after a configuration change.
            trip = getArguments().getParcelable(ARGS_TRIP);
        }
        if (trip == null) {
            onLoadFailed(-3);
        } else if (routeBounds == null && !loading) {
            loadTrip();
        }
    }

    @Override
    public void onDestroy() {
        if (groundOverlay != null) {
            groundOverlay.remove();
            groundOverlay = null;
        }
        if (map != null) {
            map.clear();
            map = null;
        }
        // mapBounds is cleared so a camera listener still attached no longer starts fetches.
        mapBounds = null;
        super.onDestroy();
    }

    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;

        if (this.map == null) {
            return;
        }

        // show no base map until the route is drawn
        this.map.setMapType(GoogleMap.MAP_TYPE_NONE);

        FragmentActivity activity = getActivity();
        if (trip != null && activity != null) {
            // loading is set before the request so onResume and setUserVisibleHint do not start a
            // second one while this one runs.
            loading = true;
            TripBboxRequest bboxRequest = new TripBboxRequest();
            bboxRequest.addObserver(this);
            bboxRequest.requestTripBbox(trip.getName());
            if (activity instanceof RecentTripActivity) {
                // show the loading progress
                ((RecentTripActivity) activity).postProgressVisible(true);
            }
        }
    }

    /**
     * Tries to show the share route dialog.
     *
     * @param autoClose true to take a snapshot when ready
     *
     * @return true if the dialog is shown, the route is still loading or waiting for snapshot
     */
    public boolean requestShow(boolean autoClose) {
        // still loading?
        if (routeBounds == null && !loading) {
            // failed to load route, cannot show
            return false;
        }

        // if no map overlay has been loaded yet, it's useless to attempt to show a dialog
        if (groundOverlay == null) {
            // remember the request until the overlay is set
            pendingShow = autoClose;
            // This also returns true while the bounding box is still loading. pendingShow is
            // consumed when an overlay is set or its load fails. Passing false clears a pending
            // request made earlier with true.
            return true;
        }

        // try to take snapshot for the share dialog
        return takeSnapshot();
    }

    /**
     * Takes a snapshot with the latest map information available.
     *
     * @return true if the snapshot is requested
     */
    private boolean takeSnapshot() {
        // The result arrives later in SnapshotSaver, which reports success or failure to the
        // activity.
        if (map != null) {
            // retrieve a snapshot of the map to show in the dialog
            map.snapshot(new SnapshotSaver());
            return true;
        }
        return false;
    }

    @Override
    public void onTimeout(int id) {
        takeSnapshot();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // reload the map if need be
        if ((routeBounds == null && !loading)
                && (trip != null && trip.getName() != null)) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                loading = true;
                TripBboxRequest bboxRequest = new TripBboxRequest();
                bboxRequest.addObserver(this);
                bboxRequest.requestTripBbox(trip.getName());
            }
        } else if (isVisibleToUser && !routeDrawn && routeBounds != null) {
            // draw the route because it had not been drawn yet
            if (trip != null && !AppUtils.isNullOrEmpty(trip.getName())) {
                drawRoute(trip.getName(), trip.getStartDate(), trip.getEndDate());
                routeDrawn = true;
            }
        }
    }

    /** Starts loading the route bounding box, setting up the map first if needed. */
    private void loadTrip() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Until the map exists, only the map is requested. onMapReady then starts the bounding
            // box request itself, so both paths end in the same request.
            if (!overlayAdded && mapFragment != null && map == null) {
                // try to setup the map fragment again
                mapFragment.getMapAsync(this);
            } else {
                loading = true;
                TripBboxRequest bboxRequest = new TripBboxRequest();
                bboxRequest.addObserver(this);
                bboxRequest.requestTripBbox(trip.getName());
                if (activity instanceof RecentTripActivity) {
                    // show the loading progress
                    ((RecentTripActivity) activity).postProgressVisible(true);
                }
            }
        }
    }

    /** The class used to save the map snapshot for sharing. */
    private class SnapshotSaver implements GoogleMap.SnapshotReadyCallback {
        @Override
        public void onSnapshotReady(Bitmap snapshot) {
            FragmentActivity activity = getActivity();
            // Nothing is written or reported unless the host is RecentTripActivity and a context
            // is available.
            if (activity instanceof RecentTripActivity && getContext() != null) {
                boolean success = false;
                File cacheDir = getContext().getCacheDir();
                if (cacheDir != null) {
                    String basePath = cacheDir.toString();
                    String fileName = basePath + "/TripRouteShare.jpg";
                    File ofile = new File(fileName);
                    if (ofile.exists()) {
                        ofile.delete();
                    }
                    File ofile2 = new File(fileName);
                    try {
                        FileOutputStream fos = new FileOutputStream(ofile2);
                        Bitmap scaled = snapshot;
                        // Snapshots wider than 640 px are scaled to 640 px wide, keeping the
                        // aspect ratio with integer division. For example, 1080 × 1920 becomes 640
                        // × 1137.
                        if (snapshot.getWidth() > 640) {
                            int height = (640 * snapshot.getHeight())
                                    / snapshot.getWidth();
                            scaled = Bitmap.createScaledBitmap(snapshot, 640,
                                    height, true);
                        }
                        scaled.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        fos.flush();
                        fos.close();
                        success = true;
                    } catch (Exception ex) {
                        Logger.logWarning("Exception: " + ex);
                        success = false;
                    }
                }
                // notify the parent activity of the result
                ((RecentTripActivity) activity).onShareResult(success);
            }
        }
    }

    /** The runnable used to draw the route once its bounding box is loaded. */
    private static class ReloadRunnable implements Runnable {
        /** The fragment being modified. */
        private final WeakReference<TripMapFragment> fragmentRef;

        /**
         * Creates a new instance of the runnable.
         *
         * @param fragment the hosting fragment
         */
        ReloadRunnable(TripMapFragment fragment) {
            // The weak reference keeps a posted runnable from holding a destroyed fragment. Once
            // the fragment is collected, run does nothing. The other runnables and listeners here
            // follow the same rule.
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void run() {
            TripMapFragment fragment = fragmentRef.get();
            if (fragment != null) {
                if (fragment.trip != null) {
                    fragment.drawRoute(fragment.trip.getName(), fragment.trip.getStartDate(),
                            fragment.trip.getEndDate());
                    fragment.routeDrawn = true;
                }
            }
        }
    };

    /** Draws the route for the trip identifier. */
    private void drawRoute(String tripId, String startTime, String endTime) {
        // overlayAdded makes setup happen at most once per fragment. A failed attempt leaves it
        // false, so a later call can retry. With neither a map nor a map fragment, addOverlay
        // returns false without a message.
        if (!overlayAdded) {
            if (map == null && mapFragment != null) {
                showMessage(R.string.route_overlayFailed);
                Logger.logWarning("Map was null!");
            } else {
                overlayAdded = addOverlay(tripId, startTime, endTime);
            }
        }
    }

    /**
     * Creates the WMS overlay for the map and adds it
     *
     * @param tripId the trip identifier to show on the map
     * @param startTime the start time for the trip
     * @param endTime the end time for the trip
     * @return boolean true if the overlay was added to the map
     */
    private boolean addOverlay(String tripId, String startTime, String endTime) {
        if (map != null) {
            // This runs before the camera listener is registered because it sets mapBounds. The
            // listener needs mapBounds before it fetches any overlay.
            showRouteMarkers();
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            map.setBuildingsEnabled(false);
            map.getUiSettings().setZoomControlsEnabled(false);
            map.getUiSettings().setMapToolbarEnabled(false);
            map.getUiSettings().setMyLocationButtonEnabled(false);
            map.getUiSettings().setCompassEnabled(false);
            map.setOnCameraIdleListener(new CameraListener(this, tripId, startTime, endTime));
            return true;
        }
        return false;
    }

    /** Centers the map on the route and adds the route start and end markers to the map */
    private void showRouteMarkers() {
        FragmentActivity activity = getActivity();
        if (activity != null && routeBounds != null && mapFragment != null && map != null) {
            // routeBounds must hold at least four values in the order west, east, south, north.
            // Indexes 2 and 0 form the south-west corner and indexes 3 and 1 the north-east
            // corner.
            mapBounds = new LatLngBounds(new LatLng(routeBounds[2], routeBounds[0]),
                    new LatLng(routeBounds[3], routeBounds[1]));
            int width = 0;
            int height = 0;
            if (mapFragment.getView() != null) {
                width = mapFragment.getView().getWidth();
                height = mapFragment.getView().getHeight();
            }
            // Before layout the view size is 0, and the camera is then left where it is.
            if (width > 0 && height > 0) {
                // pad bounds by 10% of our smallest dimension to avoid cropped markers at edges of
                // displayed map
                int padding = (int) (0.1f * Math.min(width, height));
                // For a 1080 × 1600 view the padding is 108 px.
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(mapBounds,
                        width, height, padding));
            }

            // dim the base map with a dark overlay as wide as the earth
            GroundOverlayOptions goo = new GroundOverlayOptions();

            BitmapDescriptor mapImage = BitmapDescriptorFactory.fromResource(R.drawable.mapoverlayblack);

            goo.image(mapImage);
            // 40075000 m is about the earth's equatorial circumference, so the image spans every
            // longitude around the route centre.
            goo.anchor(0.5f,0.5f).position(mapBounds.southwest, 40075000F);
            goo.transparency(0.7f);
            map.addGroundOverlay(goo);

            if (trip != null) {
                // start point
                MarkerOptions startMarkerOptions = new MarkerOptions();
                startMarkerOptions.position(new LatLng(trip.getStartLatitude(), trip.getStartLongitude()));
                startMarkerOptions.draggable(false);
                Bitmap startMarker = BitmapFactory.decodeResource(activity.getResources(),
                        R.drawable.trip_start_marker);
                if (startMarker != null) {
                    startMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(startMarker));
                    startMarkerOptions.alpha(0.85f);
                    map.addMarker(startMarkerOptions);
                }

                // end point
                MarkerOptions endMarkerOptions = new MarkerOptions();
                endMarkerOptions.position(new LatLng(trip.getEndLatitude(), trip.getEndLongitude()));
                endMarkerOptions.draggable(false);
                Bitmap endMarker = BitmapFactory.decodeResource(activity.getResources(),
                        R.drawable.trip_end_marker);
                if (endMarker != null) {
                    endMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(endMarker));
                    endMarkerOptions.alpha(0.85f);
                    map.addMarker(endMarkerOptions);
                }
            }
        }
    }

    /**
     * Converts a latitude and longitude to Mercator projection coordinates using the Spherical
     * Mercator Projection EPSG:3857.
     *
     * @param lat the latitude value in degrees
     * @param lon the longitude value in degrees
     *
     * @return the Mercator coordinates y and x
     */
    private static Pair<Double, Double> toMercator(double lat, double lon) {
        // Callers get null here and then skip the overlay fetch for that camera change.
        if (Math.abs(lon) > 180 || Math.abs(lat) > 90) {
            // not a valid coordinate for mercator degrees
            return null;
        }
        double radiansPerDegree = Math.PI / 180;
        double a = 6378137;
        // Worked numbers with a = 6378137 m: latitude 0 gives y = 0, latitude 45 gives y ≈
        // 5621521, and longitude 180 gives x ≈ 20037508.
        double y = a * Math.log(
                (1 + Math.sin(lat * radiansPerDegree))
                        / (1 - Math.sin(lat * radiansPerDegree))) / 2;
        Double x = lon * radiansPerDegree * a;
        return new Pair<>(y, x);
    }

    /** Displays the error to the screen. */
    private void showMessage(@StringRes int error) {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null) {
            activity.showSnackbarByResId(activity.findViewById(R.id.rootView), error);
        }
    }

    /**
     * Handles the results of the route bounding box request.
     * @param o - Observable object that will notify when a new CommandMessage object
     *          has been created.
     * @param arg - A CommandMessage
     */
    @Override
    public void update(Observable o, Object arg) {
        // Only TripBboxRequest results are handled. Command 1 carries the bounds and command 4 a
        // TripSnapshot with an error code; a null payload is ignored.
        if (!(arg instanceof CommandMessage) || !(o instanceof TripBboxRequest)) {
            Logger.logWarning("Unknown object");
            return;
        }
        CommandMessage cmdMessage = (CommandMessage)arg;
        switch (cmdMessage.getCommand()) {
            case 1: {
                DoubleArrayHolder bounds = (DoubleArrayHolder) cmdMessage.getPayload();
                if (bounds != null) {
                    onRouteLoaded(bounds.getValues());
                }
                break;
            }

            case 4: {
                TripSnapshot snapshot = (TripSnapshot) cmdMessage.getPayload();
                if (snapshot != null) {
                    onLoadFailed(snapshot.getFirst());
                }
                break;
            }

            default: {
                Logger.logWarning("Unknown command");
            } break;
        }
    }

    /** Updates the user interface with route bounding box results. */
    private void onRouteLoaded(double[] bounds) {
        // use the bounding box to center the map view and load an overlay
        FragmentActivity activity = getActivity();
        if (activity instanceof RecentTripActivity) {
            ((RecentTripActivity) activity).postProgressVisible(false);
        }
        // The array is copied so later changes by the sender do not alter the stored bounds.
        routeBounds = (bounds == null)?null:Arrays.copyOf(bounds, bounds.length);
        // Drawing happens only while the fragment is visible. A route that arrives while hidden is
        // drawn later by setUserVisibleHint. The draw is posted with runOnUiThread because map
        // calls must run on the UI thread. When a draw is posted, loading stays true.
        if (getUserVisibleHint() && !routeDrawn) {
            if (routeBounds != null && activity != null) {
                activity.runOnUiThread(new ReloadRunnable(this));
            } else {
                loading = false;
            }
        }
    }

    /** Updates the user interface when load fails. */
    private void onLoadFailed(int a_code) {
        loading = false;
        FragmentActivity activity = getActivity();
        if (activity instanceof RecentTripActivity) {
            ((RecentTripActivity) activity).postProgressVisible(false);
        }
        if (activity != null && !errorShown) {
            // Codes above 500 get the network message. All others, including -3 from onResume when
            // no trip is present, get the generic overlay failure. errorShown limits this to one
            // message per fragment instance.
            if (a_code > 500) {
                activity.runOnUiThread(new MessageRunnable(this,
                        R.string.common_retrieve_fail_check_network));
            } else {
                activity.runOnUiThread(
                        new MessageRunnable(this, R.string.route_overlayFailed));
            }
            errorShown = true;
        }
    }

    /** The observer of camera changes. */
    private static class CameraListener implements GoogleMap.OnCameraIdleListener {
        /** The fragment being modified. */
        private final WeakReference<TripMapFragment> fragmentRef;
        /** The last fetcher instance. */
        private OverlayFetcher fetcher;
        /** The last camera position processed. */
        private CameraPosition lastPosition;
        /** The last camera bounds processed. */
        private LatLngBounds lastBounds;
        /** The trip identifier to capture. */
        private final String tripId;
        /** The start UNIX time of the trip. */
        private final String startTime;
        /** The end UNIX time of the trip. */
        private final String endTime;

        /**
         * Creates a new instance of the listener.
         *
         * @param fragment the hosting fragment
         * @param tripId the trip identifier to capture
         * @param startTime the start UNIX time of the trip
         * @param endTime the end UNIX time of the trip
         */
        CameraListener(TripMapFragment fragment, String tripId, String startTime, String endTime) {
            fragmentRef = new WeakReference<>(fragment);
            this.tripId = tripId;
            this.startTime = startTime;
            this.endTime = endTime;
        }

        @Override
        public void onCameraIdle() {
            TripMapFragment fragment = fragmentRef.get();
            if (fragment != null && fragment.map != null) {
                FragmentActivity activity = fragment.getActivity();
                CameraPosition pos = fragment.map.getCameraPosition();

                // Callbacks with an unchanged camera position are ignored. mapBounds is null until
                // showRouteMarkers runs and again after onDestroy, so no overlay is fetched before
                // the route is set up or after the fragment is destroyed.
                if (activity != null && pos != null && !pos.equals(lastPosition)
                        && fragment.mapBounds != null) {
                    LatLngBounds bounds = fragment.map.getProjection().getVisibleRegion().latLngBounds;

                    // fetch when the zoom changed or the last fetched area does not cover the route
                    if (lastBounds == null || lastPosition == null || pos.zoom != lastPosition.zoom
                            || (pos.zoom == lastPosition.zoom
                            && !boundsEqual(lastBounds, fragment.mapBounds))) {
                        // convert the visible corners; out of range corners give null
                        Pair<Double, Double> nelatlon = toMercator(bounds.northeast.latitude,
                                bounds.northeast.longitude);
                        Pair<Double, Double> swlatlon = toMercator(bounds.southwest.latitude,
                                bounds.southwest.longitude);
                        int width = 0;
                        int height = 0;
                        if (fragment.mapFragment.getView() != null) {
                            width = fragment.mapFragment.getView().getWidth();
                            height = fragment.mapFragment.getView().getHeight();
                        }

                        DisplayMetrics metrics = fragment.getResources().getDisplayMetrics();
                        // Images are requested at the view size divided by density/1.15, with the
                        // divisor never below 1. At density 2.625 the divisor is about 2.28, so a
                        // 1080 px wide view asks for a 473 px image. At density 1.0 the divisor
                        // stays 1.
                        float density = Math.max(1, metrics.density / 1.15F);

                        // if last fetcher is no longer alive and both bounds are in mercator
                        if ((fetcher == null || !fetcher.isAlive())
                                && swlatlon != null && nelatlon != null) {
                            // toMercator returns (y, x), so each pair is passed as second then
                            // first. This gives the x1, y1, x2, y2 order the BBOX expects.
                            fetcher = new OverlayFetcher(fragment, bounds, tripId, startTime,
                                    endTime, (int) (width / density),
                                    (int) (height / density),
                                    swlatlon.second, swlatlon.first,
                                    nelatlon.second, nelatlon.first);
                            // The download thread runs at the lowest priority so it competes less
                            // with the UI thread.
                            fetcher.setPriority(Thread.MIN_PRIORITY);
                            fetcher.start();
                            // Position and bounds are recorded only when a fetch actually starts.
                            // A change seen while a fetcher is still running is therefore not
                            // treated as handled.
                            lastPosition = pos;
                            lastBounds = bounds;
                        } else {
                            // check bounds on next change
                            lastPosition = null;
                            lastBounds = null;
                        }
                    }
                }
            }
        }

        /** Indicates if the first bounds contain both corners of the second bounds. */
        private static boolean boundsEqual(LatLngBounds bounds1, LatLngBounds bounds2) {
            return bounds1 != null && bounds2 != null && bounds1.contains(bounds2.northeast)
                    && bounds1.contains(bounds2.southwest);
        }
    }

    /**
     * Downloads the route overlay image for the visible map area on its own thread,
     * signing in first when the session needs to be refreshed.
     */
    private static class OverlayFetcher extends Thread implements ResponseListener {
        /** The fragment being shown. */
        private final WeakReference<TripMapFragment> fragmentRef;

        /** The URL for an overlay image. */
        private static final String WMS_URL = AppConfig.getMapBaseUrl()
                + "/wtdmap/overlaymaps?LAYERS=wtd_trip&TRANSPARENT=TRUE&FORMAT=png&TRIP_ID=%s"
                + "&BBOX=%f,%f,%f,%f&SERVICE=WMS&VERSION=1.1.1&REQUEST=GetMap&STYLES="
                + "&START_UXTIME=%s&END_UXTIME=%s"
                + "&SRS=EPSG:900913&WIDTH=%d&HEIGHT=%d";

        /** The visible map bounds the overlay covers. */
        private final LatLngBounds bounds;
        /** The trip identifier to capture. */
        private final String tripId;
        /** The start UNIX time of the trip. */
        private final String startTime;
        /** The end UNIX time of the trip. */
        private final String endTime;
        /** The bounding box min/max coordinates. */
        private final double x1, y1, x2, y2;
        /** The width of the image to capture. */
        private final int width;
        /** The height of the image to capture. */
        private final int height;

        /**
         * Creates a new instance of the overlay image fetcher.
         *
         * @param fragment the fragment to interact with
         * @param bounds the raw bounding box to use to load the overlay results
         * @param tripId the trip identifier to capture
         * @param startTime the start UNIX time of the trip
         * @param endTime the end UNIX time of the trip
         * @param width the width of the image to capture
         * @param height the height of the image to capture
         * @param x1 the minimum longitude in mercator EPSG:3857 projection units
         * @param y1 the minimum latitude in mercator EPSG:3857 projection units
         * @param x2 the maximum longitude in mercator EPSG:3857 projection units
         * @param y2 the maximum latitude in mercator EPSG:3857 projection units
         */
        public OverlayFetcher(TripMapFragment fragment, LatLngBounds bounds,
                              String tripId, String startTime, String endTime,
                              int width, int height, double x1, double y1, double x2, double y2) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.bounds = bounds;
            this.tripId = tripId;
            this.startTime = startTime;
            this.endTime = endTime;
            this.width = width;
            this.height = height;
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
        }

        @Override
        public void run() {
            // When the session needs refreshing, the overlay is fetched only after sign-in. onData
            // then continues with deliverOverlay, and onErrors shows the failure and answers any
            // pending share.
            if (ServiceBinder.needsRefresh()) {
                requestSignIn();
            } else {
                deliverOverlay();
            }
        }

        /** Downloads the overlay and applies it on the UI thread. */
        private void deliverOverlay() {
            // When called from run this executes on the fetcher thread and blocks on the download.
            // Results reach the map only through runOnUiThread.
            if (fragmentRef != null) {
                TripMapFragment fragment = fragmentRef.get();
                if (fragment != null) {
                    FragmentActivity activity = fragment.getActivity();
                    boolean isRecent = activity instanceof RecentTripActivity;
                    if (isRecent) {
                        ((RecentTripActivity) activity).postProgressVisible(true);
                    }
                    if (fetchOverlay(fragment.getContext(), tripId, startTime, endTime,
                            width, height, x1, y1, x2, y2)) {
                        if (activity != null) {
                            activity.runOnUiThread(new OverlayLoader(fragment, bounds));
                        }
                    } else {
                        Logger.logWarning("Failed to retrieve new overlay");
                        if (activity != null) {
                            activity.runOnUiThread(
                                    new MessageRunnable(fragment, R.string.route_overlayFailed));
                            if (isRecent && fragment.pendingShow) {
                                // A pending share is answered with failure so the activity is not
                                // left waiting for a result, on the UI thread as it shows a message.
                                fragment.pendingShow = false;
                                activity.runOnUiThread(() -> ((RecentTripActivity) activity).onShareResult(false));
                            }
                        }
                    }

                    // reset loading progress bar for recent trips activity
                    if (isRecent) {
                        ((RecentTripActivity) activity).postProgressVisible(false);
                    }
                }
            }
        }

        /** Signs the user in using saved credentials. */
        private void requestSignIn() {
            String email = "";
            String password = "";
            try {
                // If the service throws here, it is rebound and the sign-in request is still sent.
                ServiceBinder.getService().setSessionCookie("", 0L);
                email = ServiceBinder.getService().getUserName();
                password = ServiceBinder.getService().getPassword();
            } catch (Exception ex) {
                Logger.logWarning("Exception: " + ex.getMessage());
                ServiceBinder.onConnectionLost();
            }
            XmlBuilder data = new XmlBuilder();
            data.appendUser(email, password);
            String url = AppConfig.getApiBaseUrl() + "/users/sign_in";
            PostRequest request = new PostRequest(url, data.toXmlString(), this,
                    ServiceBinder.getInstance());
            request.start();
        }

        /**
         * Downloads the overlay for the route.
         *
         * @param context the context to use to save to file system
         * @param tripId the trip identifier to capture
         * @param startTime the start UNIX time of the trip
         * @param endTime the end UNIX time of the trip
         * @param width the width of the image to capture
         * @param height the height of the image to capture
         * @param x1 the minimum longitude in mercator EPSG:3857 projection units
         * @param y1 the minimum latitude in mercator EPSG:3857 projection units
         * @param x2 the maximum longitude in mercator EPSG:3857 projection units
         * @param y2 the maximum latitude in mercator EPSG:3857 projection units
         *
         * @return true if it was retrieved successfully, and false if not.
         */
        private static boolean fetchOverlay(Context context,
                                            String tripId, String startTime, String endTime,
                                            int width, int height,
                                            double x1, double y1, double x2, double y2) {
            // capture overlay image now for the map view
            if (context == null) {
                return false;
            }

            BufferedInputStream inputStream = null;
            // Locale.US keeps a dot as the decimal separator in the %f values. In a locale that
            // writes decimals with a comma, the BBOX list would gain extra commas and no longer
            // hold four numbers. Each %f prints six decimals, e.g. -8237642.318547.
            String url = String.format(Locale.US, WMS_URL, tripId, x1, y1, x2, y2, startTime,
                    endTime, width, height);
            ConnectivityManager connMgr = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connMgr != null) {
                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected()) {
                    HttpURLConnection connection = null;
                    try {
                        URL baseUrl = new URL(url);
                        // Proxy.NO_PROXY sends the request directly, ignoring any system proxy.
                        connection = (HttpURLConnection) baseUrl.openConnection(Proxy.NO_PROXY);
                        connection.setRequestProperty("Accept-Charset", "UTF-8");
                        String cookie = "";
                        try {
                            cookie = ServiceBinder.getService().getSessionCookie();
                        } catch (Exception ex) {
                            Logger.logWarning("Exception: " + ex.getMessage());
                            ServiceBinder.onConnectionLost();
                        }
                        if (!AppUtils.isNullOrEmpty(cookie)) {
                            connection.setRequestProperty("Cookie", cookie);
                        }
                        connection.setRequestMethod("GET");
                        connection.setUseCaches(false);
                        connection.setDoInput(true);
                        try {
                            // HttpURLConnection throws from getInputStream for HTTP error
                            // statuses. An error response is therefore logged and false returned,
                            // rather than being stored as an image.
                            inputStream = new BufferedInputStream(connection.getInputStream());
                            // OverlayLoader decodes "_route_overlay_cache.img" from the cache
                            // directory, so the file name here and there must stay the same. The
                            // method returns right after writing, and the finally block still
                            // closes the stream and disconnects.
                            AppUtils.writeStreamToFile(context, inputStream, true,
                                    "_route_overlay_cache.img");
                            return true;
                        } catch (Exception ex) {
                            Logger.logWarning("Exception " + ex.getMessage());
                        } finally {
                            if (inputStream != null) {
                                try {
                                    inputStream.close();
                                } catch (IOException ex) {
                                    Logger.logWarning("IOException: " + ex.getMessage());
                                }
                            }
                            connection.disconnect();
                        }
                    } catch (Exception ex) {
                        Logger.logWarning("Exception: " + ex.getMessage());
                        // This disconnects after failures raised once the connection is opened but
                        // before the inner try.
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                }
            }
            return false;
        }

        @Override
        public void onData(InputStream stream) {
            deliverOverlay();
        }

        @Override
        public void onErrors(int a_code, List<String> errors) {
            Logger.logDebug("a_code: " + a_code);
            if (fragmentRef != null) {
                TripMapFragment fragment = fragmentRef.get();
                if (fragment != null) {
                    FragmentActivity activity = fragment.getActivity();
                    if (activity != null) {
                        // show error
                        activity.runOnUiThread(
                                new MessageRunnable(fragment, R.string.route_overlayFailed));
                        if (fragment.pendingShow) {
                            // A pending share is answered with failure so the activity is not left
                            // waiting for a result.
                            fragment.pendingShow = false;
                            ((RecentTripActivity) activity).onShareResult(false);
                        }
                    }
                }
            }
        }

        @Override
        public void onOperation(Operation operation) {
            // not used
        }
    };

    /** The runnable used to load and set the overlay image. */
    private static class OverlayLoader implements Runnable {
        /** The fragment being modified. */
        private final WeakReference<TripMapFragment> fragmentRef;
        /** The route bounds of the image to be loaded. */
        private final LatLngBounds bounds;

        /**
         * Creates a new instance.
         *
         * @param fragment the hosting fragment
         * @param bounds the bounds to load
         */
        OverlayLoader(TripMapFragment fragment, LatLngBounds bounds) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.bounds = bounds;
        }

        @Override
        public void run() {
            TripMapFragment fragment = fragmentRef.get();
            if (fragment != null && fragment.getContext() != null
                    && fragment.map != null && bounds != null) {
                File cacheDir = fragment.getContext().getCacheDir();
                if (!cacheDir.exists()) {
                    return;
                }
                Bitmap bitmap = BitmapFactory.decodeFile(cacheDir.toString()
                        + "/_route_overlay_cache.img");
                if (bitmap != null) {
                    BitmapDescriptor mapImage = BitmapDescriptorFactory.fromBitmap(bitmap);
                    GroundOverlayOptions goo = new GroundOverlayOptions();
                    goo.image(mapImage);
                    // The image is placed over the bounds captured when the fetch started, not the
                    // current camera. This keeps it lined up with the area the server rendered,
                    // even if the user has panned since.
                    goo.positionFromBounds(bounds);
                    // Only one route overlay is kept; the previous one is removed before the new
                    // one is added.
                    if (fragment.groundOverlay != null) {
                        fragment.groundOverlay.remove();
                        fragment.groundOverlay = null;
                    }
                    fragment.groundOverlay = fragment.map.addGroundOverlay(goo);

                    // wait for done setting overlay before showing share dialog
                    if (fragment.pendingShow) {
                        fragment.pendingShow = false;
                        // SHOW_DELAY is 3000 ms, giving the new overlay time to render before
                        // onTimeout takes the snapshot.
                        fragment.delayedTask.schedule(SHOW_DELAY);
                    }
                } else if (fragment.getActivity() != null){
                    fragment.getActivity().runOnUiThread(
                            new MessageRunnable(fragment, R.string.route_overlayFailed));
                    if (fragment.pendingShow) {
                        fragment.pendingShow = false;
                        ((RecentTripActivity) fragment.getActivity()).onShareResult(false);
                    }
                }
                // The cache file is removed whether or not it decoded, so a later load never reads
                // an older image.
                deleteFile(cacheDir.toString() + "/_route_overlay_cache.img");
            }
        }

        /** Deletes the file at the given location. */
        private void deleteFile(String location) {
            File file = new File(location);
            if (file.exists()) {
                file.delete();
            } else {
                Logger.logWarning("Could not delete file: " + location);
            }
        }
    };

    /** The runnable used to show an informative message to the user. */
    private static class MessageRunnable implements Runnable {
        /** The fragment being modified. */
        private final WeakReference<TripMapFragment> fragmentRef;
        /** The message resource identifier to show. */
        private final int messageRes;

        /**
         * Creates a new instance to modify the UI.
         *
         * @param fragment the hosting fragment
         * @param messageRes the message resource id to show
         */
        MessageRunnable(TripMapFragment fragment, @StringRes int messageRes) {
            fragmentRef = new WeakReference<>(fragment);
            this.messageRes = messageRes;
        }

        @Override
        public void run() {
            if (messageRes != -1) {
                if (fragmentRef != null) {
                    TripMapFragment fragment = fragmentRef.get();
                    if (fragment != null) {
                        fragment.showMessage(messageRes);
                    }
                }
            }
        }
    }

    /** The debounce task used to show the share dialog after a short delay. */
    private final Debouncer delayedTask = new Debouncer(this);
    /** The delay used to show the share dialog after the map is updated. */
    private static final int SHOW_DELAY = 3000;
    /** The trip to show on the map. */
    private RecentTripData trip;
    /** The route bounding box as west, east, south and north. */
    private double[] routeBounds;
    /** The route bounding box as map coordinates. */
    private LatLngBounds mapBounds;
    /** The google map fragment. */
    private SupportMapFragment mapFragment;
    /** The google map instance. */
    private GoogleMap map;
    /** The ground overlay to show the route. */
    private GroundOverlay groundOverlay;
    /** True if overlay has been setup. */
    private boolean overlayAdded;
    /** True if route has been drawn. */
    private boolean routeDrawn;
    /** True if currently loading route. */
    private boolean loading;
    /** True if an error has been shown to the user. */
    private boolean errorShown;
    /** True if a share request was made before the map was generated. */
    private boolean pendingShow;
}
