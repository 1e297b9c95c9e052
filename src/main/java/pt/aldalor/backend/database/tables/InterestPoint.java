/*
 * Describes a located point that Gson reads from JSON and ORMLite stores in the "InterestPoint"
 * table, with coordinates and location kept as strings. Besides the JSON fields it keeps two local
 * values, a file path and a distance in metres, and getDistance turns the distance into a display
 * label. Unlike InfoItem it has no Parcel support.
 */
package pt.aldalor.backend.database.tables;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.DecimalFormat;

@DatabaseTable(tableName = "InterestPoint")
@SuppressWarnings("unused")
public class InterestPoint extends Item {

    /**
     * These hide the same-named constants in Item and name columns for queries. ORDER_VALUE_POINT
     * matches the orderValue field.
     */
    public static final String CREATED = "createdOn";
    public static final String LAST_UPDT = "lastUpdate";
    public static final String TAG = "tag";
    public static final String ORDER_VALUE_POINT = "orderValue";

    @SerializedName("LATITUDE")
    @DatabaseField
    private String latitude;

    @SerializedName("LONGITUDE")
    @DatabaseField
    private String longitude;

    @SerializedName("LOCATION")
    @DatabaseField
    private String location;

    @SerializedName("LAST_UPDATE_ON")
    @DatabaseField
    private String lastUpdate;

    @SerializedName("SUMMARY")
    @DatabaseField
    private String summary;

    @SerializedName("MARKER")
    @DatabaseField
    private String pointMarker;

    @SerializedName("ORDER_VALUE")
    @DatabaseField
    private Integer orderValue;

    @SerializedName("THEME")
    @DatabaseField
    private String theme;

    @SerializedName("THEMEID")
    @DatabaseField
    private String themeId;

    /**
     * Package-private and stored as a column, so a saved distance is read back with the row.
     */
    @DatabaseField
    double distance;

    @DatabaseField
    private String pathToFile;

    @SerializedName("OPT1")
    @DatabaseField
    private String option1;

    @SerializedName("OPT2")
    @DatabaseField
    private String option2;

    @SerializedName("OPT3")
    @DatabaseField
    private String option3;

    @SerializedName("OPT4")
    @DatabaseField
    private String option4;


    public String getPathToFile() {
        return pathToFile;
    }

    public void setPathToFile(String pathToFile) {
        this.pathToFile = pathToFile;
    }


    /**
     * Above 1000 the distance shows in kilometres with one decimal, so 1500 gives "1.5km";
     * DecimalFormat follows the default locale, so the separator may be a comma. Exactly 0 gives
     * an empty string. Anything else is truncated to whole metres, so 1000 gives "1000m" and 250.7
     * gives "250m".
     */
    public String getDistance() {
        if (distance > 1000) {
            return new DecimalFormat("#.0").format(distance / 1000) + "km";
        } else if (distance == 0) {
            return "";
        } else {
            return ((int) distance) + "m";
        }
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getSummary() {
        return summary == null ? "" : summary;
    }

    /**
     * Unlike getPointMarker, this replaces null with an empty string.
     */
    public String getMarker() {
        return pointMarker == null ? "" : pointMarker;
    }

    public String getPointMarker() {
        return pointMarker;
    }

    public String getLocation() {
        return location;
    }

}
