/*
 * Static math with no state. WSG84toECEF places a geodetic position in Earth-centred metres.
 * ECEFtoENU turns the difference of two such positions into east, north and up metres around the
 * viewer. Callers convert both the viewer and the point to ECEF first, then pass both arrays
 * together with the viewer's Location.
 */
package pt.aldalor.encontrorenal2020._libraries.augmented_reality.helper;

import android.location.Location;

/**
 * WGS84 conversions: geodetic position to Earth-centred Earth-fixed (ECEF) metres, and ECEF to
 * East-North-Up (ENU) metres around the viewer.
 */
public class LocationHelper {
    // WGS84 ellipsoid: semi-major axis a and semi-minor axis b, in metres, and its eccentricity
    // squared, e2 = 1 - b^2 / a^2.
    private static final double WGS84_A = 6378137.0;
    private static final double WGS84_B = 6356752.314245;
    /**
     * ≈ 0.00669438.
     */
    private static final double WGS84_E2 = 1 - (WGS84_B * WGS84_B) / (WGS84_A * WGS84_A);

    /**
     * ECEF x, y, z in metres of a latitude, longitude and altitude.
     */
    public static float[] WSG84toECEF(Location location) {
        double lat = Math.toRadians(location.getLatitude());
        double lon = Math.toRadians(location.getLongitude());
        double h = location.getAltitude();

        double sinLat = Math.sin(lat);
        double cosLat = Math.cos(lat);
        // Prime vertical radius of curvature at this latitude.
        double n = WGS84_A / Math.sqrt(1 - WGS84_E2 * sinLat * sinLat);

        // The x axis passes through latitude 0, longitude 0; y through longitude 90° east; z
        // through the north pole. For example, latitude 0, longitude 0, altitude 0 gives (6378137,
        // 0, 0).
        return new float[]{
                (float) ((n + h) * cosLat * Math.cos(lon)),
                (float) ((n + h) * cosLat * Math.sin(lon)),
                (float) ((n * (1 - WGS84_E2) + h) * sinLat)};
    }

    /**
     * East, north and up metres of ecefPOI seen from the current location (whose ECEF is
     * ecefCurrentLocation), with w = 1 so the result can be multiplied by a 4x4 matrix.
     */
    public static float[] ECEFtoENU(Location currentLocation, float[] ecefCurrentLocation, float[] ecefPOI) {
        double lat = Math.toRadians(currentLocation.getLatitude());
        double lon = Math.toRadians(currentLocation.getLongitude());
        double sinLat = Math.sin(lat);
        double cosLat = Math.cos(lat);
        double sinLon = Math.sin(lon);
        double cosLon = Math.cos(lon);

        // The inputs are floats near 6.4 million, where float steps are 0.5 m, so these
        // differences carry about half a metre of rounding.
        double dx = ecefPOI[0] - ecefCurrentLocation[0];
        double dy = ecefPOI[1] - ecefCurrentLocation[1];
        double dz = ecefPOI[2] - ecefCurrentLocation[2];

        // These are the rows of the ECEF-to-ENU rotation at the viewer's latitude and longitude.
        // At latitude 0, longitude 0, a point 100 m further along y gives east 100, north 0, up 0.
        double east = -sinLon * dx + cosLon * dy;
        double north = -sinLat * cosLon * dx - sinLat * sinLon * dy + cosLat * dz;
        double up = cosLat * cosLon * dx + cosLat * sinLon * dy + sinLat * dz;

        return new float[]{(float) east, (float) north, (float) up, 1};
    }
}
