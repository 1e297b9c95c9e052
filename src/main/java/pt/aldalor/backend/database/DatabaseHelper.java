/*
 * Keeps the app's copy of the server's data in one SQLite database through ORMLite and answers the
 * screens' queries over it. The server client hands each update and its deletes to storeUpdates
 * (or storePublicity), which rewrites the rows and the images and options that hang off them;
 * likes go through storeLike. Items, images and likes are tied together by the item's runtime
 * class name plus its id, so imagesOf, deleteImages, userLikesItem and storeLike all key on
 * getSimpleName of the same class. DAOs are made on first use and kept, and the query methods log
 * a database error and answer an empty list or false.
 */
package pt.aldalor.backend.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import pt.aldalor.backend.database.tables.CalendarItem;
import pt.aldalor.backend.database.tables.InfoItem;
import pt.aldalor.backend.database.tables.InterestPoint;
import pt.aldalor.backend.database.tables.Item;
import pt.aldalor.backend.database.tables.Publicity;
import pt.aldalor.backend.database.tables.SubCategoryItem;
import pt.aldalor.backend.database.tables.image.Image;
import pt.aldalor.backend.database.tables.like.UserLike;
import pt.aldalor.backend.database.tables.option.Option;
import pt.aldalor.backend.services.APIInterface;

