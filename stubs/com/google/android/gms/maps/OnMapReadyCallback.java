// Stand-in for the Google Maps client API (see GoogleMap): the map's ready callback.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
