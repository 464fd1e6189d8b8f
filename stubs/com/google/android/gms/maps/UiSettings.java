// Stand-in for the Google Maps client API (see GoogleMap).
package com.google.android.gms.maps;

public final class UiSettings {
    public boolean myLocationButtonEnabled;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
