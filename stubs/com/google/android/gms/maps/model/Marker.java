/* Stand-in for Google Maps (needs the Play services app, a host missing here): a marker put on the map. */
package com.google.android.gms.maps.model;

public final class Marker {

    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public float getAlpha() {
        return options.getAlpha();
    }
}
