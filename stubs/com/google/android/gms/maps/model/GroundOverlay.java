/* Stand-in for Google Maps (needs the Play services app, a host missing here): an image laid on the map. */
package com.google.android.gms.maps.model;

import java.util.List;

public final class GroundOverlay {

    private final GroundOverlayOptions options;
    private final List<GroundOverlay> owner;

    public GroundOverlay(GroundOverlayOptions options, List<GroundOverlay> owner) {
        this.options = options;
        this.owner = owner;
    }

    public LatLngBounds getBounds() {
        return options.getBounds();
    }

    public float getTransparency() {
        return options.getTransparency();
    }

    public BitmapDescriptor getImage() {
        return options.getImage();
    }

    /** Takes the overlay off the map. */
    public void remove() {
        owner.remove(this);
    }
}
