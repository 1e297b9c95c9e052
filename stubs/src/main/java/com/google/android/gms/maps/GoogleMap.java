// Stand-in for Google Maps' GoogleMap: no map is drawn; it keeps the markers, lines, camera, settings
// and listeners it is given, and shows a marker's info window (from the InfoWindowAdapter, with the
// click and long-click listeners) in the SupportMapFragment's plain view.
package com.google.android.gms.maps;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The my-location flag and the my-location button listener are stored but never used, and markers,
 * icons and lines never appear on screen, whereas Google Maps draws them and calls the listener
 * when its button is tapped.
 */
public class GoogleMap {

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnInfoWindowLongClickListener {
        void onInfoWindowLongClick(Marker marker);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    private final FrameLayout view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;
    private final int[] padding = new int[4];
    private boolean myLocationEnabled;
    private OnMyLocationButtonClickListener myLocationButtonClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnInfoWindowLongClickListener infoWindowLongClickListener;
    private Marker infoWindowMarker;
    private View infoWindow;

    GoogleMap(FrameLayout view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationButtonClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    /** Called by Marker.remove: the marker leaves the map. */
    public void removeMarker(Marker marker) {
        markers.remove(marker);
    }

    /** The stand-in's own: the markers added so far (the real map only draws them). */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnInfoWindowLongClickListener(OnInfoWindowLongClickListener listener) {
        infoWindowLongClickListener = listener;
    }

    /**
     * Only stored: neither camera fits nor the Projection use it, while Google Maps shifts the
     * map's centre and fit area by this padding.
     */
    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.bounds == null) {
            target = update.target;
            zoom = update.zoom;
            return;
        }
        LatLngBounds bounds = update.bounds;
        int width = update.width > 0 ? update.width : view.getWidth();
        int height = update.height > 0 ? update.height : view.getHeight();
        target = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
                (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
        double latSpan = Math.max(bounds.northeast.latitude - bounds.southwest.latitude, 1e-6);
        double lngSpan = Math.max(bounds.northeast.longitude - bounds.southwest.longitude, 1e-6);
        double pixelsPerDegree = Math.min((width - 2 * update.padding) / lngSpan, (height - 2 * update.padding) / latSpan);
        // Zoom follows this package's linear Projection rather than Mercator and is clamped to
        // 0..21. For example, a box 0.01° wide in 720 px with no padding gives 72000 px per
        // degree, and log2(72000 × 360 / 256) ≈ 16.6.
        zoom = (float) Math.max(0, Math.min(21, Math.log(pixelsPerDegree * 360 / 256) / Math.log(2)));
    }

    /** No animation is drawn, so the camera simply moves. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Projection getProjection() {
        return new Projection(target, zoom, view.getWidth(), view.getHeight());
    }

    /** Called by Marker.showInfoWindow: puts the marker's window in the map's view. */
    public void showInfoWindow(Marker marker) {
        if (infoWindowMarker != null && infoWindowMarker != marker) {
            infoWindowMarker.hideInfoWindow();
        }
        View window = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(marker) : null;
        if (window == null && infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoContents(marker);
        }
        if (window == null) {
            TextView title = new TextView(view.getContext());
            title.setText(marker.getTitle());
            window = title;
        }
        // The window stays a live view, so its child views get their own touches, while Google
        // Maps draws it as a still image that takes only whole-window clicks. The window is also
        // centred rather than above the marker, and the fallback shows no snippet.
        window.setOnClickListener(v -> {
            if (infoWindowClickListener != null) {
                infoWindowClickListener.onInfoWindowClick(marker);
            }
        });
        window.setOnLongClickListener(v -> {
            if (infoWindowLongClickListener != null) {
                infoWindowLongClickListener.onInfoWindowLongClick(marker);
            }
            return true;
        });
        if (infoWindow != null) {
            view.removeView(infoWindow);
        }
        infoWindow = window;
        infoWindowMarker = marker;
        view.addView(window, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /** Called by Marker.hideInfoWindow: takes the marker's window out of the map's view. */
    public void hideInfoWindow(Marker marker) {
        if (marker == infoWindowMarker) {
            view.removeView(infoWindow);
            infoWindow = null;
            infoWindowMarker = null;
        }
    }
}
