/*
 * Holds one name and value pair of an InfoItem. DatabaseHelper.storeOptions links each one with
 * setInfoItem and then creates it, and deleteOptions removes an item's options by INFO_ID.
 */
package pt.aldalor.backend.database.tables.option;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pt.aldalor.backend.database.tables.InfoItem;

/**
 * Row of the "Option" table: a named value of an info item (Subtitle, Autor, Video Link...), read
 * from the JSON "OPTIONS" list and read back through InfoItem.optionsStored.
 */
@DatabaseTable(tableName = "Option")
public class Option {

    /**
     * The column of the foreign key to the InfoItem.
     */
    public static final String INFO_ID = "infoItem_id";

    /**
     * Generated locally, since the options are recreated on every update.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @SerializedName("NAME")
    @DatabaseField
    private String name;

    @SerializedName("VALUE")
    @DatabaseField
    private String value;

    /**
     * ORMLite stores only the InfoItem's id in this column; a row read back holds an InfoItem with
     * just its id filled in unless it is refreshed.
     */
    @DatabaseField(foreign = true, columnName = INFO_ID)
    private InfoItem infoItem;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setInfoItem(InfoItem infoItem) {
        this.infoItem = infoItem;
    }
}
