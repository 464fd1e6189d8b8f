/*
 * Holds the in-memory location list with title lookups and a favorites list. An item's index
 * matches its position as long as items are only appended through addLocation, which numbers them
 * in order. Favorites are built lazily from the sobaPrefFav flags keyed by stationId, sorted by
 * title, and rebuilt by every loadFavorites call.
 */
package com.solrito.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

class LocationList {

    private Integer nextIndex = 0;
    List<LocationItem> locations;
    private Context context;

    private List<LocationItem> favorites;

    LocationList(Context context) {
        this.context = context;
        this.locations = new ArrayList<>();

        // dummyのとき id="topOfListDummyID" としておく
        LocationItem loc = new LocationItem();
        loc.stationId = "topOfListDummyID";
        loc.title = "- - - - 表を閉じる - - - -";

        this.favorites = null;
    }

    private void clearFavorites () {
        favorites.clear();
        favorites = null;
    }

    void addLocation(LocationItem loc) {
        loc.index = nextIndex;
        locations.add(loc);
        nextIndex ++;
    }

    /**
     * Returns the index of the first exact title match, or -1 when none matches; getLatLng takes
     * that index.
     */
    Integer findIdByTitle(String title) {
        Iterator<LocationItem> itr = locations.iterator();

        while(itr.hasNext()) {
            LocationItem loc = itr.next();
            if (loc.title.equals(title)) {
                return loc.index;
            }
        }
        return -1;
    }
    LatLng getLatLng(Integer index) {
        return locations.get(index) != null ?
                locations.get(index).latLng : null;
    }

    List<LocationItem> getFavorites () {
        if (favorites == null) {
            loadFavorites();
        }
        return favorites;
    }

    List<LocationItem> searchByTitle(String str) {
        List<LocationItem> titleList = new ArrayList<>();
        Iterator<LocationItem> itr = locations.iterator();

        while(itr.hasNext()) {
            LocationItem loc = itr.next();
            // An empty search string matches every title; items that MainActivity.isHiddenItem
            // rejects are left out, and results are sorted by title.
            if (loc.title.contains(str) &&
                    !MainActivity.isHiddenItem(loc)) {
                titleList.add(loc);
            }
        }

        Collections.sort(titleList, new TitleComparator());
        return titleList;
    }
    LocationItem findByTitle(String title) {
        Iterator<LocationItem> itr = locations.iterator();

        while(itr.hasNext()) {
            LocationItem loc = itr.next();
            if (loc.title.equals(title)) {
                return loc;
            }
        }
        return null;
    }
    void loadFavorites() {
        // お気に入りリストを設定する
        if (favorites != null) {
            clearFavorites();
        }
        favorites = new ArrayList<>();
        SharedPreferences fp = context.getSharedPreferences("sobaPrefFav", Context.MODE_PRIVATE);
        for (LocationItem loc : locations) {
            if (fp.getBoolean(loc.stationId, false)) {
                loc.setFavorite(true);
                favorites.add(loc);
            }
        }
        Collections.sort(favorites, new TitleComparator());
    }
    static public class TitleComparator implements Comparator<LocationItem> {
        public int compare(LocationItem loc1, LocationItem loc2) {
            // Plain String.compareTo, so ordering follows UTF-16 code units rather than locale
            // collation; titles must be non-null.
            return (loc1.getTitle().compareTo(loc2.getTitle()));
        }
    }
}
