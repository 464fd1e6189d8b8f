// Stand-in for the Google Maps client API (see GoogleMap): a marker's image, here only its hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    public final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
