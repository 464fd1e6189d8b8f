// Stand-in for the Google Maps client API (see GoogleMap).
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    /**
     * The stand-in map draws nothing, so it has no renderer to load.
     */
    public static void initialize(Context context) {
    }
}
