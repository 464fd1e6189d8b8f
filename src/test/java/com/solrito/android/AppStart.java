package com.solrito.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Toast;

import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start (README): opens it from the launcher and prints what the screen then shows.
 * Not a test: surefire runs it only when named (-Dtest=AppStart).
 */
@RunWith(AppTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Activity activity = Launcher.launch().get();
        System.out.println("Title: " + ((MainActivity) activity).getSupportActionBar().getTitle());
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            System.out.println("Toast: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
        }
        for (Marker marker : MainActivity.googleMap.markers) {
            System.out.println("Marker: " + marker.getTitle() + " (hue " + marker.options.icon.hue + ")");
        }
    }
}
