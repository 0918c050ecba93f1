// Stand-in for android-mapviewballoons (com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay),
// which no registry serves: a tapped item is reported to onBalloonTap as if its balloon were
// tapped; no balloon view is drawn.
package com.readystatesoftware.mapviewballoons;

import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {
    public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
        super(defaultMarker);
    }

    /** No balloon is drawn, so its offset is not kept. */
    public void setBalloonBottomOffset(int pixels) {
    }

    protected boolean onBalloonTap(int index) {
        return false;
    }

    @Override
    protected final boolean onTap(int index) {
        return onBalloonTap(index);
    }
}
