// Stand-in for Google Maps' Marker: a marker the stand-in GoogleMap keeps; its info window is shown
// in the map's plain view.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;
    private LatLng position;
    private boolean infoWindowShown;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.title = options.title;
        this.snippet = options.snippet;
        this.icon = options.icon;
        this.position = options.position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    /**
     * Only stored: an open info window stays centred in the view instead of following the marker
     * as in Google Maps.
     */
    public void setPosition(LatLng position) {
        this.position = position;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void showInfoWindow() {
        // The window is asked for first and counted as shown only then, as the map's own renderer
        // does, so an adapter that re-shows a shown window from inside getInfoWindow does not loop.
        map.showInfoWindow(this);
        infoWindowShown = true;
    }

    public void hideInfoWindow() {
        if (infoWindowShown) {
            infoWindowShown = false;
            map.hideInfoWindow(this);
        }
    }

    public void remove() {
        hideInfoWindow();
        map.removeMarker(this);
    }
}
