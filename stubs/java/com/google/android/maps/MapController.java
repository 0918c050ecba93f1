// Stand-in for Google Maps v1 (com.google.android.maps.MapController), which no registry serves:
// sets the centre and zoom kept by the MapView stand-in.
package com.google.android.maps;

public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void setCenter(GeoPoint point) {
        mapView.center = point;
        mapView.invalidate();
    }

    public int setZoom(int zoomLevel) {
        mapView.zoom = Math.max(1, Math.min(MapView.MAX_ZOOM, zoomLevel));
        mapView.invalidate();
        return mapView.zoom;
    }
}
