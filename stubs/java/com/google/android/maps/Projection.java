// Stand-in for Google Maps v1 (com.google.android.maps.Projection), which no registry serves:
// a plain equirectangular projection around the MapView's centre at its zoom level.
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
    private final MapView mapView;

    Projection(MapView mapView) {
        this.mapView = mapView;
    }

    /** Microdegrees per pixel at the current zoom (256-pixel world at zoom 0). */
    private double scale() {
        return 360e6 / (256.0 * (1 << mapView.zoom));
    }

    public Point toPixels(GeoPoint in, Point out) {
        if (out == null) {
            out = new Point();
        }
        GeoPoint c = mapView.getMapCenter();
        out.x = (int) Math.round(mapView.getWidth() / 2.0 + (in.getLongitudeE6() - c.getLongitudeE6()) / scale());
        out.y = (int) Math.round(mapView.getHeight() / 2.0 - (in.getLatitudeE6() - c.getLatitudeE6()) / scale());
        return out;
    }

    public GeoPoint fromPixels(int x, int y) {
        GeoPoint c = mapView.getMapCenter();
        int lat = (int) Math.round(c.getLatitudeE6() - (y - mapView.getHeight() / 2.0) * scale());
        int lon = (int) Math.round(c.getLongitudeE6() + (x - mapView.getWidth() / 2.0) * scale());
        return new GeoPoint(lat, lon);
    }
}
