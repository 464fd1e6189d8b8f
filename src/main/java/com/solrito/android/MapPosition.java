/*
 * Carries a map latitude, longitude and zoom across a Parcel. writeToParcel and the private Parcel
 * constructor must keep the same order, double, double, float, and CREATOR rebuilds instances
 * through that constructor.
 */
package com.solrito.android;

import android.os.Parcel;
import android.os.Parcelable;

public class MapPosition implements Parcelable {
    Double latitude, longitude;
    float zoom;

    MapPosition(Double latitude, Double longitude, float zoom) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.zoom = zoom;
    }

    private MapPosition(Parcel in) {
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.zoom = in.readFloat();
    }

    public static final Parcelable.Creator<MapPosition> CREATOR = new Parcelable.Creator<MapPosition>() {
        public MapPosition createFromParcel(Parcel in) {
            return new MapPosition(in);
        }

        public MapPosition[] newArray(int size) {
            return new MapPosition[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Double fields are unboxed here, so both must be non-null when written.
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeFloat(this.zoom);
    }
}
