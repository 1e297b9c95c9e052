/*
 * Holds the fields shared by InfoItem, InterestPoint and SubCategoryItem: an id, title, start date
 * and hour, creation date, description, HTML text, link, tag and images. It has no DatabaseTable
 * of its own, so its annotated fields become columns of each subclass's table. Some fields accept
 * more than one JSON key through Gson alternates. Subclasses that use Parcel copy these fields
 * through writeItemFields and readItemFields.
 */
package pt.aldalor.backend.database.tables;

import android.os.Parcel;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;

import java.util.ArrayList;

import org.jetbrains.annotations.Nullable;

import pt.aldalor.backend.database.tables.image.Image;

@SuppressWarnings("unused")
public class Item {

    public static final String START_DATE = "start_date";
    public static final String START_HOUR = "start_hour";
    public static final String TAG = "tag";
    public static final String CREATED = "createdOn";
    public static final String LAST_UPDT = "lastUpdate";

    /**
     * The primary key is taken from ID or TRIALID in JSON; ORMLite does not generate it.
     */
    @SerializedName(value = "ID", alternate = "TRIALID")
    @DatabaseField(id = true)
    private int id;

    @SerializedName(value = "TITLE", alternate = "NAME")
    @DatabaseField
    private String title;

    /**
     * The start date and hour have no serialized name, so they are set through setters or by JSON
     * keys spelt like the fields.
     */
    @DatabaseField
    private String start_date;

    @DatabaseField
    private String start_hour;

    @SerializedName("CREATED_ON")
    @DatabaseField
    private String createdOn;

    @SerializedName("DESCRIPTION")
    @DatabaseField
    private String description;

    /**
     * Gson accepts HTML_EDITOR, HTML_DESCRIPTION or HTML for this field.
     */
    @SerializedName(value = "HTML_EDITOR", alternate = {"HTML_DESCRIPTION", "HTML"})
    @DatabaseField
    private String htmlEditor;

    @SerializedName("LINK")
    @DatabaseField
    private String link;

    /**
     * Images come only from JSON; they are neither stored as a column nor parceled.
     */
    @SerializedName("Images_many")
    private ArrayList<Image> images;

    @SerializedName("TAG")
    @DatabaseField
    private String tag;

    /**
     * Writes this class's fields for a subclass's parcel; readItemFields reads them back in the same
     * order.
     */
    protected void writeItemFields(Parcel dest) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(start_date);
        dest.writeString(start_hour);
        dest.writeString(createdOn);
        dest.writeString(description);
        dest.writeString(htmlEditor);
        dest.writeString(link);
        dest.writeString(tag);
    }

    /**
     * Must be called at the same point in the parcel where the subclass called writeItemFields. It
     * reads the same nine fields in the same order.
     */
    protected void readItemFields(Parcel in) {
        id = in.readInt();
        title = in.readString();
        start_date = in.readString();
        start_hour = in.readString();
        createdOn = in.readString();
        description = in.readString();
        htmlEditor = in.readString();
        link = in.readString();
        tag = in.readString();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Equality needs both the same id and the same concrete class, so an InfoItem and an
     * InterestPoint with id 3 are not equal; null or any other object is never equal.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof Item && this.getId() == ((Item) obj).getId() && this.getClass().equals(obj.getClass());
    }

    /**
     * Equal items have the same id, so the id is their hash.
     */
    @Override
    public int hashCode() {
        return getId();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(@Nullable String title) {
        this.title = title;
    }

    public String getStartDate() {
        return start_date;
    }

    public String getStartHour() {
        return start_hour;
    }

    public void setStartDate(@Nullable String start_date) {
        this.start_date = start_date;
    }

    public void setStartHour(@Nullable String start_hour) {
        this.start_hour = start_hour;
    }

    public String getCreatedOn() {
        return createdOn;
    }

    /**
     * Joins the hour, a space and the date. String concatenation turns a null part into "null", so
     * an hour of "10:00" with no date gives "10:00 null".
     */
    public String getFormatedDate() {
        return getStartHour() + " " + getStartDate();
    }

    public ArrayList<Image> getImages() {
        return images;
    }

    public String getLink() {
        return link;
    }

    public String getDescription() {
        return description;
    }

    public String getTag() {
        return tag;
    }

    public String getHtml() {
        return htmlEditor;
    }
}
