/*
 * An ItemizedOverlay that always holds exactly one marker, placed at the point given to the
 * constructor.
 */
package jp.ne.calmebex.twipple.tweet.detail;

import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

class TweetMapOverlay extends ItemizedOverlay<OverlayItem> {
    private OverlayItem drawItem;

    public TweetMapOverlay(Drawable defaultMarker, GeoPoint point) {
        // boundCenterBottom anchors the bottom center of the marker on the point.
        super(boundCenterBottom(defaultMarker));

        this.drawItem = new OverlayItem(point, "", "");

        // populate must run after drawItem is set, because it reads size() and createItem().
        populate();
    }

    @Override
    protected OverlayItem createItem(int i) {
        return drawItem;
    }

    @Override
    public int size() {
        return 1;
    }

}
