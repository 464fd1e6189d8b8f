/*
 * Robolectric tests of the main map screen. Every test launches through Launcher, which clears
 * MainActivity's static fields so state from one test doesn't reach the next. The helpers reach
 * the map through the static googleMap field. Tests read its markers and camera position and call
 * its listener fields directly to act as map events. After a camera move or a posted action they
 * idle the main looper so the screen's handlers have run. Screen state lives in the MainActivity
 * preferences file, favourites in sobaPrefFav and the list version in sobaPrefSystem.
 */
package com.solrito.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(AppTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static MainActivity launch() throws Exception {
        return (MainActivity) Launcher.launch().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static GoogleMap map() {
        return MainActivity.googleMap;
    }

    /**
     * If two markers share a title, the later one's hue overwrites the earlier.
     */
    private static Map<String, Float> hues() {
        Map<String, Float> hues = new HashMap<>();
        for (Marker marker : map().markers) {
            hues.put(marker.getTitle(), marker.options.icon.hue);
        }
        return hues;
    }

    /**
     * Returns the first marker with the title, or null when none is drawn.
     */
    private static Marker marker(String title) {
        for (Marker marker : map().markers) {
            if (marker.getTitle().equals(title)) {
                return marker;
            }
        }
        return null;
    }

    /**
     * Idling after the move lets whatever it posted to the main looper, such as the camera-idle
     * handling, run before the test checks the map.
     */
    private static void moveCamera(double latitude, double longitude, float zoom) {
        map().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom));
        idle();
    }

    private SharedPreferences screenPrefs() {
        return context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    @Test
    public void startShowsTitleToggleMapAndSpinnerAndReadsFilters() throws Exception {
        // Launcher resets filterFlags[3] to false, so it can only be true here because cfg3 was
        // read from preferences at start.
        screenPrefs().edit().putBoolean("cfg3", true).apply();
        MainActivity activity = launch();

        assertEquals("店舗マップ", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        assertNotNull(((Toolbar) activity.findViewById(R.id.toolbar)).getNavigationIcon());
        assertNotNull(map().onCameraIdleListener);
        assertTrue(MainActivity.filterFlags[3]);
        // The loading dialog must have been shown at some point and be closed by the time the
        // update has finished.
        ShadowProgressDialog spinner = shadowOf(MainActivity.loadingDialog);
        assertEquals("処理中", spinner.getMessage());
        assertTrue(ShadowDialog.getShownDialogs().contains(MainActivity.loadingDialog));
        assertFalse(MainActivity.loadingDialog.isShowing());
    }

    @Test
    public void firstStartLoadsBundledListAndDrawsShopsInView() throws Exception {
        // s005, marked as a favourite before launch, must come back as the repository's first
        // favourite.
        context.getSharedPreferences("sobaPrefFav", Context.MODE_PRIVATE).edit().putBoolean("s005", true).apply();
        launch();

        assertTrue(ShadowToast.showedToast("初期データを使います"));
        assertEquals("2020-04-01 00:00:00", context.getSharedPreferences("sobaPrefSystem", Context.MODE_PRIVATE)
                .getString("dbVersion", null));
        assertEquals("s005", MainActivity.shopRepository.getFavorites().get(0).stationId);
        // Every colour but the closed one (left out by the filter) and no shop out of view.
        Map<String, Float> expected = new HashMap<>();
        expected.put("そば処 丸の内", 180F);
        expected.put("立ち食いそば 八重洲", 240F);
        expected.put("駅そば 東京駅ホーム", 30F);
        expected.put("そば茶屋 大手町", 120F);
        assertEquals(expected, hues());
    }

    @Test
    public void markersBelowZoom12AreTheShopsNearTheCentre() throws Exception {
        launch();
        // After the move to zoom 11 centred at 35.70, 139.78, zoomLevel must follow the camera.
        // The markers must include both named shops.
        moveCamera(35.70, 139.78, 11);

        assertEquals(11F, MainActivity.zoomLevel, 0);
        assertNotNull(marker("そば 向島"));
        assertNotNull(marker("そば処 丸の内"));
    }

    @Test
    public void cameraIdleRedrawsOnlyAfterARealMoveOrAForcedOne() throws Exception {
        launch();
        List<Marker> drawn = map().markers;
        Marker first = drawn.get(0);

        // This small move must not redraw: the first marker is still the very same object.
        moveCamera(35.6813, 139.7667, 14);
        assertSame(first, map().markers.get(0));

        // With the flag set, the same small move does redraw, and the flag is back to false
        // afterwards.
        MainActivity.ignoreNextCameraIdle = true;
        moveCamera(35.6813, 139.7667, 14);
        assertFalse(MainActivity.ignoreNextCameraIdle);
        assertTrue(first != map().markers.get(0));

        // The move to 35.72, 139.80 leaves exactly one shop drawn.
        moveCamera(35.7200, 139.8000, 14);
        assertEquals(1, map().markers.size());
        assertEquals("そば 向島", map().markers.get(0).getTitle());
    }

    @Test
    public void tapsHoldThePointLongPressZoomsAndMyLocationReleases() throws Exception {
        MainActivity activity = launch();
        LatLng tapped = new LatLng(35.6830, 139.7655);

        // A map tap centres the camera on the tapped LatLng object itself and sets
        // lastLocationFixed. The location test later shows that this stops fixes from moving the
        // camera.
        map().onMapClickListener.onMapClick(tapped);
        assertSame(tapped, map().getCameraPosition().target);
        assertTrue(activity.lastLocationFixed);

        map().onMapLongClickListener.onMapLongClick(tapped);
        assertEquals(17F, map().getCameraPosition().zoom, 0);

        // The my-location button clears lastLocationFixed, and so does the gpsCenter menu item
        // further down.
        map().onMyLocationButtonClickListener.onMyLocationButtonClick();
        assertFalse(activity.lastLocationFixed);

        MainActivity.filterFlags[5] = true;
        Marker shop = marker("そば処 丸の内");
        // Returning false leaves the map's default marker handling in place. The click stores the
        // marker's own position as lastSelectedPoint and sets lastLocationFixed again.
        assertFalse(map().onMarkerClickListener.onMarkerClick(shop));
        assertSame(shop.getPosition(), MainActivity.lastSelectedPoint);
        assertTrue(activity.lastLocationFixed);

        shadowOf(activity).clickMenuItem(R.id.gpsCenter);
        assertFalse(activity.lastLocationFixed);
    }

    @Test
    public void infoWindowOpensTheShopAndItsResultRedraws() throws Exception {
        MainActivity activity = launch();
        map().onInfoWindowClickListener.onInfoWindowClick(marker("駅そば 東京駅ホーム"));

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Shops open the detail screen for a result with request code 99, type 1 and the shop's
        // id.
        assertEquals(99, started.requestCode);
        assertEquals("com.solrito.android.DetailActivity", started.intent.getComponent().getClassName());
        assertEquals(1, started.intent.getIntExtra("typeOfWeb", 0));
        assertEquals("jr003", started.intent.getStringExtra("ID"));

        Marker before = map().markers.get(0);
        // Handing back RESULT_OK makes the screen redraw, which shows up as a new first marker
        // object.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, started.intent);
        assertTrue(before != map().markers.get(0));
    }

    @Test
    public void drawerListsFavouritesThenNearbyAndMovesToAPick() throws Exception {
        // With s002 as a favourite, the drawer holds a favourites header, that shop, a nearby
        // header and three nearby shops: 1 + 1 + 1 + 3 = 6 rows.
        context.getSharedPreferences("sobaPrefFav", Context.MODE_PRIVATE).edit().putBoolean("s002", true).apply();
        MainActivity activity = launch();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        idle();

        ListView list = activity.findViewById(R.id.listview);
        assertEquals("お気に入り (1 件)", ((LocationItem) list.getItemAtPosition(0)).getTitle());
        assertEquals("立ち食いそば 八重洲", ((LocationItem) list.getItemAtPosition(1)).getTitle());
        assertEquals("近隣エリア (3 件)", ((LocationItem) list.getItemAtPosition(2)).getTitle());
        assertEquals(6, list.getCount());
        // Header rows are hidden items, so ShopListAdapter reports them as disabled.
        assertFalse(list.getAdapter().isEnabled(0));

        LatLng camera = map().getCameraPosition().target;
        // Clicking the nearby header at row 2 must not move the camera; the target stays the same
        // object.
        list.performItemClick(null, 2, 2);
        assertSame(camera, map().getCameraPosition().target);

        LocationItem pick = (LocationItem) list.getItemAtPosition(3);
        // Row 3 is the first nearby shop. Picking it centres the camera on that item's own LatLng
        // and opens its marker's info window.
        list.performItemClick(null, 3, 3);
        idle();
        assertSame(pick.getLatLng(), map().getCameraPosition().target);
        assertTrue(marker(pick.getTitle()).isInfoWindowShown());
    }

    @Test
    public void searchListsMatchesHidesWhenEmptyToastsNoMatchAndMovesToAPick() throws Exception {
        MainActivity activity = launch();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        ListView results = activity.findViewById(R.id.listview_inner);

        // A partial name shows the inner result list with one match (visibility 0 is VISIBLE). An
        // empty query hides the list again.
        search.setQuery("そば 向", false);
        assertEquals(0, results.getVisibility());
        assertEquals(1, results.getCount());
        search.setQuery("", false);
        assertEquals(ListView.GONE, results.getVisibility());
        // Submitting a word that matches no shop ends in a toast.
        search.setQuery("うどん", true);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("みつかりませんでした"));

        // Picking the single result moves the camera to that shop at latitude 35.72 and shows its
        // info window.
        search.setQuery("向島", false);
        results.performItemClick(null, 0, 0);
        idle();
        assertEquals(35.72, map().getCameraPosition().target.latitude, 0);
        assertTrue(marker("そば 向島").isInfoWindowShown());
    }

    @Test
    public void textSearchDialogSearchesTheTypedWord() throws Exception {
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.textSearch);
        // The dialog's custom frame holds the text field as its first child. A name that no shop
        // has must come back in the toast after confirming.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0)).setText("存在しない店");
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(ShadowToast.getTextOfLatestToast().contains("存在しない店"));
    }

    @Test
    public void settingsChangeFiltersSaveAndRedraw() throws Exception {
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.config);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button's label must read exactly as given, bracketed suffix included.
        assertEquals("OK  [040100]", dialog.getButton(Dialog.BUTTON_POSITIVE).getText().toString());

        // Row 3 toggles the flag stored as cfg3, which Launcher leaves off. Confirming saves it,
        // and the redraw adds a shop drawn with hue 270.
        dialog.getListView().performItemClick(null, 3, 3);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(screenPrefs().getBoolean("cfg3", false));
        assertEquals(270F, hues().get("手打ちそば 日本橋"), 0);
    }

    @Test
    public void menuPagesOpenTheDetailScreen() throws Exception {
        MainActivity activity = launch();
        // Each page item must start the detail screen with its own typeOfWeb, matched by index.
        int[] items = {R.id.info, R.id.twitter, R.id.facebookPage};
        int[] types = {2, 3, 5};
        for (int i = 0; i < items.length; i++) {
            shadowOf(activity).clickMenuItem(items[i]);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(types[i], started.getIntExtra("typeOfWeb", 0));
        }
    }

    @Test
    public void currentLocationCentresTheMapAndUpdatesFollowUntilATap() throws Exception {
        // Granting the permission and setting a recent network fix before launch makes the first
        // fix centre the map at 35.69.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(35.6900, 139.7000));
        ActivityController<? extends Activity> controller = Launcher.launch();
        assertEquals(35.69, map().getCameraPosition().target.latitude, 0);

        // While no tap has fixed the location, each new fix moves the camera.
        shadowOf(locationManager).simulateLocation(fix(35.6850, 139.7700));
        idle();
        assertEquals(35.685, map().getCameraPosition().target.latitude, 0);

        // After a map tap the camera stays at the tapped 35.683 and ignores the fix at 35.60.
        map().onMapClickListener.onMapClick(new LatLng(35.6830, 139.7655));
        shadowOf(locationManager).simulateLocation(fix(35.6000, 139.7000));
        idle();
        assertEquals(35.683, map().getCameraPosition().target.latitude, 0);

        // Exactly one location listener is registered while the screen lives, and destroying the
        // screen removes it.
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners().size());
        controller.destroy();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void locationPermissionIsAskedAndAGrantStartsTheRequest() throws Exception {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Without the permission granted, launching asks for fine location.
        MainActivity activity = launch();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);

        // Moving away first shows that the grant itself recentres the camera on defaultLatLng,
        // before later fixes take over.
        moveCamera(35.7000, 139.7800, 14);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals(MainActivity.defaultLatLng.latitude, map().getCameraPosition().target.latitude, 0);
        shadowOf(locationManager).simulateLocation(fix(35.6850, 139.7700));
        idle();
        assertEquals(35.685, map().getCameraPosition().target.latitude, 0);
    }

    /**
     * Stamped with the current time, since a new Location's time is otherwise 0.
     */
    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void positionIsKeptAcrossPauseAndInstanceState() throws Exception {
        ActivityController<? extends Activity> controller = Launcher.launch();
        moveCamera(35.7000, 139.7800, 15);
        // Pausing saves the camera as strings in the screen preferences, here a latitude of 35.7
        // and a zoom of 15.0.
        controller.pause();
        assertEquals("35.7", screenPrefs().getString("lastPointBeforeDestroyLatitude", null));
        assertEquals("15.0", screenPrefs().getString("lastZoomLevelBeforeDestroy", null));

        map().moveCamera(CameraUpdateFactory.newLatLngZoom(MainActivity.defaultLatLng, 14));
        // Resuming moves the camera back to the saved 35.70 and then removes the saved latitude.
        controller.resume();
        idle();
        assertEquals(35.70, map().getCameraPosition().target.latitude, 0);
        assertNull(screenPrefs().getString("lastPointBeforeDestroyLatitude", null));

        // Clearing savedLatLng and zoomLevel before recreating from the bundle shows that both
        // come back from instance state and not from what was left in memory.
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        MainActivity.savedLatLng = null;
        MainActivity.zoomLevel = 14;
        Robolectric.buildActivity(MainActivity.class).create(state).start().restoreInstanceState(state);
        assertEquals(35.70, MainActivity.savedLatLng.latitude, 0);
        assertEquals(15F, MainActivity.zoomLevel, 0);
    }

    @Test
    public void quitClearsTheSavedPositionThenEndsTheProcess() throws Exception {
        MainActivity activity = launch();
        screenPrefs().edit().putString("lastPointBeforeDestroyLatitude", "35.7").apply();
        // This security manager permits everything except exit, which it turns into a
        // SecurityException carrying the status. That lets the quit item run without ending the
        // test JVM.
        SecurityManager noExit = new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        };
        System.setSecurityManager(noExit);
        try {
            SecurityException exit = assertThrows(SecurityException.class,
                    () -> shadowOf(activity).clickMenuItem(R.id.quit));
            // quit exits with status -1.
            assertEquals("exit -1", exit.getMessage());
        } finally {
            // Removed in finally so later tests run without this manager.
            System.setSecurityManager(null);
        }
        // The saved position is cleared before exit is attempted.
        assertNull(screenPrefs().getString("lastPointBeforeDestroyLatitude", null));
    }
}
