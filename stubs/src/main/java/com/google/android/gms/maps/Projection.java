// Stand-in for Google Maps' Projection: a plain linear projection around the camera target, with
// 256 * 2^zoom pixels for 360 degrees and the target in the middle of the map's view.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final LatLng target;
    private final double pixelsPerDegree;
    private final int centerX;
    private final int centerY;

    Projection(LatLng target, float zoom, int width, int height) {
        this.target = target;
        // Latitude is scaled linearly like longitude, not by Mercator as in Google Maps; zoom 2
        // gives 1024/360 ≈ 2.84 px per degree.
        this.pixelsPerDegree = 256 * Math.pow(2, zoom) / 360;
        this.centerX = width / 2;
        this.centerY = height / 2;
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(centerX + (location.longitude - target.longitude) * pixelsPerDegree),
                (int) Math.round(centerY - (location.latitude - target.latitude) * pixelsPerDegree));
    }

    public LatLng fromScreenLocation(Point point) {
        return new LatLng(target.latitude - (point.y - centerY) / pixelsPerDegree,
                target.longitude + (point.x - centerX) / pixelsPerDegree);
    }
}
