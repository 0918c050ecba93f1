// Stand-in for Google Maps v1 (com.google.android.maps.ItemizedOverlay), which no registry serves:
// keeps the items that populate() asks createItem() for, draws their markers and finds the
// tapped item by the marker's bounds.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    private final Drawable defaultMarker;
    private final List<Item> items = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    protected static Drawable boundCenterBottom(Drawable d) {
        d.setBounds(-d.getIntrinsicWidth() / 2, -d.getIntrinsicHeight(), d.getIntrinsicWidth() / 2, 0);
        return d;
    }

    protected static Drawable boundCenter(Drawable d) {
        d.setBounds(-d.getIntrinsicWidth() / 2, -d.getIntrinsicHeight() / 2, d.getIntrinsicWidth() / 2,
                d.getIntrinsicHeight() / 2);
        return d;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    protected final void populate() {
        items.clear();
        int n = size();
        for (int i = 0; i < n; i++) {
            items.add(createItem(i));
        }
    }

    public Item getItem(int position) {
        return items.get(position);
    }

    private Drawable markerOf(Item item) {
        Drawable d = item.getMarker(0);
        return d != null ? d : defaultMarker;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow) {
            return;
        }
        Point p = new Point();
        for (Item item : items) {
            Drawable d = markerOf(item);
            if (d == null) {
                continue;
            }
            mapView.getProjection().toPixels(item.getPoint(), p);
            canvas.save();
            canvas.translate(p.x, p.y);
            d.draw(canvas);
            canvas.restore();
        }
    }

    protected boolean onTap(int index) {
        return false;
    }

    @Override
    public boolean onTap(GeoPoint tapped, MapView mapView) {
        Point tp = mapView.getProjection().toPixels(tapped, null);
        Point p = new Point();
        for (int i = items.size() - 1; i >= 0; i--) {
            Item item = items.get(i);
            Drawable d = markerOf(item);
            if (d == null) {
                continue;
            }
            mapView.getProjection().toPixels(item.getPoint(), p);
            Rect b = d.getBounds();
            if (b.contains(tp.x - p.x, tp.y - p.y)) {
                return onTap(i);
            }
        }
        return false;
    }
}
