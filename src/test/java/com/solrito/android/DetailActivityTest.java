/*
 * Robolectric tests of the detail screen. The screen is reached either by tapping a marker's info
 * window on a freshly launched main screen or by starting it directly with a typeOfWeb extra. Each
 * test checks what the screen's web view last loaded, the menu items after a forced menu rebuild,
 * the activity it started and the result it set. Type 1 shows a shop by its ID, while types 2, 3
 * and 5 load pages that don't depend on a shop.
 */
package com.solrito.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class DetailActivityTest {
    /**
     * Taps the info window of the shop's marker on the main screen and opens what it starts.
     */
    private static DetailActivity openShop(String title) throws Exception {
        // Launcher resets MainActivity's static state and waits for the location update, so all
        // markers are drawn before they are searched.
        MainActivity main = (MainActivity) Launcher.launch().get();
        for (Marker marker : MainActivity.googleMap.markers) {
            if (marker.getTitle().equals(title)) {
                MainActivity.googleMap.onInfoWindowClickListener.onInfoWindowClick(marker);
            }
        }
        // Robolectric only records started activities, so the intent from the info-window tap is
        // replayed into a separately built DetailActivity.
        return open(shadowOf(main).getNextStartedActivityForResult().intent);
    }

    private static DetailActivity open(Intent intent) {
        return Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
    }

    private static Intent page(int typeOfWeb) {
        return new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class).putExtra("typeOfWeb", typeOfWeb);
    }

    private static String loadedUrl(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.detailWebView)).getLastLoadedUrl();
    }

    private static MenuItem menuItem(Activity activity, int id) {
        // Rebuilding the menu is posted to the main looper. Idling runs that rebuild before the
        // toolbar menu is read, so titles and visibility reflect the current state.
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(R.id.detailToolbar)).getMenu().findItem(id);
    }

    @Test
    public void shopPageLoadsItsAssetOrNoDataAndLogsTheEvent() throws Exception {
        DetailActivity activity = openShop("駅そば 東京駅ホーム");
        assertEquals("file:///android_asset/detail/jr003.html", loadedUrl(activity));
        assertFalse(activity.isFinishing());
        // The first line logged under the analytics tag must carry the shop's id, which shows that
        // opening the shop logged an event.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.contains("item_id=jr003"));

        // A type 1 page for this ID falls back to the no-data asset.
        assertEquals("file:///android_asset/nodata.html", loadedUrl(open(page(1).putExtra("ID", "s002"))));
    }

    @Test
    public void favouriteToggleFlipsTheFlagAndTheMainScreensFavourites() throws Exception {
        DetailActivity activity = openShop("そば処 丸の内");
        // Before any tap the favourite item shows one title. After a tap it must show the other.
        assertEquals("お気に入り登録", menuItem(activity, R.id.detailFav).getTitle().toString());

        shadowOf(activity).clickMenuItem(R.id.detailFav);
        SharedPreferences favourites =
                activity.getSharedPreferences("sobaPrefFav", Context.MODE_PRIVATE);
        // One tap both stores the favourite under the shop's id and updates the main screen's
        // repository, which then holds exactly one favourite.
        assertTrue(favourites.getBoolean("s001", false));
        assertEquals("s001", favourites.getString("favID", null));
        assertTrue(favourites.getBoolean("isFavOn", false));
        assertTrue(favourites.getBoolean("favChanged", false));
        assertEquals(1, MainActivity.shopRepository.getFavorites().size());
        assertEquals("お気に入り解除", menuItem(activity, R.id.detailFav).getTitle().toString());

        shadowOf(activity).clickMenuItem(R.id.detailFav);
        // The default of true means a missing key would also fail, so the flag must actually be
        // stored as false.
        assertFalse(favourites.getBoolean("s001", true));
        assertEquals(0, MainActivity.shopRepository.getFavorites().size());

        DetailActivity info = open(page(2));
        assertFalse(menuItem(info, R.id.detailFav).isVisible());
        assertFalse(menuItem(info, R.id.detailNavicon).isVisible());
    }

    @Test
    public void naviConStartsWhenInstalledElseToasts() throws Exception {
        DetailActivity activity = openShop("そば処 丸の内");
        shadowOf(activity).clickMenuItem(R.id.detailNavicon);
        // With nothing installed to handle the navigation link, the tap ends in a toast.
        assertEquals("NaviConがインストールされていません", ShadowToast.getTextOfLatestToast());

        // The expected link carries the shop's coordinates and its URL-encoded title. Registering
        // a resolver for exactly this VIEW intent lets the second tap start it.
        Uri uri = Uri.parse("navicon://navicon.denso.co.jp/setPOI?ver=1.3&ll=35.683,139.7655"
                + "&appName=YOUR_NAVICON_APP_NAME&title=" + Uri.encode("そば処 丸の内"));
        ResolveInfo navicon = new ResolveInfo();
        navicon.activityInfo = new ActivityInfo();
        navicon.activityInfo.packageName = "navicon.app";
        navicon.activityInfo.name = "Navi";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, uri), navicon);
        shadowOf(activity).clickMenuItem(R.id.detailNavicon);
        assertEquals(uri, shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void returnAndUpFinishWithOk() throws Exception {
        // The return item and the Up arrow must end the screen the same way, handing back the very
        // intent it was started with.
        int[] items = {R.id.detailReturn, android.R.id.home};
        for (int item : items) {
            DetailActivity activity = openShop("そば処 丸の内");
            shadowOf(activity).clickMenuItem(item);
            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            assertSame(activity.getIntent(), shadowOf(activity).getResultIntent());
        }
    }

    @Test
    public void pagesStayOpenAndFacebookHandsLinksOn() {
        DetailActivity info = open(page(2));
        assertEquals("file:///android_asset/index.html", loadedUrl(info));
        assertFalse(info.isFinishing());
        DetailActivity twitter = open(page(3));
        assertEquals("file:///android_asset/twitter.html", loadedUrl(twitter));
        assertFalse(twitter.isFinishing());

        // Type 5 loads a remote page instead of an asset and stays open with RESULT_OK already
        // set.
        DetailActivity facebook = open(page(5));
        assertEquals("https://www.facebook.com/examplepage/", loadedUrl(facebook));
        assertFalse(facebook.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(facebook).getResultCode());
        WebView web = facebook.findViewById(R.id.detailWebView);
        // A link followed inside that page is handed to a separately started activity whose data
        // is the link.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.org/post");
        assertEquals(Uri.parse("https://example.org/post"), shadowOf(facebook).getNextStartedActivity().getData());
    }
}
