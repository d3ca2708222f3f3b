/*
 * Stand-in for Google Maps' GoogleMap (the real map needs the Play services app, a host missing
 * here): a map object that keeps what the code puts on it (map type, markers, ground overlays,
 * camera, listeners) and reports camera moves and snapshots on the main thread. It draws no tiles.
 */
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private final Fragment owner;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<GroundOverlay> groundOverlays = new ArrayList<>();
    private int mapType = MAP_TYPE_NORMAL;
    private boolean buildingsEnabled = true;
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0f);
    private LatLngBounds visibleBounds = new LatLngBounds(new LatLng(-85, -180), new LatLng(85, 180));
    private OnCameraIdleListener cameraIdleListener;

    GoogleMap(Fragment owner) {
        this.owner = owner;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    public void setBuildingsEnabled(boolean enabled) {
        buildingsEnabled = enabled;
    }

    public boolean isBuildingsEnabled() {
        return buildingsEnabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    /**
     * Moves the camera so the bounds fill the view less the padding, then reports the camera as
     * idle on the main thread.
     */
    public void moveCamera(CameraUpdate update) {
        LatLngBounds b = update.bounds;
        double fx = update.width > 2 * update.padding
                ? (double) update.width / (update.width - 2 * update.padding) : 1.0;
        double fy = update.height > 2 * update.padding
                ? (double) update.height / (update.height - 2 * update.padding) : 1.0;
        double lonSpan = (b.northeast.longitude - b.southwest.longitude) * fx;
        double latSpan = (b.northeast.latitude - b.southwest.latitude) * fy;
        LatLng centre = b.getCenter();
        visibleBounds = new LatLngBounds(
                new LatLng(centre.latitude - latSpan / 2, centre.longitude - lonSpan / 2),
                new LatLng(centre.latitude + latSpan / 2, centre.longitude + lonSpan / 2));
        float zoom = lonSpan > 0 ? (float) (Math.log(360.0 / lonSpan) / Math.log(2)) : 21f;
        cameraPosition = new CameraPosition(centre, Math.max(0f, Math.min(21f, zoom)));
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraIdleListener != null) {
                    cameraIdleListener.onCameraIdle();
                }
            }
        });
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public Projection getProjection() {
        return new Projection(new VisibleRegion(visibleBounds));
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        GroundOverlay overlay = new GroundOverlay(options, groundOverlays);
        groundOverlays.add(overlay);
        return overlay;
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public List<GroundOverlay> getGroundOverlays() {
        return new ArrayList<>(groundOverlays);
    }

    /** Removes every marker and overlay. */
    public void clear() {
        markers.clear();
        groundOverlays.clear();
    }

    /** Hands a picture of the map view (at least 1 × 1 px) to the callback on the main thread. */
    public void snapshot(final SnapshotReadyCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                View view = owner.getView();
                int w = view == null ? 1 : Math.max(1, view.getWidth());
                int h = view == null ? 1 : Math.max(1, view.getHeight());
                Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                if (view != null) {
                    view.draw(new Canvas(bitmap));
                }
                callback.onSnapshotReady(bitmap);
            }
        });
    }
}
