/*
 * Records which items each user likes, keyed by the item's class name and id.
 * DatabaseHelper.storeLike writes these rows and userLikesItem counts them.
 */
package pt.aldalor.backend.database.tables.like;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Row of the "UserLike" table: a like the server accepted from a user for an item (itemType is
 * the item's class name). DatabaseHelper.userLikesItem reads it.
 */
@DatabaseTable(tableName = "UserLike")
public class UserLike {

    /**
     * Column names used by storeLike's delete and userLikesItem's count.
     */
    public static final String USER_ID = "userId";
    public static final String ITEM_ID = "itemId";
    public static final String ITEM_TYPE = "itemType";

    /**
     * Local id: rows are found by user, type and item, not by this.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private int userId;

    @DatabaseField
    private int itemId;

    @DatabaseField
    private String itemType;

    /**
     * ORMLite builds the rows it reads back through this no-argument constructor.
     */
    public UserLike() {
    }

    public UserLike(int userId, String itemType, int itemId) {
        this.userId = userId;
        this.itemType = itemType;
        this.itemId = itemId;
    }
}
