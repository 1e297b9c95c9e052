/*
 * Carries a session from the server's JSON (by its Gson names) into the Calendar table (its
 * ORMLite fields), and between screens as a Parcelable. The Parcel constructor and writeToParcel
 * must keep the same field order, starting with Item's own fields, or every later field is read
 * from the wrong place. DatabaseHelper.storeUpdates copies calendarEventId from the stored row
 * before saving, and BackOffice sets likes after the server accepts a like.
 */
package pt.aldalor.backend.database.tables;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Row of the "Calendar" table: a session of an agenda (Item.tag names the agenda). start_date is
 * "dd/MM/yyyy" and start_hour "HH:mm"; the two times in millis bound the session. calendarEventId
 * is local: the id of the event added to the phone's calendar, 0 when there is none.
 */
@DatabaseTable(tableName = "Calendar")
public class CalendarItem extends Item implements Parcelable {

    /**
     * Android uses CREATOR to rebuild a CalendarItem, or an array of them, from a Parcel.
     */
    public static final Creator<CalendarItem> CREATOR = new Creator<CalendarItem>() {
        @Override
        public CalendarItem createFromParcel(Parcel in) {
            return new CalendarItem(in);
        }

        @Override
        public CalendarItem[] newArray(int size) {
            return new CalendarItem[size];
        }
    };
    /**
     * These values equal the column names of the fields below.
     */
    public static final String BEGIN_TIME = "beginTimeInMillis";
    public static final String END_TIME = "endTimeInMillis";

    @SerializedName("LOCATION")
    @DatabaseField
    private String location;
    @SerializedName("VIDEO_LINK")
    @DatabaseField
    private String videoLink;
    /**
     * Long rather than long, so a session without times stays null instead of becoming 0.
     */
    @SerializedName("BEGIN_TIME")
    @DatabaseField
    private Long beginTimeInMillis;
    @SerializedName("END_TIME")
    @DatabaseField
    private Long endTimeInMillis;
    // No Gson name: set on the phone only, and kept when the server sends the session again.
    @DatabaseField
    private int calendarEventId;
    @SerializedName("LIKES")
    @DatabaseField
    private int likes;

    /**
     * ORMLite needs a no-argument constructor to build rows it reads back.
     */
    public CalendarItem() {
    }

    // Reads follow the order writeToParcel writes.
    protected CalendarItem(Parcel in) {
        readItemFields(in);
        location = in.readString();
        videoLink = in.readString();
        // readValue pairs with writeValue, which also records null, so a missing time survives the
        // trip.
        beginTimeInMillis = (Long) in.readValue(Long.class.getClassLoader());
        endTimeInMillis = (Long) in.readValue(Long.class.getClassLoader());
        calendarEventId = in.readInt();
        likes = in.readInt();
    }

    public String getLocation() {
        return location;
    }

    public String getVideoLink() {
        return videoLink;
    }

    public Long getBeginTimeInMillis() {
        return beginTimeInMillis;
    }

    public Long getEndTimeInMillis() {
        return endTimeInMillis;
    }

    public int getCalendarEventId() {
        return calendarEventId;
    }

    public void setCalendarEventId(int calendarEventId) {
        this.calendarEventId = calendarEventId;
    }

    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    @Override
    public int describeContents() {
        // 0: the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeItemFields(dest);
        dest.writeString(location);
        dest.writeString(videoLink);
        dest.writeValue(beginTimeInMillis);
        dest.writeValue(endTimeInMillis);
        dest.writeInt(calendarEventId);
        dest.writeInt(likes);
    }
}
