/*
 * Shows one web page chosen by the typeOfWeb extra and offers menu actions on it. onCreate copies
 * the extras into fields, picks a URL (a bundled per-item detail page, a fixed asset page or a
 * remote page), logs an analytics selection event for shop details and loads the URL in a
 * JavaScript-enabled WebView. The menu handlers reuse those fields later: the favorite action
 * flips a flag in the sobaPrefFav preferences and reloads the shared repository's favorites, and
 * the navigation action passes the coordinates to another app.
 */
package com.solrito.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class DetailActivity extends AppCompatActivity {

    public FirebaseAnalytics analytics;

    /**
     * Set from the intent in onCreate and read later by the menu methods; itemId is also the
     * preference key for the favorite flag.
     */
    private Integer typeOfWeb;
    private String itemId, title;
    private Double latitude, longitude;
    private Intent intent;

    public final String assetBaseUrl = "file:///android_asset/";
    public final String detailBaseUrl = assetBaseUrl + "detail/";
    public final String htmlSuffix = ".html";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept when typeOfWeb matches none of the switch cases.
        String url = assetBaseUrl + "index.html";

        WebView detailWebView;
        WebSettings detailWebSettings;

        setContentView(R.layout.activity_detail);
        Toolbar detailToolbar = findViewById(R.id.detailToolbar);
        setSupportActionBar(detailToolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getResources().getString(R.string.title_activity_maps));
        actionBar.setDisplayHomeAsUpEnabled(true);

        intent = getIntent();
        typeOfWeb = intent.getIntExtra("typeOfWeb", 0);
        itemId = intent.getStringExtra("ID");
        title = intent.getStringExtra("TITLE");
        latitude = intent.getDoubleExtra("LATITUDE", 0.0D);
        longitude = intent.getDoubleExtra("LONGITUDE", 0.0D);
        analytics = FirebaseAnalytics.getInstance(this);

        boolean loadUrlSpecified = true;
        switch (typeOfWeb) {
            case MainActivity.typeShopDetail:
                // The event is logged before the page is chosen, so it is recorded even when no
                // detail page exists.
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, title);
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "text");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM, bundle);

                String filePath = "detail/" + itemId + htmlSuffix;
                AssetManager assetManager = getResources().getAssets();
                // Opening and closing the asset only tests that it exists; e.g. itemId A12 probes
                // detail/A12.html and, if present, loads that file under detailBaseUrl.
                try {
                    InputStream inputStream = assetManager.open(filePath);
                    inputStream.close();
                    url = detailBaseUrl + itemId + htmlSuffix;
                } catch (FileNotFoundException e) {
                    // 該当データなし
                    url = assetBaseUrl + "nodata.html";
                } catch (IOException e) {
                    // FileNotFoundException is caught first because it is a subclass of
                    // IOException; any other read failure leaves nothing to show, so the activity
                    // is cancelled and finished below.
                    loadUrlSpecified = false;
                }
                break;
            case MainActivity.typeTwitter:
                url = assetBaseUrl + "twitter.html";
                break;
            case MainActivity.typeOther:
                url = "http://blog.example/";
                break;
            case MainActivity.typeFacebook:
                url = "https://www.facebook.com/examplepage/";
                break;
        }
        if(loadUrlSpecified) {
            detailWebView = findViewById(R.id.detailWebView);
            detailWebSettings = detailWebView.getSettings();
            detailWebSettings.setBuiltInZoomControls(false);
            detailWebSettings.setJavaScriptEnabled(true);
            detailWebView.loadUrl(url);
            // Types below MainActivity.typeOther keep default link handling; the rest hand every
            // link to another app. Either way the page stays open.
            if(typeOfWeb < MainActivity.typeOther) {
                return;
            }
            // Returning true keeps the WebView from loading the link itself; stopLoading halts any
            // load already under way before the link leaves the app.
            detailWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    super.shouldOverrideUrlLoading(view, url);
                    view.stopLoading();
                    // 別アプリを起動
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }
            });
            // Reached only for types not below typeOther; for the others no result is set here,
            // and the menu's return and home actions set RESULT_OK when used.
            setResult(Activity.RESULT_OK, intent);
        } else {
            setResult(Activity.RESULT_CANCELED, intent);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // メニューの実態はres/menu/内のリソースファイルで管理
        getMenuInflater().inflate(R.menu.detail_option_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This local shadows the itemId field; it holds the menu item's id.
        int itemId = item.getItemId();

        if (itemId == R.id.detailReturn || itemId == android.R.id.home) {
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else if (itemId == R.id.detailFav) {
            toggleFavorite();
        } else if (itemId == R.id.detailNavicon) {
            openNavicon();
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SharedPreferences preference;
        boolean isFav;
        MenuItem favMenu, naviconMenu;

        // The favorite title follows the same sobaPrefFav flag under itemId that toggleFavorite
        // writes, and an absent flag means not favorite; this runs each time the menu is about to
        // show.
        preference = getSharedPreferences("sobaPrefFav", Context.MODE_PRIVATE);
        isFav = preference.getBoolean(itemId, false);
        favMenu = menu.findItem(R.id.detailFav);
        naviconMenu = menu.findItem(R.id.detailNavicon);
        // Both items are shown only for shop details.
        if (!typeOfWeb.equals(MainActivity.typeShopDetail)) {
            favMenu.setVisible(false);
            naviconMenu.setVisible(false);
        } else {
            favMenu.setTitle(isFav ? "お気に入り解除" : "お気に入り登録");
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void openNavicon() {
        try {
            PackageManager pm = getApplicationContext().getPackageManager();
            // latitude and longitude go into the URI as they are, the title encoded; missing
            // extras give "0.0,0.0" and "null".
            Uri uri = Uri.parse("navicon://navicon.denso.co.jp/setPOI?ver=1.3&ll=" + latitude + "," + longitude + "&appName=YOUR_NAVICON_APP_NAME&title=" + Uri.encode(title));
            Intent naviconIntent = new Intent(Intent.ACTION_VIEW, uri);
            // Checking for a resolving activity first avoids the ActivityNotFoundException that
            // startActivity would throw when nothing handles the scheme; with no handler a toast
            // is shown.
            List<ResolveInfo> appList = pm.queryIntentActivities(naviconIntent, 0);
            if (appList.size() > 0) {
                startActivity(naviconIntent);
            } else {
                Toast.makeText(DetailActivity.this, "NaviConがインストールされていません", Toast.LENGTH_SHORT)
                        .show();
            }
        } catch(Exception e) {
            // Any exception's text goes into the detailText view rather than a toast.
            TextView tv = findViewById(R.id.detailText);
            tv.setText(e.toString());
        }
    }

    private void toggleFavorite() {
        // Flips this item's flag and writes the new state to isFavOn, plus favID and favChanged,
        // in one edit.
        SharedPreferences preference = getSharedPreferences("sobaPrefFav", Context.MODE_PRIVATE);
        boolean isFav = preference.getBoolean(itemId, false);
        SharedPreferences.Editor editor = preference.edit();
        if(isFav) {
            editor.putBoolean(itemId, false);
            editor.putBoolean("isFavOn", false);
        } else {
            editor.putBoolean(itemId, true);
            editor.putBoolean("isFavOn", true);
        }
        editor.putString("favID", itemId);
        editor.putBoolean("favChanged", true);
        // apply updates the in-memory preferences at once and writes to disk later, so
        // loadFavorites below already sees the new flag.
        editor.apply();
        MainActivity.shopRepository.loadFavorites();
    }

}
