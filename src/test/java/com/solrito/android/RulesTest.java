/*
 * Checks the shop filter and view-range rules of MainActivity and the search and favourites of
 * LocationList against small hand-built shops. MainActivity.filterFlags and MainActivity.zoomLevel
 * are static, so each block sets them right before its assertions and later tests see whatever was
 * set last. The list test writes the "sobaPrefFav" preferences and expects getFavorites to keep
 * its earlier result until loadFavorites is called.
 */
package com.solrito.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(AppTestRunner.class)
public class RulesTest {
    /**
     * Every shop is visible and sits at the same point, so each filter assertion turns only on the
     * id, title and subtitle passed in.
     */
    private static LocationItem shop(String id, String title, String subtitle) {
        LocationItem item = new LocationItem();
        item.stationId = id;
        item.title = title;
        item.subtitle = subtitle;
        item.hidden = false;
        item.latLng = new LatLng(35.68, 139.76);
        return item;
    }

    @Test
    public void filterKeepsAShopThatMatchesAnyEnabledCategory() {
        // With these six flags, the "閉店" subtitle is dropped while a plain opening-hours subtitle
        // is kept.
        MainActivity.filterFlags = new boolean[]{true, true, true, false, true, false};
        assertTrue(MainActivity.isExcludedByFilter(shop("s1", "a", "閉店")));
        assertFalse(MainActivity.isExcludedByFilter(shop("s1", "a", "11:00-20:00")));

        // With only the second flag on, "無休" alone is dropped but "無休 24時間" is kept, so the second
        // flag keeps a shop only when its subtitle also has "24時間".
        MainActivity.filterFlags = new boolean[]{false, true, false, false, false, false};
        assertFalse(MainActivity.isExcludedByFilter(shop("s1", "a", "無休 24時間")));
        assertTrue(MainActivity.isExcludedByFilter(shop("s1", "a", "無休")));

        // Every day counts only for a shop that is no chain or station shop.
        MainActivity.filterFlags = new boolean[]{true, false, false, false, false, false};
        assertTrue(MainActivity.isExcludedByFilter(shop("jr1", "a", "無休")));
        assertTrue(MainActivity.isExcludedByFilter(shop("s1c", "a", "無休")));

        // "Other" is only a shop of none of the four kinds.
        MainActivity.filterFlags = new boolean[]{false, false, false, false, true, false};
        assertFalse(MainActivity.isExcludedByFilter(shop("s1", "a", "11:00-20:00")));
        assertTrue(MainActivity.isExcludedByFilter(shop("c1", "a", "11:00-20:00")));
        assertTrue(MainActivity.isExcludedByFilter(shop("s1", "a", "24時間 閉店")));
    }

    @Test
    public void viewRangeShrinksWithZoomAndNearbyIsATenthOfADegree() {
        // get() without create() gives the activity before onCreate has run, so the two range
        // checks must not depend on state that onCreate sets up.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        LatLng centre = new LatLng(35.68, 139.76);
        // At zoom 14 an offset of 0.0095 degrees on both axes is inside and 0.0105 in latitude is
        // outside, so the half-range lies between those two values.
        MainActivity.zoomLevel = 14;
        assertTrue(activity.isWithinView(centre, new LatLng(35.6895, 139.7695)));
        assertFalse(activity.isWithinView(centre, new LatLng(35.6905, 139.76)));
        // At zoom 16 even 0.0007 degrees is outside, so the range is narrower at higher zoom.
        MainActivity.zoomLevel = 16;
        assertFalse(activity.isWithinView(centre, new LatLng(35.6807, 139.76)));
        MainActivity.zoomLevel = 12;
        assertTrue(activity.isWithinView(centre, new LatLng(35.77, 139.85)));
        // A null centre gives false rather than throwing.
        assertFalse(activity.isWithinView(null, centre));

        // An offset of 0.09 degrees on both axes is nearby, but 0.10 in longitude alone is not.
        assertTrue(activity.isNearby(centre, new LatLng(35.77, 139.85)));
        assertFalse(activity.isNearby(centre, new LatLng(35.68, 139.86)));
        assertFalse(activity.isNearby(centre, null));
    }

    @Test
    public void listSearchesTitlesInOrderAndRebuildsFavouritesFromPreferences() {
        Context context = RuntimeEnvironment.getApplication();
        LocationList list = new LocationList(context);
        list.addLocation(shop("s1", "そば b", ""));
        list.addLocation(shop("s2", "そば a", ""));
        LocationItem header = shop("s3", "そば c", "");
        header.hidden = true;
        // The hidden item matches the search word too, so the count of 2 below shows that search
        // skips hidden items.
        list.addLocation(header);

        // "そば a" comes first although it was added second, so results are sorted by title and not
        // by insertion.
        List found = list.searchByTitle("そば");
        assertEquals(2, found.size());
        assertEquals("そば a", ((LocationItem) found.get(0)).title);
        // The id is the insertion index, 1 for the second item added, not the position in the
        // sorted search result; an absent title gives -1.
        assertEquals(1, (int) list.findIdByTitle("そば a"));
        assertEquals(-1, (int) list.findIdByTitle("うどん"));

        context.getSharedPreferences("sobaPrefFav", Context.MODE_PRIVATE).edit().putBoolean("s1", true).apply();
        assertEquals(1, list.getFavorites().size());
        // The second write is not seen, because getFavorites keeps the list it already built until
        // loadFavorites rebuilds it from the preferences.
        context.getSharedPreferences("sobaPrefFav", Context.MODE_PRIVATE).edit().putBoolean("s2", true).apply();
        assertEquals(1, list.getFavorites().size());
        list.loadFavorites();
        // s1 was written first, yet the rebuilt list starts with s2's title "そば a".
        assertEquals("そば a", list.getFavorites().get(0).title);
        assertEquals(2, list.getFavorites().size());
    }
}
