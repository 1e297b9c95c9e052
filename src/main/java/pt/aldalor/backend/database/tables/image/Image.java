/*
 * Maps one picture from the server's JSON to a row of the Image table and finds its saved copy.
 * The server's ID is the primary key, so createOrUpdate with a known id overwrites that row.
 * DatabaseHelper.storeImages fills in the owner and carries the path over before saving.
 */
package pt.aldalor.backend.database.tables.image;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;

/**
 * Row of the "Image" table: a picture of an item (Item.images), read from the JSON "Images_many"
 * list. itemType (the item's class name) and itemId tell which item it belongs to, and path is the
 * local copy once the picture has been saved.
 */
@DatabaseTable(tableName = "Image")
public class Image {

    /**
     * These values equal the column names of the two owner fields below.
     */
    public static final String ITEM_ID = "itemId";
    public static final String ITEM_TYPE = "itemType";

    @SerializedName("ID")
    @DatabaseField(id = true)
    private int id;

    /**
     * Either JSON key fills sourceLink.
     */
    @SerializedName(value = "URL", alternate = "SOURCE_LINK")
    @DatabaseField
    private String sourceLink;

    @DatabaseField
    private String path;

    @DatabaseField
    private int itemId;

    @DatabaseField
    private String itemType;

    public int getId() {
        return id;
    }

    public String getSourceLink() {
        return sourceLink;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * storeImages sets both together, so the pair names the owner that imagesOf and deleteImages
     * look for.
     */
    public void setItem(String itemType, int itemId) {
        this.itemType = itemType;
        this.itemId = itemId;
    }

    /**
     * The local copy, or null while the picture has not been saved (or the file is gone).
     */
    public File getImageFile() {
        if (path == null) {
            return null;
        }
        // A path whose file has been deleted counts as not saved.
        File file = new File(path);
        return file.exists() ? file : null;
    }
}
