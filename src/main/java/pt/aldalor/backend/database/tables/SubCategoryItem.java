/*
 * Maps a subcategory between JSON, the ORMLite "Subcategory" table and an Android Parcel. InfoItem
 * rows reference this table's id, and infosStored gives the reverse view of those rows. Its parcel
 * holds only lastUpdate and theme.
 */
package pt.aldalor.backend.database.tables;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings("EmptyMethod")
@DatabaseTable(tableName = "Subcategory")
public class SubCategoryItem extends Item implements Parcelable {

    public static final String THEME = "theme";
    public static final String ORDER_VALUE = "orderValue";
    public static final Creator<SubCategoryItem> CREATOR = new Creator<SubCategoryItem>() {
        @Override
        public SubCategoryItem createFromParcel(Parcel in) {
            return new SubCategoryItem(in);
        }

        @Override
        public SubCategoryItem[] newArray(int size) {
            return new SubCategoryItem[size];
        }
    };
    /**
     * The JSON key PARENT_NAME fills theme.
     */
    @SerializedName("PARENT_NAME")
    @DatabaseField
    private String theme;
    @SerializedName("ORDER_VALUE")
    @DatabaseField
    private Integer orderValue;

    @SerializedName("LAST_UPDATE_ON")
    @DatabaseField
    private String lastUpdate;

    /**
     * ORMLite fills this with the InfoItem rows whose subCategoryItem column points at this id.
     */
    @ForeignCollectionField
    private ForeignCollection<InfoItem> infosStored;

    public SubCategoryItem() {
    }

    /**
     * Reads lastUpdate and then theme, the order writeToParcel writes them. Every other field
     * keeps its default.
     */
    protected SubCategoryItem(Parcel in) {
        lastUpdate = in.readString();
        theme = in.readString();
    }

    public String getTheme() {
        return theme;
    }

    public void setTheme(@Nullable String theme) {
        this.theme = theme;
    }

    public Integer getOrderValue() {
        return orderValue;
    }

    public void setOrderValue(Integer orderValue) {
        this.orderValue = orderValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes lastUpdate and then theme, so this and the Parcel constructor must change together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(lastUpdate);
        dest.writeString(theme);
    }
}
