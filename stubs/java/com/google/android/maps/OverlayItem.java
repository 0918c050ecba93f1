// Stand-in for Google Maps v1 (com.google.android.maps.OverlayItem), which no registry serves:
// a point with a title; it has no marker of its own, so its overlay draws the default one.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {
    protected final GeoPoint mPoint;
    protected final String mTitle;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        this.mPoint = point;
        this.mTitle = title;
    }

    public GeoPoint getPoint() {
        return mPoint;
    }

    public String getTitle() {
        return mTitle;
    }

    public Drawable getMarker(int stateBitset) {
        return null;
    }
}
