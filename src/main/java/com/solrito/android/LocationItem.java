/*
 * One location record filled by field assignment; the boolean helpers inspect the subtitle text,
 * and isOpenMajorChain, isOpenEveryDay, isNotClosed and is24Hours all reject subtitles containing
 * the marker that isClosed tests for.
 */
package com.solrito.android;

import com.google.android.gms.maps.model.LatLng;

public class LocationItem {
    Integer index;
    public String stationId;
    public String title;
    String subtitle;
    String floorLevel;
    Boolean hidden;
    /**
     * Boolean wrapper left null until setFavorite is called.
     */
    Boolean favorite;
    LatLng latLng;

    Boolean isOpenMajorChain() {
        // The id test is case-insensitive: e.g. JR12 lowers to jr12 and passes by its prefix.
        String lowerId = this.stationId.toLowerCase();
        return (lowerId.startsWith("c") || lowerId.endsWith("c") || lowerId.startsWith("jr"))
                && !this.subtitle.contains("閉店");
    }

    Boolean isClosed() {
        return this.subtitle.contains("閉店");
    }

    Boolean isOpenEveryDay() {
        return this.subtitle.contains("無休") && !this.subtitle.contains("閉店");
    }

    Boolean isNotClosed() {
        return !this.subtitle.contains("閉店");
    }

    Boolean is24Hours() {
        return this.subtitle.contains("24時間") && !this.subtitle.contains("閉店");
    }

    Integer getIndex() {
        return index;
    }

    Boolean isFavorite() {
        return favorite;
    }

    LatLng getLatLng() {
        return this.latLng;
    }

    Boolean isHidden() {
        return this.hidden;
    }

    String getSubtitle() {
        return this.subtitle;
    }

    String getTitle() {
        return this.title;
    }

    void setFavorite(Boolean value) {
        this.favorite = value;
    }
}
