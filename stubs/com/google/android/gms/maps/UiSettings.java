/* Stand-in for Google Maps (needs the Play services app, a host missing here): the map's control switches. */
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean zoomControls = true;
    private boolean compass = true;
    private boolean mapToolbar = true;
    private boolean myLocationButton = true;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbar = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControls;
    }

    public boolean isCompassEnabled() {
        return compass;
    }

    public boolean isMapToolbarEnabled() {
        return mapToolbar;
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButton;
    }
}
