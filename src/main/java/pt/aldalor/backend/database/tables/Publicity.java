/*
 * Describes an entry with a target URL, an image link and its local file path, display limits,
 * order and weight values, an active flag, a type code, a date range and an optional auto-close
 * time. Gson fills most fields from upper-case JSON keys, and ORMLite stores every field as a
 * column of the "Publicity" table. It is not an Item, so it has its own id and does not share
 * Item's id-based equality. The click and print counters and autoClose change only through setters
 * or JSON keys spelt like the fields.
 */
package pt.aldalor.backend.database.tables;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Publicity")
public class Publicity {
    /**
     * Column names for queries. Each equals a field name, so BEGIN_DATE is startDate and
     * ORDER_VALUE is order, not orderValue.
     */
    public static final String TYPE = "type";
    public static final String BEGIN_DATE = "startDate";
    public static final String END_DATE = "endDate";
    public static final String ACTIVE = "active";
    public static final String ORDER_VALUE = "order";

    /**
     * An Integer primary key supplied from JSON; ORMLite does not generate it.
     */
    @SerializedName("ID")
    @DatabaseField(id = true)
    private Integer id;
    @SerializedName("URL")
    @DatabaseField
    private String url;
    @SerializedName("IMAGE")
    @DatabaseField
    private String sourceLink;
    /**
     * Set locally, since pathToFile has no serialized name, unlike sourceLink, which comes from
     * IMAGE.
     */
    @DatabaseField
    private String pathToFile;
    @SerializedName("MAX_IMPRESSIONS")
    @DatabaseField
    private int maxImpressions;
    @SerializedName("MAX_CLICKS")
    @DatabaseField
    private int maxClicks;
    @SerializedName("ORDER")
    @DatabaseField
    private int order;
    @SerializedName("WEIGHT")
    @DatabaseField
    private int weight;
    @DatabaseField
    private boolean autoClose;
    @SerializedName("ACTIVE")
    @DatabaseField
    private boolean active;
    @SerializedName("TYPE")
    @DatabaseField
    private int type;
    @SerializedName("START_DATE")
    @DatabaseField
    private String startDate;
    @SerializedName("END_DATE")
    @DatabaseField
    private String endDate;
    @DatabaseField
    private int number_of_clicks;
    @DatabaseField
    private int number_of_prints;
    /**
     * Nullable, so an absent AUTO_CLOSE_TIME stays null rather than 0. The int fields above
     * default to 0 instead.
     */
    @SerializedName("AUTO_CLOSE_TIME")
    @DatabaseField
    private Integer autoCloseTime;


    public Integer getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSourceLink() {
        return sourceLink;
    }

    public void setSourceLink(String sourceLink) {
        this.sourceLink = sourceLink;
    }

    public String getPathToFile() {
        return pathToFile;
    }

    public void setPathToFile(String pathToFile) {
        this.pathToFile = pathToFile;
    }

    public int getMaxImpressions() {
        return maxImpressions;
    }

    public void setMaxImpressions(int maxImpressions) {
        this.maxImpressions = maxImpressions;
    }

    public int getMaxClicks() {
        return maxClicks;
    }

    public void setMaxClicks(int maxClick) {
        this.maxClicks = maxClick;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public boolean isAutoClose() {
        return autoClose;
    }

    public void setAutoClose(boolean autoClose) {
        this.autoClose = autoClose;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public int getNumberOfClicks() {
        return number_of_clicks;
    }

    public void setNumberOfClicks(int numberOfClicks) {
        this.number_of_clicks = numberOfClicks;
    }

    public int getNumberOfPrints() {
        return number_of_prints;
    }

    public void setNumberOfPrints(int numberOfPrints) {
        this.number_of_prints = numberOfPrints;
    }

    /**
     * Despite the is prefix, this returns the nullable auto-close time, not a boolean.
     */
    public Integer isAutoCloseTime() {
        return autoCloseTime;
    }

    public void setAutoCloseTime(Integer time) {
        this.autoCloseTime = time;
    }
}
