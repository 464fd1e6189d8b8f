/*
 * Shows shops from a shared LocationList as colored map markers, filtered by user-chosen flags and
 * limited to the visible region or a box around the center. Camera idle events, map taps, drawer
 * and search picks, and location updates all end in moveToPoint, which moves the camera and
 * rebuilds both the markers and the title-sorted shopList that the right-hand drawer lists when
 * opened. Static fields (googleMap, zoomLevel, savedLatLng, lastSelectedPoint, filterFlags,
 * shopRepository, loadingDialog) carry position and settings between callbacks, and the flags
 * skipNextMove, ignoreNextCameraIdle, restored and lastLocationFixed suppress or force redraws and
 * camera moves. The position goes into activity preferences on pause and is applied once and
 * erased on resume; filter choices are kept in the same preferences. Location permission is
 * requested in onCreate, and once granted the last known location seeds setupMap before continuous
 * low-power updates begin.
 */
package com.solrito.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Registered as the map's ready callback through getMapAsync in onCreate, and as its loaded
 * callback in onMapReady, where nothing is done.
 */
public class MainActivity extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnMapLoadedCallback {

    /*--- マップ設定 ---*/
    public final float focusZoom = 17;
    /**
     * Zoom used for every programmatic camera move; static, so it outlives this instance. Values
     * at or below 9 are replaced by 14 before use, making 14 the fallback.
     */
    public static float zoomLevel = 14;
    /**
     * Half-width in degrees of the square that isWithinView uses at zoom 14; it is scaled for
     * other zooms there.
     */
    public final Double baseRange = 0.01;
    /**
     * Used by isNearby below zoom 12: a shop is drawn only if both its latitude and longitude
     * differ from the view center by less than 0.1°, a box about 0.2° across.
     */
    public final Double nearbyThreshold = 0.1;
    /**
     * Last point the user tapped or picked, or the camera settled on; onSaveInstanceState stores
     * it with the zoom.
     */
    public static LatLng lastSelectedPoint;
    /*--- 既定の表示位置 ---*/
    public static final LatLng defaultLatLng = new LatLng(35.681248, 139.766607);
    /**
     * Position that saveLastPosition persists; null until a redraw pass, a restored bundle or
     * onResume sets it, and while null the save is skipped by the caught exception.
     */
    public static LatLng savedLatLng = null;
    /**
     * Main redraw trigger: after each settle it records the zoom and center, then rebuilds markers
     * through moveToPoint unless the move was small and the zoom unchanged.
     */
    private GoogleMap.OnCameraIdleListener cameraIdleListener = new GoogleMap.OnCameraIdleListener() {
        @Override
        public void onCameraIdle() {
            // Center the camera came to rest at.
            LatLng target = googleMap.getCameraPosition().target;
            float zoom = googleMap.getCameraPosition().zoom;
            // 座標が原点付近、または縮尺が小さすぎる場合は何もしない
            if (Math.abs(target.latitude) < 0.1 || Math.abs(target.longitude) < 0.1 || zoom < 4F) {
                return;
            }
            // Set right after a drawer or search pick; the idle from that move is consumed here so
            // the markers built with the picked shop's info window open are not cleared by a
            // rebuild with defaultTitle.
            if (skipNextMove) {
                skipNextMove = false;
                return;
            }
            boolean zoomChanged = false;
            // 9 is the floor set by setMinZoomPreference; reaching it resets zoomLevel to 14, so
            // if this pass gets to moveToPoint the camera jumps back in to 14. zoomChanged stays
            // false here.
            if (zoom <= 9F) {
                zoomLevel = 14F;
            } else {
                // Compares with the zoom of the previous settle, e.g. 14 then 15 gives true and
                // forces a redraw even with no panning.
                zoomChanged = zoomLevel != zoom;
                zoomLevel = zoom;
            }
            lastSelectedPoint = new LatLng(target.latitude, target.longitude);
            // When ignoreNextCameraIdle or restored is set, the small-move check is skipped once
            // and both flags are cleared, so that settle always redraws.
            if (!ignoreNextCameraIdle && !restored) {
                // 移動量が小さくズームも変わらない場合は再描画しない
                if (isWithinView(lastCameraCenter, lastSelectedPoint) && !zoomChanged) {
                    return;
                }
            } else {
                ignoreNextCameraIdle = false;
                restored = false;
            }
            // Only passes that redraw update savedLatLng, so onPause stores the last redrawn
            // center.
            savedLatLng = lastSelectedPoint;
            moveToPoint(savedLatLng, defaultTitle);
            // The spinner shown by onCreate for a database update is closed here on the first
            // redraw that reaches this point.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
    };
    /**
     * When true, the next settle redraws regardless of how far the camera moved; that settle
     * clears it.
     */
    public static Boolean ignoreNextCameraIdle = false;
    private Boolean skipNextMove = false;
    /**
     * keyLastPause names the MapPosition in the instance-state bundle; the other three keys hold
     * latitude, longitude and zoom as strings in activity preferences.
     */
    private final String
            keyLastPause = "lastPointBeforePause",
            keyLatitude = "lastPointBeforeDestroyLatitude",
            keyLongitude = "lastPointBeforeDestroyLongitude",
            keyZoom = "lastZoomLevelBeforeDestroy";
    /**
     * Null until onMapReady; moveToPoint, setupMap and getCurrentCenter catch the resulting
     * NullPointerException.
     */
    public static GoogleMap googleMap;
    /**
     * Set only by requestCurrentLocation; setupMap centers on it when non-null and on
     * defaultLatLng otherwise.
     */
    public Location currentLocation;
    public FusedLocationProviderClient fusedLocationClient;
    /**
     * Low-power request built in onCreate and reused by startLocationUpdates.
     */
    public LocationRequest locationRequest;
    /**
     * Matched in onRequestPermissionsResult to recognize the fine-location request.
     */
    private final int permissionRequestCode = 19517;
    /**
     * Gate for requestCurrentLocation; set by checkLocationPermission and by a granted permission
     * result.
     */
    private boolean hasLocationPermission = false;
    /**
     * Set by onResume when a stored position was applied, so the next camera settle redraws
     * unconditionally.
     */
    private Boolean restored = false;
    /*--- タイトル側設定 ---*/
    private DrawerLayout drawerLayout;
    /**
     * Synced in onPostCreate and handed configuration changes and menu clicks, which keeps the
     * hamburger icon in step with the drawer.
     */
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Live search: each keystroke fills the overlay list with no toast, submit searches again with
     * a not-found toast and hides the keyboard, and clearing the text hides the overlay.
     */
    public SearchView.OnQueryTextListener searchQueryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String newText) {
            if (TextUtils.isEmpty(newText)) {
                searchTextView.setHint("店名・駅名などで検索");
                if (innerListView != null) {
                    innerListView.setVisibility(View.GONE);
                }
            } else {
                searchShops(newText, false);
            }
            // false lets SearchView run its default handling of text changes.
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            searchShops(query, true);
            hideKeyboard();
            // true marks the submit as handled, so SearchView does not run its default search
            // action.
            return true;
        }
    };
    private SearchView.SearchAutoComplete searchTextView;
    /**
     * Camera target captured when each move starts; the reference for the small-move check in the
     * idle listener.
     */
    public LatLng lastCameraCenter;
    /**
     * Shared by the settings and text-search dialogs; each call replaces it.
     */
    private AlertDialog.Builder dialogBuilder;
    /*--- アイテムリスト(Home)のLocationItem定義用 ---*/
    public static LocationList shopRepository;
    /**
     * Shops drawn by the last markShopsOnMap call, sorted by title; null before the first redraw.
     * The drawer's near-area section comes from it.
     */
    private ArrayList<LocationItem> shopList;

    /**
     * Passed as activeInfoWindowTitle when no info window should open; it works only because no
     * shop title equals it.
     */
    private final String defaultTitle = "noShopTitle";

    /**
     * Returns false when there is no active network, or when the connectivity service is
     * unavailable and the NullPointerException path runs.
     */
    private boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        } catch (NullPointerException e) {
            return false;
        }
    }

    /**
     * No dbVersion in the system preferences means the database was never loaded, so an update is
     * due; otherwise LocationDbUpdater decides from the stored version string.
     */
    private boolean isDbUpdateNeeded() {
        SharedPreferences sys = getSharedPreferences("sobaPrefSystem", Context.MODE_PRIVATE);
        String dbVersion = sys.getString("dbVersion", "noDataString");
        if (dbVersion.equals("noDataString")) {
            return true;
        }
        return LocationDbUpdater.isUpdateIntervalElapsed(dbVersion);
    }

    // 表示フィルター設定の保存キー
    private final String keyCfg0 = "cfg0", keyCfg1 = "cfg1", keyCfg2 = "cfg2", keyCfg3 = "cfg3", keyCfg4 = "cfg4";
    // お気に入り設定
    public SharedPreferences favoritePrefs;

    /**
     * Rebuilt on every drawer open: a favorites header and all favorites from the repository, then
     * a near-area header and the shops from shopList that are not favorites. Headers get negative
     * indexes and hidden set, so the click listener ignores them. A NullPointerException, for
     * example shopList still null before the first redraw, leaves the drawer as it was.
     */
    private void refreshDrawerList() {
        try {
            List<LocationItem> pinnedList = shopRepository.getFavorites();
            List<LocationItem> standardList = new ArrayList<>();
            int regularCount = 0;
            for (LocationItem item : shopList) {
                boolean isPinned = false;
                for (LocationItem pinned : pinnedList) {
                    // Matched by index, so with 50 drawn shops and 3 favorites this runs up to 150
                    // comparisons.
                    if (item.index.equals(pinned.index)) {
                        isPinned = true;
                        break;
                    }
                }
                if (!isPinned) {
                    standardList.add(item);
                    regularCount++;
                }
            }
            LocationItem pinnedHeader = new LocationItem();
            pinnedHeader.index = -1;
            pinnedHeader.title = "お気に入り (" + pinnedList.size() + " 件)";
            pinnedHeader.hidden = true;
            pinnedHeader.favorite = false;
            LocationItem standardHeader = new LocationItem();
            standardHeader.index = -2;
            standardHeader.title = "近隣エリア (" + regularCount + " 件)";
            standardHeader.hidden = true;  // 押せないのでタップ無効
            standardHeader.favorite = false;  // 星なし
            ArrayList<LocationItem> drawerList = new ArrayList<>();
            drawerList.add(pinnedHeader);
            drawerList.addAll(pinnedList);
            drawerList.add(standardHeader);
            drawerList.addAll(standardList);
            if (drawerList.size() > 0) {
                ListView rightListView = findViewById(R.id.listview);
                // A new adapter and new listeners are installed on each open.
                ShopListAdapter adapter = new ShopListAdapter(MainActivity.this);
                adapter.setItems(drawerList);
                rightListView.setAdapter(adapter);
                rightListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView adapterView, View view, int position, long id) {
                        LocationItem item = (LocationItem) adapterView.getItemAtPosition(position);
                        if (item.isHidden()) {
                            return;
                        }
                        // -1 means no shop with that title; the drawer then just closes.
                        Integer poiId = shopRepository.findIdByTitle(item.getTitle());
                        if (poiId != -1) {
                            LatLng latLng = shopRepository.getLatLng(poiId);
                            moveToPoint(latLng, item.getTitle());
                            // skipNextMove lets the idle from this move keep the info window open,
                            // and lastLocationFixed stops location updates from pulling the camera
                            // away from the picked shop.
                            skipNextMove = true;
                            lastLocationFixed = true;
                            lastSelectedPoint = latLng;
                        }
                        drawerLayout.closeDrawers();
                    }
                });
                rightListView.setOnItemLongClickListener(listLongClickListener);  // リスト項目用
                rightListView.setOnItemSelectedListener(listSelectedListener);  // リスト項目用
            }
        } catch (NullPointerException e) {
        }
    }

    // 表示フィルターの設定 {無休,24時間,大手チェーン,廃業,その他,住所表示}
    public static boolean[] filterFlags = {true, true, true, false, true, false};

    /**
     * A shop is kept when at least one enabled filter matches it, and categories overlap. E.g. a
     * closed 24-hour shop with filterFlags[3] off is still shown because filterFlags[1] matches
     * it. filterFlags[5] plays no part here.
     */
    public static Boolean isExcludedByFilter(LocationItem locationItem) {
        // 各フラグからの判定
        Boolean[] filter = new Boolean[5];
        filter[0] = false;
        filter[1] = false;
        filter[2] = false;
        filter[3] = false;
        filter[4] = false;
        Boolean flag0 = locationItem.isOpenEveryDay();  // 年中無休
        Boolean flag1 = locationItem.is24Hours();  // 24時間営業
        Boolean flag2 = locationItem.isOpenMajorChain();
        Boolean flag3 = locationItem.isClosed();  // 閉店
        // Every-day chains are counted only by the chain filter, so turning chains off hides them
        // even with every-day on.
        if (filterFlags[0] && flag0 && !flag2) {  // 年中無休(True)
            filter[0] = true;
        }
        if (filterFlags[1] && flag1) {  // 24時間営業(True)
            filter[1] = true;
        }
        if (filterFlags[2] && flag2) {
            filter[2] = true;
        }
        if (filterFlags[3] && flag3) {  // 閉店済み(True)
            filter[3] = true;
        }
        // Only shops with none of the four attributes fall in this category.
        if (filterFlags[4] && !flag0 && !flag1 && !flag2 && !flag3) {  // その他(True)
            filter[4] = true;
        }
        // 除外判定: どのフィルターにも該当しなければ除外
        if (!filter[0] && !filter[1] && !filter[2] && !filter[3] && !filter[4]) {
            return true;
        }
        return false;
    }

    /**
     * Hidden items (the drawer's headers) are left out of search results.
     */
    public static Boolean isHiddenItem(LocationItem locationItem) {
        return locationItem.isHidden();
    }

    /**
     * Dialog form of search; its menu item is hidden in onPrepareOptionsMenu. Submitting searches
     * with the not-found toast.
     */
    private void showTextSearchDialog() {
        final EditText input = new EditText(MainActivity.this);
        input.setHint("店名/駅名を入力してください");
        dialogBuilder = new AlertDialog.Builder(MainActivity.this);
        dialogBuilder.setTitle("文字で検索");
        dialogBuilder.setView(input);
        dialogBuilder.setNegativeButton("閉じる", null);
        dialogBuilder.setPositiveButton("検索実行", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                searchShops(input.getText().toString(), true);
            }
        });
        dialogBuilder.create();
        dialogBuilder.show();
    }

    /**
     * Clears every marker, then rebuilds the markers and shopList from the repository for the
     * current camera. zoomLevel, not the live camera zoom, picks the area test: 12 and above uses
     * the visible bounds, e.g. 11 uses the 0.1° box around the center instead. Each drawn shop's
     * favorite flag is read from the sobaPrefFav preferences by stationId.
     */
    private void markShopsOnMap(String activeInfoWindowTitle) {
        googleMap.clear();

        // Read after moveToPoint's moveCamera, so the bounds are those of the new position.
        VisibleRegion visibleRegion = googleMap.getProjection().getVisibleRegion();
        LatLng centerPoint = visibleRegion.latLngBounds.getCenter();
        if (shopList != null) {
            shopList = null;
        }
        shopList = new ArrayList<>();
        // shopList holds the same LocationItem objects as the repository list, so setFavorite
        // below changes the repository's items as well.
        for (LocationItem item : shopRepository.locations) {
            Boolean excluded = isExcludedByFilter(item);
            if (excluded) {
                continue;
            }
            // 処理負荷調整
            if (zoomLevel >= 12) {  //ズームレベル12以上の場合
                if (!visibleRegion.latLngBounds.contains(item.latLng)) {  //マップ表示範囲を外れる場合は除外
                    continue;
                }
            } else if (!isNearby(item.latLng, centerPoint)) {  //同中心点からの距離が離れている場合は除外
                continue;
            }
            // お気に入りの状態を取得
            Boolean isFav;
            favoritePrefs = getSharedPreferences("sobaPrefFav", Context.MODE_PRIVATE);
            isFav = favoritePrefs.getBoolean(item.stationId, false);
            BitmapDescriptor markerIcon = BitmapDescriptorFactory.defaultMarker(markerHue(item, isFav));
            Marker marker = googleMap.addMarker(new MarkerOptions()
                    .title(item.getTitle())
                    .snippet(item.getSubtitle())
                    .position(item.getLatLng())
                    .icon(markerIcon)
                    .alpha(0.8f)
                    .draggable(true));
            // Exact title match; only the marker of the picked shop opens its info window.
            if (item.getTitle().equals(activeInfoWindowTitle)) {
                marker.showInfoWindow();
            }
            item.setFavorite(isFav);
            shopList.add(item);
        }
        // Sorted for the drawer only; the markers are already placed.
        Collections.sort(shopList, new LocationList.TitleComparator());
    }

    public boolean lastLocationFixed = false;  // trueの間は位置情報の更新でマップを移動させない
    private LocationCallback locationCallback;

    /**
     * Needs fine or coarse permission, otherwise nothing is registered. The callback is
     * registered once and removed in onDestroy. Updates move the camera only while
     * lastLocationFixed is false. Map taps and list picks set it; the my-location button and
     * gpsCenter clear it.
     */
    private void startLocationUpdates() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        if (locationCallback != null) {
            return;
        }
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                if (!lastLocationFixed) {
                    // Takes the newest fix in the batch and keeps the current zoomLevel.
                    Location location = locationResult.getLastLocation();
                    LatLng coordinate = new LatLng(location.getLatitude(), location.getLongitude());
                    moveToPoint(coordinate, defaultTitle);
                }
            }
        };
        // With a null Looper the fused client delivers on the calling thread's looper, here the
        // main thread.
        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
    }

    /**
     * Runs from onMapReady and after the last location arrives. An NPE while googleMap is still
     * null ends setup silently. setMyLocationEnabled comes last, since it throws a
     * SecurityException until location permission is granted. Min zoom 9 pairs with the ≤9→14
     * fallback.
     */
    private void setupMap() {
        try {
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            googleMap.setOnMapClickListener(mapClickListener);
            googleMap.setOnMapLongClickListener(mapLongClickListener);
            googleMap.setOnMarkerClickListener(markerClickListener);
            googleMap.setOnInfoWindowClickListener(infoWindowClickListener);
            googleMap.setOnMyLocationButtonClickListener(myLocationButtonListener);
            googleMap.setOnCameraMoveStartedListener(cameraMoveStartedListener);
            googleMap.setOnCameraMoveListener(cameraMoveListener);
            googleMap.setOnCameraIdleListener(cameraIdleListener);
            googleMap.setMinZoomPreference(9f);
            LatLng currentPoint;
            // requestCurrentLocation calls this again once the last location arrives, so a first
            // call from onMapReady uses defaultLatLng and the second recenters on the device.
            if (currentLocation != null) {  //GPS位置が設定済みを優先
                currentPoint = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            } else {  //デフォルト
                currentPoint = defaultLatLng;
            }
            // Always zoom 14 here, not zoomLevel.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentPoint, 14F));
            googleMap.setMyLocationEnabled(true);
        } catch (SecurityException se) {
        } catch (NullPointerException e) {
        }
    }

    /**
     * Ticking boxes writes filterFlags at once, even if the dialog is then dismissed without OK;
     * only OK saves the first five flags and redraws. The list has five entries, so
     * filterFlags[5], which turns address toasts on, cannot be changed here.
     */
    private void showConfigDialog() {
        final CharSequence[] configItem = {"無休の店", "24時間営業の店", "大手チェーン店", "廃業した店", "上記以外の店"};
        // Takes characters 5 to 12 of the database version string and drops dashes and spaces to
        // label the OK button; a version shorter than 13 characters makes substring throw.
        final String formattedDate =
                LocationDbUpdater.getCurrentDbVersion().substring(5, 13).replace("-", "").replace(" ", "");
        dialogBuilder = new AlertDialog.Builder(MainActivity.this);
        dialogBuilder.setTitle("設定");
        // update the default/saved value to UI
        dialogBuilder.setMultiChoiceItems(configItem, filterFlags, new DialogInterface.OnMultiChoiceClickListener() {
            public void onClick(DialogInterface dialog, int select, boolean isChecked) {
                filterFlags[select] = isChecked;
            }
        });
        dialogBuilder.setPositiveButton("OK  [" + formattedDate + "]", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                SharedPreferences.Editor prefs = getPreferences(MODE_PRIVATE).edit();
                prefs.putBoolean(keyCfg0, filterFlags[0]);  //no holiday
                prefs.putBoolean(keyCfg1, filterFlags[1]);  //24 hours available
                prefs.putBoolean(keyCfg2, filterFlags[2]);  //major chain
                prefs.putBoolean(keyCfg3, filterFlags[3]);  //closed/stop
                prefs.putBoolean(keyCfg4, filterFlags[4]);  //other factors
                prefs.apply();
                dialog.cancel();
                // Redraws at the current center so the new filters apply at once.
                moveToPoint(getCurrentCenter(), defaultTitle);
            }
        });
        dialogBuilder.create();
        dialogBuilder.show();
    }

    /**
     * Values sent as the typeOfWeb extra to DetailActivity.
     */
    public static final int typeShopDetail = 1;
    public static final int typeInfo = 2;
    public static final int typeTwitter = 3;
    public static final int typeOther = 4;
    public static final int typeFacebook = 5;
    /**
     * Only the shop-detail launch asks for a result; onActivityResult redraws when it returns
     * RESULT_OK.
     */
    private final int requestCodeDetail = 99;

    /**
     * Sends the shop's station id, position and title; the item comes from findByTitle in the
     * info-window listener.
     */
    private void openShopDetail(LocationItem item) {
        Intent intent = new Intent();
        intent.setClassName("com.solrito.android", "com.solrito.android.DetailActivity");
        intent.putExtra("typeOfWeb", typeShopDetail);
        intent.putExtra("ID", item.stationId);
        intent.putExtra("LATITUDE", item.latLng.latitude);
        intent.putExtra("LONGITUDE", item.latLng.longitude);
        intent.putExtra("TITLE", item.title);
        startActivityForResult(intent, requestCodeDetail);
    }

    /**
     * This and the info and Twitter launchers differ only in typeOfWeb and expect no result.
     */
    private void openFacebookPage() {
        Intent intent = new Intent();
        intent.setClassName("com.solrito.android", "com.solrito.android.DetailActivity");
        intent.putExtra("typeOfWeb", typeFacebook);
        startActivity(intent);
    }

    private void openInfoPage() {
        Intent intent = new Intent();
        intent.setClassName("com.solrito.android", "com.solrito.android.DetailActivity");
        intent.putExtra("typeOfWeb", typeInfo);
        startActivity(intent);
    }

    // 検索結果表示用
    private ListView innerListView;

    /**
     * Shows matching titles in an overlay list above the map. Picking one hides the list and
     * keyboard, empties the adapter, then moves to the shop like a drawer pick. With no matches
     * the overlay keeps what it showed, and the toast appears only when showNotFoundMessage is
     * true, i.e. on submit.
     */
    private void searchShops(String searchWord, Boolean showNotFoundMessage) {
        List<LocationItem> results = shopRepository.searchByTitle(searchWord);
        if (results.size() == 0) {  // 検索結果が0件だった場合はメッセージを表示
            if (showNotFoundMessage) {
                Toast.makeText(MainActivity.this, "みつかりませんでした\n「" + searchWord + "」", Toast.LENGTH_SHORT).show();
            }
        } else {
            // 検索結果をリストビューに表示
            ArrayAdapter<String> adapter = new ArrayAdapter<>(MainActivity.this, android.R.layout.simple_list_item_1);
            for (LocationItem item : results) {
                adapter.add(item.title);
            }

            // bringToFront keeps the list drawn above the map.
            innerListView = findViewById(R.id.listview_inner);
            innerListView.setVisibility(View.VISIBLE);
            innerListView.setBackgroundColor(Color.LTGRAY);
            innerListView.setScrollingCacheEnabled(false);
            innerListView.bringToFront();
            innerListView.setAdapter(adapter);
            innerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView parent, View view, int position, long id) {
                    String selectedTitle = (String) parent.getItemAtPosition(position);
                    parent.setVisibility(View.GONE);
                    hideKeyboard();
                    // Removes every result title so the adapter is empty when the list is hidden.
                    for (LocationItem item : results) {
                        adapter.remove(item.title);
                    }
                    // -1 means no shop with that title; the list is still closed.
                    Integer poiId = shopRepository.findIdByTitle(selectedTitle);
                    if (poiId != -1) {
                        LatLng latLng = shopRepository.getLatLng(poiId);
                        moveToPoint(latLng, selectedTitle);
                        skipNextMove = true;
                        lastLocationFixed = true;
                        lastSelectedPoint = latLng;
                    }
                }
            });
            innerListView.setOnItemLongClickListener(listLongClickListener);
            innerListView.setOnItemSelectedListener(listSelectedListener);
        }
    }

    /**
     * A RESULT_OK from the detail screen redraws at the current center, which reads each shop's
     * favorite flag from preferences again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == requestCodeDetail) {
            if (resultCode == RESULT_OK) {
                moveToPoint(getCurrentCenter(), defaultTitle);  //詳細画面からマップ画面に戻ったとき
            }
        }
    }

    /**
     * Runs only with filterFlags[5] on and a network up. It asks Geocoder for one address and
     * joins its lines from index 1 to the last; an IOException shows an error toast.
     */
    private void showAddressNear(LatLng latLng) {
        if (!filterFlags[5]) {
            return;
        }
        if (!isNetworkAvailable(MainActivity.this)) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        try {
            Geocoder geocoder = new Geocoder(MainActivity.this, Locale.getDefault());
            List<Address> addressList = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
            if (addressList != null) {
                for (Address address : addressList) {
                    int addressMaxIndex = address.getMaxAddressLineIndex();
                    // Starts at 1, so a one-line address (max index 0) yields no text and no
                    // toast.
                    for (int addressIndex = 1; addressIndex <= addressMaxIndex; addressIndex++) {
                        sb.append(address.getAddressLine(addressIndex));
                    }
                }
            }
            if (sb.length() > 0) {
                Toast.makeText(MainActivity.this, "この付近の住所：" + sb.toString(), Toast.LENGTH_LONG).show();
            }
        } catch (IOException noAddress) {
            Toast.makeText(MainActivity.this, "住所取得エラー", Toast.LENGTH_SHORT).show();
        }
    }

    private void openTwitterPage() {
        Intent intent = new Intent();
        intent.setClassName("com.solrito.android", "com.solrito.android.DetailActivity");
        intent.putExtra("typeOfWeb", typeTwitter);
        startActivity(intent);
    }

    /**
     * Later checks override earlier ones, so the priority is favorite (120, green) over major
     * chain (30, orange) over 24 hours (240, blue) over every day (180, cyan) over red. Closed shops
     * get 270 (violet) even when they are favorites. Hues are BitmapDescriptorFactory values in 0..360.
     */
    private float markerHue(LocationItem item, Boolean isFav) {
        if (item.isNotClosed()) {
            // 休業中でない場合は各種条件で色相を分岐 (Hue = 0F 赤色)
            float hue = 0F;  // @red:デフォルト
            if (item.isOpenEveryDay()) {
                hue = 180F;  // 年中無休の店舗
            }
            if (item.is24Hours()) {
                hue = 240F;  // 24時間営業の店舗
            }
            if (item.isOpenMajorChain()) {
                hue = 30F;
            }
            if (isFav) {
                hue = 120F;  // お気に入り設定済み
            }
            return hue;
        } else {
            return 270F;  // halt/stop:中断/休止
        }
    }

    /**
     * Moves the camera with no animation to point at zoomLevel, then rebuilds markers when the
     * repository has data. An empty repository, e.g. while the database is still loading, moves
     * the camera but draws nothing. Before onMapReady the NullPointerException ends the call
     * silently.
     */
    private void moveToPoint(LatLng point, String activeInfoWindowTitle) {
        try {
            // Also covers the zoomLevel of 0 that restoreSavedPosition sets when no zoom was
            // stored: 0 becomes 14.
            if (zoomLevel <= 9F) {  //下限を下回る場合
                zoomLevel = 14F;
            }
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(point, zoomLevel));
            if (shopRepository.locations.size() > 0) {
                markShopsOnMap(activeInfoWindowTitle);
            }
        } catch (NullPointerException e) {
        }
    }

    /**
     * Fetches the cached last location once. On success it reruns setupMap and starts updates; on
     * failure it centers on defaultLatLng at zoom 14 without setupMap. The listener is bound to
     * this activity, so it is dropped if the activity stops first.
     */
    @SuppressLint("MissingPermission")
    private void requestCurrentLocation() {
        if (hasLocationPermission) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }

            fusedLocationClient.getLastLocation().addOnCompleteListener(
                    this, new OnCompleteListener<Location>() {
                        @Override
                        public void onComplete(@NonNull Task<Location> task) {
                            if (task.isSuccessful()) {
                                // A successful task can still return null when the device has no
                                // cached fix; currentLocation is then cleared so setupMap uses
                                // defaultLatLng.
                                if (task.getResult() == null) {
                                    currentLocation = null;
                                } else {
                                    currentLocation = task.getResult();
                                }
                                setupMap();
                                startLocationUpdates();
                            } else {
                                Log.d("SOBA", "Current location is null. Using defaults.");
                                Log.e("SOBA", "Exception: %s", task.getException());
                                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(defaultLatLng, 14F));
                                googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                            }
                        }
                    }
            );
        }
    }

    /**
     * Returns true only with fine location granted. Otherwise it asks for it only when no
     * rationale is due; if Android wants a rationale after an earlier denial, no request is made
     * and it just returns false.
     */
    private boolean checkLocationPermission() {
        if (PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            hasLocationPermission = true;
            return true;
        } else {  // Permission missing
            hasLocationPermission = false;
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, permissionRequestCode);
            }
            return false;
        }
    }

    /**
     * Falls back to savedLatLng while the map is not ready, which can itself be null.
     */
    private LatLng getCurrentCenter() {
        try {
            VisibleRegion visibleRegion = googleMap.getProjection().getVisibleRegion();
            return visibleRegion.latLngBounds.getCenter();
        } catch (NullPointerException npe) {
            return savedLatLng;
        }
    }

    /**
     * With no focused view getCurrentFocus is null and requireNonNull throws; the catch makes that
     * a no-op.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(Objects.requireNonNull(getCurrentFocus()).getWindowToken(), 0);
        } catch (NullPointerException e) {
        }
    }

    /**
     * Registered in onMapReady; has no work.
     */
    @Override
    public void onMapLoaded() {
    }

    /**
     * Forwarded so the drawer toggle adjusts after rotation and other configuration changes.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    /**
     * Order: drawer and toolbar, saved filter flags, the database load, then the map request and
     * location permission. Everything after getMapAsync is skipped if the map fragment is missing
     * and the cast result is null.
     */
    @SuppressLint("StaticFieldLeak")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name) {
            // activate the "hamburger" button.
            @Override
            public void onDrawerOpened(View drawerView) {
                // Rebuilt as the drawer opens so the counts reflect the latest redraw.
                refreshDrawerList();
                super.onDrawerOpened(drawerView);
                // Triggers onPrepareOptionsMenu again, which hides the text-search item again.
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                invalidateOptionsMenu();
            }
        };
        drawerToggle.setDrawerIndicatorEnabled(true);
        drawerLayout.addDrawerListener(drawerToggle);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            String title = getResources().getString(R.string.title_activity_maps);
            ab.setTitle(title);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }

        // filterFlags is static, so these reads overwrite any in-memory values; flag [5] is not
        // stored and keeps its current value.
        SharedPreferences lastSettings = getPreferences(MODE_PRIVATE);
        // read the saved values from preferences
        filterFlags[0] = lastSettings.getBoolean(keyCfg0, true);  //no holiday
        filterFlags[1] = lastSettings.getBoolean(keyCfg1, true);  //24 hours available
        filterFlags[2] = lastSettings.getBoolean(keyCfg2, true);  //major chain
        filterFlags[3] = lastSettings.getBoolean(keyCfg3, false);  //closed/stop
        filterFlags[4] = lastSettings.getBoolean(keyCfg4, true);  //other factors

        loadingDialog = new ProgressDialog(this);
        // On recreation the static repository is reused if it still exists; when it is null it is
        // rebuilt.
        if (savedInstanceState == null || shopRepository == null) {
            shopRepository = new LocationList(this);
            //データベース読み込み
            LocationDbUpdater dbUpdater = new LocationDbUpdater(this);
            if (isDbUpdateNeeded()) {
                loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                loadingDialog.setMessage("処理中");
                loadingDialog.setCancelable(true);
                loadingDialog.show();
            }
            // execute runs whether or not an update is due; isDbUpdateNeeded only decides whether
            // the spinner appears.
            dbUpdater.execute();
        }

        try {
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);
            MapsInitializer.initialize(this);

            fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
            // Low-power priority gives coarse, city-level fixes.
            locationRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_LOW_POWER);

            // Without permission the system dialog is shown, and a grant reaches
            // onRequestPermissionsResult, which calls requestCurrentLocation.
            if (checkLocationPermission()) {
                requestCurrentLocation();
            }
        } catch (NullPointerException ne) {
        }
    }

    /**
     * Colors the search field and attaches the query and close listeners; searchTextView stays
     * null if the SearchView is missing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.option_menu, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        if (searchView != null) {
            searchTextView = searchView.findViewById(R.id.search_src_text);
            searchTextView.setTextColor(getResources().getColor(R.color.myColorList));
            searchTextView.setHintTextColor(getResources().getColor(R.color.myColorHint));
            searchView.setOnCloseListener(searchCloseListener);
            searchView.setOnQueryTextListener(searchQueryListener);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Menu actions run first, then the drawer toggle gets the same item; only a toggle hit counts
     * as handled here, otherwise the superclass decides. quit erases the stored position so the
     * next launch does not jump back to it, then ends the process.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        try {
            switch (item.getItemId()) {
                case R.id.info:  //情報ページ
                    openInfoPage();
                    break;
                case R.id.facebookPage:  //(fb)
                    openFacebookPage();
                    break;
                case R.id.twitter:  //(@twitter)
                    openTwitterPage();
                    break;
                case R.id.config:  //設定
                    showConfigDialog();
                    break;
                case R.id.textSearch:  //文字検索ダイアログ
                    showTextSearchDialog();
                    break;
                case R.id.gpsCenter:
                    // Only clears the flag; the camera follows at the next location update, not at
                    // once.
                    lastLocationFixed = false;
                    break;
                case R.id.quit:
                    clearSavedPosition();
                    System.exit(-1);
                    break;
            }
            // Activate the navigation drawer toggle
            if (drawerToggle.onOptionsItemSelected(item)) {
                handled = true;
            }
            return handled || super.onOptionsItemSelected(item);
        } catch (NullPointerException e) {
            return false;
        }
    }

    // 折り畳み検索フィールドを閉じる操作は無視する
    public SearchView.OnCloseListener searchCloseListener = new SearchView.OnCloseListener() {
        // Returning true stops SearchView from clearing and collapsing itself.
        @Override
        public boolean onClose() {
            //do nothing
            return true;
        }
    };

    @Override
    // 折り畳み検索フィールド内の非表示処理
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs on every menu preparation, so the item stays hidden after each
        // invalidateOptionsMenu.
        menu.findItem(R.id.textSearch).setVisible(false);  //オーバーフローメニュー内の文字検索を無条件で封印
        return super.onPrepareOptionsMenu(menu);
    }

    // 利用者設定情報の保持
    @Override
    protected void onPause() {
        super.onPause();
        // 表示位置を永続的に保存
        saveLastPosition();
    }

    /**
     * Stores savedLatLng and zoomLevel as strings; when savedLatLng is null the
     * NullPointerException skips the save and leaves earlier stored values.
     */
    protected void saveLastPosition() {
        try {
            SharedPreferences.Editor prefs = getPreferences(MODE_PRIVATE).edit();
            prefs.putString(keyLatitude, String.valueOf(savedLatLng.latitude));
            prefs.putString(keyLongitude, String.valueOf(savedLatLng.longitude));
            prefs.putString(keyZoom, String.valueOf(zoomLevel));
            prefs.apply();
        } catch (NullPointerException e) {
        }
    }

    /**
     * Restores the MapPosition written by onSaveInstanceState into the static savedLatLng and
     * zoomLevel; the camera is not moved here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        try {
            //restore the place the screen showed
            if (savedInstanceState.containsKey(keyLastPause)) {
                MapPosition position = savedInstanceState.getParcelable(keyLastPause);
                savedLatLng = new LatLng(position.latitude, position.longitude);
                zoomLevel = position.zoom;
            }
        } catch (NullPointerException e) {
        }
    }

    /**
     * Only the first result is checked, matching the single fine-location permission requested. A
     * denial does nothing, so the map stays at defaultLatLng.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == permissionRequestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                hasLocationPermission = true;
                requestCurrentLocation();
            }
        }
    }

    /**
     * May run before or after requestCurrentLocation: startLocationUpdates registers only once,
     * and setupMap here wires the listeners now that googleMap is set.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        try {
            googleMap = map;
            googleMap.setOnMapLoadedCallback(MainActivity.this);
            setupMap();
            startLocationUpdates();
        } catch (NullPointerException ne) {
        }
    }

    /**
     * Nothing is saved until lastSelectedPoint has been set; the point is also copied to
     * savedLatLng for onPause.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (lastSelectedPoint != null) {
            outState.putParcelable(keyLastPause, new MapPosition(lastSelectedPoint.latitude, lastSelectedPoint.longitude, zoomLevel));
            savedLatLng = lastSelectedPoint;
        }
    }

    /**
     * A box test in degrees, not a distance: a shop 0.05° north and 0.12° east of the center fails
     * on longitude. A null point counts as not nearby.
     */
    public Boolean isNearby(LatLng from, LatLng to) {
        if (from == null || to == null) {
            return false;
        }
        Double diffLatDouble = Math.abs(from.latitude - to.latitude);
        Double diffLngDouble = Math.abs(from.longitude - to.longitude);
        if (diffLatDouble < nearbyThreshold && diffLngDouble < nearbyThreshold) {
            //近いです
            return true;
        } else {
            //使わない店
            return false;
        }
    }

    /**
     * This is a square test: both deltas must be within the range. With baseRange 0.01: zoom 16 →
     * 0.01/(2*8) = 0.000625°, zoom 14.5 → 0.01/(0.5*8) = 0.0025°, zoom 14 → 0.01°, zoom 12 →
     * 0.01*(2*5) = 0.1°. Just above 14 the divisor is held at 1, so the range never passes
     * baseRange there. A null on either side counts as moved.
     */
    public Boolean isWithinView(LatLng from, LatLng to) {
        if (from == null || to == null) {
            return false;
        }
        // ズームレベルに応じて判定範囲を伸縮する
        Double bigRange = baseRange;
        if (zoomLevel > 14) {
            bigRange = baseRange / Math.max(1, Math.abs(zoomLevel - 14) * 8);
        } else if (zoomLevel == 14) {
            bigRange = baseRange;
        } else {
            // E.g. zoom 13 gives 0.01×5 = 0.05°, and zoom 10 gives 0.01×20 = 0.2°.
            bigRange = baseRange * (Math.abs(zoomLevel - 14) * 5);
        }
        Double diffLatDouble = Math.abs(from.latitude - to.latitude);
        Double diffLngDouble = Math.abs(from.longitude - to.longitude);
        if (diffLatDouble <= bigRange && diffLngDouble <= bigRange) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returning true consumes long presses, so they do nothing and no click follows.
     */
    private AdapterView.OnItemLongClickListener listLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
            return true;
        }
    };

    /**
     * Empty selection listener attached to both the drawer and search lists.
     */
    private AdapterView.OnItemSelectedListener listSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView parent, View view, int position, long id) {
        }

        @Override
        public void onNothingSelected(AdapterView parent) {
        }
    };

    /**
     * Returning false keeps the map's default handling: center on the marker and open its info
     * window.
     */
    private GoogleMap.OnMarkerClickListener markerClickListener = new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            LatLng latLng = marker.getPosition();
            lastSelectedPoint = latLng;  //次の画面に戻ってきたときに優先して表示したい座標
            lastLocationFixed = true;
            showAddressNear(latLng);
            return false;
        }
    };

    /**
     * Finds the shop again by marker title; the result from the detail screen triggers a redraw in
     * onActivityResult.
     */
    private GoogleMap.OnInfoWindowClickListener infoWindowClickListener = new GoogleMap.OnInfoWindowClickListener() {
        @Override
        public void onInfoWindowClick(Marker marker) {
            lastSelectedPoint = marker.getPosition();  //次の画面に戻ってきたときに優先して表示したい座標
            openShopDetail(shopRepository.findByTitle(marker.getTitle()));
        }
    };

    /**
     * Records the start center for every move, user or programmatic; reason is ignored.
     */
    private GoogleMap.OnCameraMoveStartedListener cameraMoveStartedListener = new GoogleMap.OnCameraMoveStartedListener() {
        @Override
        public void onCameraMoveStarted(int reason) {
            lastCameraCenter = googleMap.getCameraPosition().target;
        }
    };

    private GoogleMap.OnCameraMoveListener cameraMoveListener = new GoogleMap.OnCameraMoveListener() {
        @Override
        public void onCameraMove() {
            //do nothing
        }
    };

    /**
     * A tap recenters on the tapped point at the current zoom and stops location updates from
     * moving the camera.
     */
    private GoogleMap.OnMapClickListener mapClickListener = new GoogleMap.OnMapClickListener() {
        @Override
        public void onMapClick(LatLng latLng) {
            lastLocationFixed = true;
            lastSelectedPoint = latLng;
            moveToPoint(latLng, defaultTitle);
        }
    };

    /**
     * Same as a tap, but also zooms in to focusZoom (17).
     */
    private GoogleMap.OnMapLongClickListener mapLongClickListener = new GoogleMap.OnMapLongClickListener() {
        @Override
        public void onMapLongClick(LatLng latLng) {
            lastLocationFixed = true;
            lastSelectedPoint = latLng;
            zoomLevel = focusZoom;
            moveToPoint(latLng, defaultTitle);
        }
    };

    /**
     * false lets the map recenter on the device; clearing the flag lets later updates follow it.
     */
    private GoogleMap.OnMyLocationButtonClickListener myLocationButtonListener = new GoogleMap.OnMyLocationButtonClickListener() {
        @Override
        public boolean onMyLocationButtonClick() {
            lastLocationFixed = false;
            return false;
        }
    };

    /**
     * Reads what saveLastPosition stored. zoomLevel is overwritten either way; with no data it
     * becomes 0 until the next camera settle or moveToPoint resets it.
     */
    protected LatLng restoreSavedPosition() {
        SharedPreferences savedSettings = getPreferences(MODE_PRIVATE);
        double latitude = Double.parseDouble(  //保存データがない場合0が返る
                savedSettings.getString(keyLatitude, "0"));
        double longitude = Double.parseDouble(
                savedSettings.getString(keyLongitude, "0"));
        zoomLevel = Float.parseFloat(
                savedSettings.getString(keyZoom, "0"));
        LatLng latLng = null;
        // Missing keys read as "0", so a stored point at exactly 0,0 is also treated as no data
        // and null is returned.
        if (latitude == 0 && longitude == 0) {
            Log.d("SOBA", "restoreTheLatLngBeforeStop: no data");
        } else {
            latLng = new LatLng(latitude, longitude);
            Log.d("SOBA", "restoreTheLatLngBeforeStop:" + latLng.latitude + ":" + latLng.longitude + ":" + zoomLevel);
        }
        return latLng;
    }

    protected void clearSavedPosition() {
        SharedPreferences.Editor prefs = getPreferences(MODE_PRIVATE).edit();
        prefs.remove(keyLatitude);
        prefs.remove(keyLongitude);
        prefs.remove(keyZoom);
        prefs.commit();  // quit exits right after this, before an apply() might reach the disk
    }

    /**
     * A stored position wins over the device location: lastLocationFixed stops updates from moving
     * the camera, and restored makes the next settle redraw.
     */
    @Override
    protected void onResume() {
        super.onResume();
        //前回終了時位置復元
        LatLng lastPosition = restoreSavedPosition();
        if (lastPosition != null) {
            savedLatLng = lastPosition;
            // Erased right after use, so a position is applied once; onPause writes a fresh one.
            clearSavedPosition();
            restored = true;
            lastLocationFixed = true;
            moveToPoint(savedLatLng, defaultTitle);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Shown by onCreate while a database update is due and dismissed by the camera idle listener.
     */
    public static ProgressDialog loadingDialog = null;

    /**
     * Unregisters the location callback so the fused client stops calling into this destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (locationCallback != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
    }
}
