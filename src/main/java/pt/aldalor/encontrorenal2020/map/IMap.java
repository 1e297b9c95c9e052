package pt.aldalor.encontrorenal2020.map;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.List;

/**
 * A map that draws a GPX route.
 */
public interface IMap {

    /**
     * Draws the route and fits the camera to its bounds.
     */
    void putGPXPointsinMap(List<LatLng> route, LatLngBounds bounds);

    /**
     * Draws the route, moving the camera to its bounds only when update is true. May be called
     * from a background thread.
     */
    void putGPXPointsinMap(Boolean update, LatLngBounds bounds, List<LatLng> route);
}
