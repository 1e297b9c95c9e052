/*
 * Maps an info record between JSON (through Gson's serialized names), the ORMLite "Info" table and
 * an Android Parcel. Gson fills the fields from upper-case JSON keys, and ORMLite stores the
 * annotated ones as columns and links each row to a Subcategory row. The Parcel constructor and
 * writeToParcel copy a fixed subset of fields in one shared order. The inherited Item fields
 * travel through writeItemFields and readItemFields, between lastDate and highlighted.
 */
package pt.aldalor.backend.database.tables;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

import pt.aldalor.backend.database.tables.option.Option;

@SuppressWarnings({"EmptyMethod"})
@DatabaseTable(tableName = "Info")
public class InfoItem extends Item implements Parcelable {

    // Android uses this to rebuild InfoItem objects and arrays from a parcel produced by
    // writeToParcel.
    public static final Creator<InfoItem> CREATOR = new Creator<InfoItem>() {
        @Override
        public InfoItem createFromParcel(Parcel in) {
            return new InfoItem(in);
        }

        @Override
        public InfoItem[] newArray(int size) {
            return new InfoItem[size];
        }
    };
    // These equal the column names ORMLite derives from the orderValue and category fields, for
    // use in queries.
    public static final String ORDER_VALUE = "orderValue";
    public static final String CATEGORY = "category";
    @SerializedName("LANGUAGE_ID")
    @DatabaseField
    private String languageId;
    @SerializedName("LAST_UPDATE_ON")
    @DatabaseField
    private String lastUpdate;
    @DatabaseField
    private String lastDate;
    @SerializedName("SUBCATEGORY_ID")
    @DatabaseField
    private int subcategoryId;
    @SerializedName("ORDER_VALUE")
    @DatabaseField
    private Integer orderValue;
    @SerializedName("CATEGORY")
    @DatabaseField
    private String category;
    @SerializedName("SHOW_TITLE")
    @DatabaseField
    private boolean showTitle;
    @SerializedName("LIKES")
    @DatabaseField
    private int likes;
    @SerializedName("HIGHLIGHTED")
    @DatabaseField
    private String highlighted;
    // The column definition references Subcategory(id) with on delete cascade. foreignAutoRefresh
    // makes ORMLite load the referenced subcategory whenever this row is read.
    @DatabaseField(foreign = true, columnDefinition = "integer references Subcategory(id) on delete cascade", foreignAutoRefresh = true)
    private SubCategoryItem subCategoryItem;
    // Filled only from the JSON OPTIONS array. It has no DatabaseField and is not parceled, so it
    // stays null for objects read from the database or a parcel.
    @SerializedName("OPTIONS")
    private ArrayList<Option> options;
    // ORMLite fills this on query with the Option rows that point back at this item; it is the
    // stored counterpart of options.
    @ForeignCollectionField
    private ForeignCollection<Option> optionsStored;

    public InfoItem() {
    }

    // Reads in exactly the order writeToParcel writes, so a mismatch shifts every later value.
    protected InfoItem(Parcel in) {
        lastUpdate = in.readString();
        // A presence byte comes before orderValue. A 0 means null and no int follows; a 1 means an
        // int follows, so 5 is read from a byte 1 and then an int 5.
        if (in.readByte() == 0) {
            orderValue = null;
        } else {
            orderValue = in.readInt();
        }
        category = in.readString();
        subcategoryId = in.readInt();
        likes = in.readInt();
        showTitle = in.readByte() != 0;
        languageId = in.readString();
        lastDate = in.readString();
        readItemFields(in);
        highlighted = in.readString();
    }

    public List<Option> getOptions() {
        return options;
    }

    public ForeignCollection<Option> getOptionsStored() {
        return optionsStored;
    }

    // Returns the same value as getSubcategoryId.
    public int getSubcategory() {
        return subcategoryId;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public void setLastDate(String date) {
        this.lastDate = date;
    }

    public String getLastDate() {
        return lastDate;
    }

    public Integer getOrderValue() {
        return orderValue;
    }

    public String getCategory() {
        return category;
    }

    public int getSubcategoryId() {
        return subcategoryId;
    }

    public int getLikes() {
        return likes;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public String getLanguageId() {
        return languageId;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(lastUpdate);
        // A null Integer cannot go through writeInt, so a flag byte marks it: null writes only a
        // 0, while 7 writes a 1 followed by 7.
        if (orderValue == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(orderValue);
        }
        dest.writeString(category);
        dest.writeInt(subcategoryId);
        dest.writeInt(likes);
        dest.writeByte((byte) (showTitle ? 1 : 0));
        dest.writeString(languageId);
        dest.writeString(lastDate);
        // The inherited Item fields sit between lastDate and highlighted, matching where the
        // constructor calls readItemFields.
        writeItemFields(dest);
        dest.writeString(highlighted);
    }

    public SubCategoryItem getSubCategoryItem() {
        return subCategoryItem;
    }

    public void setSubCategoryItem(SubCategoryItem subCategoryItem) {
        this.subCategoryItem = subCategoryItem;
    }
}