/**
 * The local database (ORMLite over SQLite): the tables the server's updates fill, and the queries
 * the screens make. Queries answer an empty list when the database fails.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String TAG = "DatabaseHelper";
    /**
     * A different name opens a new, empty database file; the old file stays on the device.
     */
    private static final String DATABASE_NAME = "encontrorenal2020.db";
    /**
     * Raising this runs onUpgrade on the next open, which drops every table, so data that exists
     * only on the phone goes too: calendar event ids, image paths and likes.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * onCreate and onUpgrade both walk this array, so a table class exists only if it is listed
     * here.
     */
    private static final Class<?>[] TABLES = {SubCategoryItem.class, InfoItem.class, Option.class, Image.class,
            CalendarItem.class, InterestPoint.class, Publicity.class, UserLike.class};
    /**
     * Month names of the day keys, e.g. "26 out 2020".
     */
    private static final String[] MONTHS = {"jan", "fev", "mar", "abr", "mai", "jun", "jul", "ago", "set", "out", "nov", "dez"};
    /**
     * Column names compared in getHighlights and getNearestPOIs; they must equal the column names
     * of those fields in InfoItem and InterestPoint.
     */
    private static final String HIGHLIGHTED = "highlighted";
    private static final String DISTANCE = "distance";

    /**
     * Each DAO is null until its getter is first called, then made once and reused.
     */
    private Dao<InfoItem, Integer> infoDao;
    private Dao<CalendarItem, Integer> calendarDao;
    private Dao<Image, Integer> imageDao;
    private Dao<Option, Integer> optionDao;
    private Dao<InterestPoint, Integer> interestPointsDao;
    private Dao<SubCategoryItem, Integer> subcategoryDao;
    private Dao<Publicity, Integer> publicityDao;
    private Dao<UserLike, Integer> userLikeDao;

    public DatabaseHelper(Context context) {
        // The null is the cursor factory, so SQLite's default cursors are used.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * The format of the day keys getCurrentCalendarEvents(tag, day) takes, e.g. "26 out 2020".
     */
    public static SimpleDateFormat dayFormat() {
        // New symbols and a new format on every call, so no caller shares a SimpleDateFormat
        // instance with another.
        DateFormatSymbols symbols = DateFormatSymbols.getInstance(new Locale("pt", "PT"));
        // MMM then parses and prints these names, so the tenth name maps to month index 9 whatever
        // the device's language.
        symbols.setShortMonths(MONTHS);
        return new SimpleDateFormat("dd MMM yyyy", symbols);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // A failure is rethrown unchecked, so opening the database fails instead of going on with
        // some tables missing.
        try {
            for (Class<?> table : TABLES) {
                TableUtils.createTable(connectionSource, table);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The tables are a copy of the server's data, so a new version starts them again.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            for (Class<?> table : TABLES) {
                // ignoreErrors is true: a table that does not exist is skipped instead of stopping
                // the drop of the rest.
                TableUtils.dropTable(connectionSource, table, true);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        // Recreating through onCreate keeps the list of tables in one place.
        onCreate(database, connectionSource);
    }

    /**
     * getDao's checked SQLException becomes a RuntimeException, so the getters need no throws
     * clause.
     */
    private <T> Dao<T, Integer> dao(Class<T> table) {
        try {
            return getDao(table);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public Dao<InfoItem, Integer> getInfoDao() {
        if (infoDao == null) infoDao = dao(InfoItem.class);
        return infoDao;
    }

    public Dao<CalendarItem, Integer> getCalendarDao() {
        if (calendarDao == null) calendarDao = dao(CalendarItem.class);
        return calendarDao;
    }

    public Dao<Image, Integer> getImageDao() {
        if (imageDao == null) imageDao = dao(Image.class);
        return imageDao;
    }

    public Dao<Option, Integer> getOptionDao() {
        if (optionDao == null) optionDao = dao(Option.class);
        return optionDao;
    }

    public Dao<InterestPoint, Integer> getInterestPointsDao() {
        if (interestPointsDao == null) interestPointsDao = dao(InterestPoint.class);
        return interestPointsDao;
    }

    public Dao<SubCategoryItem, Integer> getSubcategoryDao() {
        if (subcategoryDao == null) subcategoryDao = dao(SubCategoryItem.class);
        return subcategoryDao;
    }

    public Dao<Publicity, Integer> getPublicityDao() {
        if (publicityDao == null) publicityDao = dao(Publicity.class);
        return publicityDao;
    }

    /**
     * Private: likes are read and written only through userLikesItem and storeLike.
     */
    private Dao<UserLike, Integer> getUserLikeDao() {
        if (userLikeDao == null) userLikeDao = dao(UserLike.class);
        return userLikeDao;
    }

    // region Queries

    /**
     * The info items whose column equals value, ordered by orderBy; limit -1 (or 0) gives all.
     */
    public List<InfoItem> getInfoItemsFiltered(String column, String value, int limit, String orderBy, boolean asc) {
        // value is bound through SelectArg as a parameter, so quotes in it are matched literally;
        // column and orderBy are column names, not values.
        try {
            QueryBuilder<InfoItem, Integer> query = getInfoDao().queryBuilder();
            query.where().eq(column, new SelectArg(value));
            query.orderBy(orderBy, asc);
            // Example: limit 5 adds LIMIT 5, while -1 or 0 leaves the query unlimited.
            if (limit > 0) query.limit((long) limit);
            return new ArrayList<>(query.query());
        } catch (SQLException e) {
            Log.e(TAG, "getInfoItemsFiltered", e);
            return new ArrayList<>();
        }
    }

    /**
     * The highlighted info items, by orderValue; limit -1 (or 0) gives all.
     */
    public List<Item> getHighlights(int limit) {
        try {
            QueryBuilder<InfoItem, Integer> query = getInfoDao().queryBuilder();
            // Matches rows whose flag column holds 1.
            query.where().eq(HIGHLIGHTED, new SelectArg("1"));
            query.orderBy(InfoItem.ORDER_VALUE, true);
            if (limit > 0) query.limit((long) limit);
            // Copying into an ArrayList<Item> widens the InfoItem rows to the type the method
            // returns.
            return new ArrayList<Item>(query.query());
        } catch (SQLException e) {
            Log.e(TAG, "getHighlights", e);
            return new ArrayList<>();
        }
    }

    /**
     * Sessions in begin order. With onlyCurrent, only those that have not ended yet; limit -1
     * (or 0) gives all.
     */
    public List<CalendarItem> getCurrentCalendarEvents(int limit, boolean onlyCurrent) {
        try {
            QueryBuilder<CalendarItem, Integer> query = getCalendarDao().queryBuilder();
            // END_TIME >= now keeps a session that is still running, such as one ending in five
            // minutes. A row with no end time does not match, because SQL comparisons with NULL
            // are not true.
            if (onlyCurrent) query.where().ge(CalendarItem.END_TIME, System.currentTimeMillis());
            // The id breaks ties, so sessions with the same begin time come back in the same order
            // on every call.
            query.orderBy(CalendarItem.BEGIN_TIME, true).orderBy("id", true);
            if (limit > 0) query.limit((long) limit);
            return new ArrayList<>(query.query());
        } catch (SQLException e) {
            Log.e(TAG, "getCurrentCalendarEvents", e);
            return new ArrayList<>();
        }
    }

    /**
     * The sessions of an agenda (tag) on a day given as dayFormat does ("26 out 2020"), in begin
     * order. Only the day and the month are compared, so "26 out 2019" finds the same sessions.
     */
    public List<CalendarItem> getCurrentCalendarEvents(String tag, String day) {
        try {
            // parse and Calendar both use the device's default time zone, so the day read back is
            // the one written in the key.
            Calendar date = Calendar.getInstance();
            date.setTime(dayFormat().parse(day));
            // Example: a key whose day is 7 and whose month name is the third entry of MONTHS
            // gives day 7 and month index 2, so dayAndMonth is "07/03/". Locale.US keeps the
            // digits ASCII to match the stored text.
            String dayAndMonth = String.format(Locale.US, "%02d/%02d/", date.get(Calendar.DAY_OF_MONTH), date.get(Calendar.MONTH) + 1);
            QueryBuilder<CalendarItem, Integer> query = getCalendarDao().queryBuilder();
            // The trailing % turns LIKE into a prefix match on the "dd/MM/" part of start_date,
            // which is why the year is never compared.
            query.where().eq(Item.TAG, new SelectArg(tag)).and().like(Item.START_DATE, new SelectArg(dayAndMonth + "%"));
            query.orderBy(CalendarItem.BEGIN_TIME, true).orderBy("id", true);
            return new ArrayList<>(query.query());
        } catch (SQLException | ParseException e) {
            Log.e(TAG, "getCurrentCalendarEvents", e);
            return new ArrayList<>();
        }
    }

    /**
     * The subcategories of a theme, by orderValue.
     */
    public List<SubCategoryItem> getSubcategoryDaoThemeFiltered(String theme) {
        try {
            QueryBuilder<SubCategoryItem, Integer> query = getSubcategoryDao().queryBuilder();
            query.where().eq(SubCategoryItem.THEME, new SelectArg(theme));
            query.orderBy(SubCategoryItem.ORDER_VALUE, true);
            return new ArrayList<>(query.query());
        } catch (SQLException e) {
            Log.e(TAG, "getSubcategoryDaoThemeFiltered", e);
            return new ArrayList<>();
        }
    }

    /**
     * The subcategory with this id (a list of one, or empty), for its title.
     */
    public List<SubCategoryItem> getSubcategoryDaoThemeFilteredTitle(String id) {
        List<SubCategoryItem> items = new ArrayList<>();
        try {
            // parseInt rejects anything but an integer, such as "12a", which lands in the catch
            // and answers an empty list; queryForId gives null for an unknown id, which also
            // leaves the list empty.
            SubCategoryItem item = getSubcategoryDao().queryForId(Integer.parseInt(id));
            if (item != null) items.add(item);
        } catch (SQLException | NumberFormatException e) {
            Log.e(TAG, "getSubcategoryDaoThemeFilteredTitle", e);
        }
        return items;
    }

    /**
     * Interest points by orderValue, at most limit.
     */
    public List<InterestPoint> getPOIs(long limit) {
        try {
            QueryBuilder<InterestPoint, Integer> query = getInterestPointsDao().queryBuilder();
            // Unlike the other list queries there is no "all" case here: the limit is always
            // applied.
            query.orderBy(InterestPoint.ORDER_VALUE_POINT, true).orderBy("id", true);
            query.limit(limit);
            return new ArrayList<>(query.query());
        } catch (SQLException e) {
            Log.e(TAG, "getPOIs", e);
            return new ArrayList<>();
        }
    }

    /**
     * Interest points whose stored distance (metres, 0 while unknown) lies within radius, nearest
     * first, at most max.
     */
    public List<InterestPoint> getNearestPOIs(long radius, int max) {
        try {
            QueryBuilder<InterestPoint, Integer> query = getInterestPointsDao().queryBuilder();
            // gt 0 leaves out points whose distance is not known yet. Example: radius 500 with
            // stored distances 0, 120, 480 and 900 gives 120, then 480.
            query.where().gt(DISTANCE, 0).and().le(DISTANCE, radius);
            query.orderBy(DISTANCE, true);
            query.limit((long) max);
            return new ArrayList<>(query.query());
        } catch (SQLException e) {
            Log.e(TAG, "getNearestPOIs", e);
            return new ArrayList<>();
        }
    }

    /**
     * Builds, but does not run, the query for one item's image rows, keyed by the item's runtime
     * class name and id; the lookups and storeImages share it.
     */
    private QueryBuilder<Image, Integer> imagesOf(Item item) throws SQLException {
        QueryBuilder<Image, Integer> query = getImageDao().queryBuilder();
        query.where().eq(Image.ITEM_TYPE, new SelectArg(item.getClass().getSimpleName()))
                .and().eq(Image.ITEM_ID, item.getId());
        query.orderBy("id", true);
        return query;
    }

    /**
     * The item's images, in the server's order.
     */
    public List<Image> lookupImagesFor(Item item) {
        try {
            return new ArrayList<>(imagesOf(item).query());
        } catch (SQLException e) {
            Log.e(TAG, "lookupImagesFor", e);
            return new ArrayList<>();
        }
    }

    /**
     * The first image of an item, or null (also for anything that is not an Item).
     */
    public Image lookupFirstImageFor(Object item) throws SQLException {
        // Anything that is not an Item, null included, answers null before the database is
        // touched. Unlike the lookups above, a database error is thrown to the caller.
        if (!(item instanceof Item)) {
            return null;
        }
        // queryForFirst answers null when the item has no image rows.
        return imagesOf((Item) item).queryForFirst();
    }

    /**
     * True when a UserLike row exists for this user, item class name and id; storeLike keeps at
     * most one such row. A database error answers false.
     */
    public boolean userLikesItem(Item item, int userId) {
        try {
            return getUserLikeDao().queryBuilder().where()
                    .eq(UserLike.USER_ID, userId)
                    .and().eq(UserLike.ITEM_TYPE, new SelectArg(item.getClass().getSimpleName()))
                    .and().eq(UserLike.ITEM_ID, item.getId())
                    .countOf() > 0;
        } catch (SQLException e) {
            Log.e(TAG, "userLikesItem", e);
            return false;
        }
    }

    // endregion

    // region Storing what the server sends

    /**
     * Applies an update of the server to one table: deletes first, then each item with its images
     * and options. A session keeps the calendarEventId stored for it.
     */
    public <T extends Item> void storeUpdates(final Dao<T, Integer> dao, final List<T> updates, final List<APIInterface.Delete> deletes) throws SQLException {
        // One transaction for the whole batch: a SQLException anywhere rolls back every delete and
        // write of this call, so the table never holds half an update, and BackOffice.update does
        // not save the new date.
        TransactionManager.callInTransaction(getConnectionSource(), () -> {
            // Deletes run first, so an id that is both deleted and sent in updates ends up stored.
            for (APIInterface.Delete delete : deletes) {
                // The images of a deleted row, and its options for InfoItem, are removed under the
                // DAO's class name, the same name storeImages used when it saved them.
                deleteExtras(dao.getDataClass().getSimpleName(), delete.getId());
                dao.deleteById(delete.getId());
            }
            for (T item : updates) {
                // Gson leaves calendarEventId at 0 because the server never sends it; copying it
                // from the stored row keeps the link to the phone's calendar event across updates.
                if (item instanceof CalendarItem) {
                    CalendarItem stored = (CalendarItem) dao.queryForId(item.getId());
                    if (stored != null) ((CalendarItem) item).setCalendarEventId(stored.getCalendarEventId());
                }
                dao.createOrUpdate(item);
                // A null list leaves the item's stored images as they are, while an empty list
                // makes storeImages remove them all.
                if (item.getImages() != null) storeImages(item);
                // Options follow the same null and empty rule; only InfoItem has them.
                if (item instanceof InfoItem && ((InfoItem) item).getOptions() != null) storeOptions((InfoItem) item);
            }
            return null;
        });
    }

    /**
     * Deletes by id, then writes each row; publicity has no images or options to clear.
     */
    public void storePublicity(List<Publicity> updates, List<APIInterface.Delete> deletes) throws SQLException {
        for (APIInterface.Delete delete : deletes) {
            getPublicityDao().deleteById(delete.getId());
        }
        for (Publicity publicity : updates) {
            getPublicityDao().createOrUpdate(publicity);
        }
    }

    /**
     * Replaces the item's images; an image already saved keeps its local path.
     */
    private void storeImages(Item item) throws SQLException {
        // Example: stored images 5 (path set) and 6, and the update sends 5 and 7. Image 5 is
        // rewritten with its old path, 7 gets a null path until it is saved, and 6 is gone.
        String type = item.getClass().getSimpleName();
        Map<Integer, String> paths = new HashMap<>();
        for (Image stored : imagesOf(item).query()) {
            paths.put(stored.getId(), stored.getPath());
        }
        // The old rows are deleted only after their paths have been read, or the paths would be
        // lost.
        deleteImages(type, item.getId());
        for (Image image : item.getImages()) {
            image.setItem(type, item.getId());
            image.setPath(paths.get(image.getId()));
            getImageDao().createOrUpdate(image);
        }
    }

    private void storeOptions(InfoItem item) throws SQLException {
        // Options have generated ids, so they are all dropped and created again, and their ids
        // change on every update.
        deleteOptions(item.getId());
        for (Option option : item.getOptions()) {
            // Sets the foreign key infoItem_id to this item's id.
            option.setInfoItem(item);
            getOptionDao().create(option);
        }
    }

    private void deleteExtras(String type, int id) throws SQLException {
        deleteImages(type, id);
        // Only InfoItem has options.
        if (type.equals(InfoItem.class.getSimpleName())) deleteOptions(id);
    }

    private void deleteImages(String type, int id) throws SQLException {
        DeleteBuilder<Image, Integer> delete = getImageDao().deleteBuilder();
        delete.where().eq(Image.ITEM_TYPE, new SelectArg(type)).and().eq(Image.ITEM_ID, id);
        delete.delete();
    }

    private void deleteOptions(int infoId) throws SQLException {
        DeleteBuilder<Option, Integer> delete = getOptionDao().deleteBuilder();
        delete.where().eq(Option.INFO_ID, infoId);
        delete.delete();
    }

    /**
     * Stores a like (or its removal) the server accepted, with the item's new count of likes.
     */
    public void storeLike(Item item, int userId, boolean liked, int likes) throws SQLException {
        String type = item.getClass().getSimpleName();
        // Uses the DAO of the item's runtime class, so the "likes" column of that item's own table
        // is the one written.
        UpdateBuilder<?, Integer> update = dao(item.getClass()).updateBuilder();
        update.updateColumnValue("likes", likes).where().eq("id", item.getId());
        update.update();
        // Removing the user's like before recreating it keeps at most one row per user and item:
        // liking twice still leaves one row, and a dislike leaves none.
        DeleteBuilder<UserLike, Integer> delete = getUserLikeDao().deleteBuilder();
        delete.where().eq(UserLike.USER_ID, userId).and().eq(UserLike.ITEM_TYPE, new SelectArg(type)).and().eq(UserLike.ITEM_ID, item.getId());
        delete.delete();
        if (liked) getUserLikeDao().create(new UserLike(userId, type, item.getId()));
    }

    // endregion
}
