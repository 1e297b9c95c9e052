/*
 * Holds a final id, name and image and a Location built from raw coordinates. It also has two
 * public screen coordinates that any code may write.
 */
package pt.aldalor.encontrorenal2020._libraries.augmented_reality.model;

import android.location.Location;

import pt.aldalor.backend.database.tables.image.Image;

/**
 * An interest point shown in the AR view: its id, name, first image and position. x and y hold
 * where AROverlayView last drew it on screen.
 */
public class ARPoint {
    private final int id;
    private final String name;
    private final Image image;
    private final Location location;

    /**
     * Public and mutable; 0 until first written.
     */
    public float x;
    public float y;

    public ARPoint(int id, String name, Image image, double lat, double lon, double altitude) {
        this.id = id;
        this.name = name;
        this.image = image;
        // The provider name is only a label: this Location is built by hand, not from a fix, and
        // its altitude is in metres.
        location = new Location("ARPoint");
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAltitude(altitude);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Image getImage() {
        return image;
    }

    public Location getLocation() {
        return location;
    }

    /**
     * Metres, rounded, from the given position to this point.
     */
    public int getDistance(Location from) {
        // distanceTo gives float metres, and Math.round turns 12.5 into 13 and 12.4 into 12.
        return Math.round(location.distanceTo(from));
    }
}
