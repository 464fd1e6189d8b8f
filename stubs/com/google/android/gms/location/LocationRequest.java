// Stand-in for the fused location client (see FusedLocationProviderClient).
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_LOW_POWER = 104;

    /**
     * Starts at 0 in this stub, unlike Play services, where a new request defaults to
     * balanced-power-accuracy priority.
     */
    int priority;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }
}
