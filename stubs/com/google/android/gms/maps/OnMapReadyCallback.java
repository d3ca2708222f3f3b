/* Stand-in for Google Maps (needs the Play services app, a host missing here): receives the map. */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap map);
}
