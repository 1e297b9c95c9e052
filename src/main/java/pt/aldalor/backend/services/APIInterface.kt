/*
 * Declares the Retrofit contract for the backend REST service, together with the Gson data classes
 * its calls send and receive. Each interface method maps one endpoint: callers get a Call from a
 * Retrofit-built implementation and run it, and Gson converts JsonObject bodies and the nested
 * classes to and from JSON using the @SerializedName keys. The sync endpoints share one envelope,
 * UpdatesAndDeletes, where each subclass adds its own updates list of database table rows beside
 * the common deleted ids. Several models reformat their raw date string in a property getter.
 * Kotlin readers see display text, while Gson, which reads and writes fields directly, keeps the
 * raw value.
 */
package pt.aldalor.backend.services

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import java.text.SimpleDateFormat
import java.util.Locale
import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.InterestPoint
import pt.aldalor.backend.database.tables.Publicity
import pt.aldalor.backend.database.tables.SubCategoryItem
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

interface APIInterface {

    @FormUrlEncoded
    @POST("security/token?33")
    fun getToken(@Field("username") username : String, @Field("password") password : String, @Field("grant_type") grantType : String) : Call<AccessToken>

    /**
     * The caller builds the login JSON by hand. The reply is parsed into User, whose alternate
     * keys let differently named response keys fill the same fields.
     */
    @Headers("Content-Type: application/json")
    @POST("User/Login")
    fun loginUser(@Body user: JsonObject) : Call<User>

    @Headers("Content-Type: application/json")
    @POST("User/Register2")
    fun registerUser(@Body user : JsonObject) : Call<User>

    /**
     * The user id travels in the query string while the changed fields go in the JSON body, so
     * both must be supplied on the same request.
     */
    @Headers("Content-Type: application/json")
    @POST("User/UpdateUser/33")
    fun updateUser(@Query("user_id") user_id : Int, @Body user : JsonObject) : Call<User>


    @Headers("Content-Type: application/json")
    @POST("User/UpdateUserPicture")
    fun updateUserPhoto(@Body user : JsonObject) : Call<String>

    /**
     * Retrofit appends the theme parameter after the query already written in the path, so the
     * request carries both.
     */
    @POST("Info/PostInfo/33?emp_id=120")
    fun postInfo(@Query("theme") theme : String, @Body jsonObject: JsonObject) : Call<Void>

    /**
     * The body holds the edited content, and the post and user ids travel as query parameters.
     */
    @POST("Feed/EditFeedPost/33")
    fun postEdit(@Body jsonObject: JsonObject, @Query("post_id") postId : Int, @Query("user_id") userId : Int) : Call<Void>

    @GET("Notifications/NotificationHistory/33")
    fun getNotificationHistory(@Query("device_token") deviceToken : String) : Call<List<NotificationObj>>

    @POST("Token/PostTokenV2")
    fun postNotificationToken(@Body jsonObject: JsonObject) : Call<Void>

    @POST("Notifications/DeliveryReport/33")
    fun postNotificationDeliveryReport(@Body jsonToken : JsonObject) : Call<Void>

    @POST("Notifications/ReadReport/33")
    fun postNotificationReadReport(@Body jsonToken : JsonObject) : Call<Void>

    /**
     * Fetches one page of info items changed since date for a theme and language. The page and
     * records values are sent as given to select the slice.
     */
    @GET("Info/GetUpdatesAndDeletes/33")
    @Headers("Content-Type: application/json")
    fun getInfos(@Query("date") date : String, @Query("theme") theme : String, @Query("page") page : Int, @Query("records") records : Int,@Query("lang") language: String) : Call<InfoUpdates>

    /**
     * Unlike getInfos there is no theme, and a null tag drops the tag parameter from the URL
     * entirely.
     */
    @GET("Info/GetUpdatesAndDeletesHighlights/33")
    @Headers("Content-Type: application/json")
    fun getHighlights(@Query("date") date : String, @Query("tag") tag : String?, @Query("page") page : Int, @Query("records") records : Int,@Query("lang") language: String) : Call<InfoUpdates>

    @GET("Info/GetUpdatesAndDeletesSubcategories/33")
    @Headers("Content-Type: application/json")
    fun getSubcategories(@Query("date") date : String, @Query("theme") theme : String, @Query("page") page : Int, @Query("records") records : Int,@Query("lang") language: String) : Call<SubcategoriesUpdates>

    @GET("Agenda/GetUpdatesAndDeletes/33")
    @Headers("Content-Type: application/json")
    fun getCalendar(@Query("date") date : String, @Query("page") page : Int, @Query("records") records : Int,@Query("lang") language: String) : Call<CalendarUpdates>

    @GET("InterestPoint/GetUpdatesAndDeletes/33")
    @Headers("Content-Type: application/json")
    fun getInterestPoints(@Query("date") date : String, @Query("page") page : Int, @Query("records") records : Int,@Query("lang") language: String) : Call<InterestPointsUpdates>

    /**
     * Both overloads hit the same endpoint. This one never sends user_id, and the next one sends
     * it only when non-null, so a null userID there produces the same request as this.
     */
    @GET("Feed/GetFeedPosts/33")
    @Headers("Content-Type: application/json")
    fun getUserPosts(@Query("page") page : Int, @Query("records") records : Int) : Call<List<FeedElement>>

    @GET("Feed/GetFeedPosts/33")
    @Headers("Content-Type: application/json")
    fun getUserPosts(@Query("user_id") userID : String?, @Query("page") page : Int, @Query("records") records : Int) : Call<List<FeedElement>>

    @GET("Feed/GetFeedPostsFromUser/33")
    @Headers("Content-Type: application/json")
    fun getUserPostsFromUser(@Query("user_id") userID : String?, @Query("page") page : Int, @Query("records") records : Int): Call<List<FeedElement>>

    /**
     * The width value is sent alongside the paging values and has no language parameter, unlike
     * the other sync calls.
     */
    @GET("Publicity/GetUpdatesAndDeletes/33")
    @Headers("Content-Type: application/json")
    fun getPublicity(@Query("date") date : String, @Query("width") width : Int, @Query("page") page : Int, @Query("records") records : Int) : Call<PublicityUpdates>

    @GET("User/GetStoreLink/33")
    fun getStoreLink(@Query("platform") platform : String) : Call<JsonObject>

    @GET("Parameter/GetParamsByEvent/33")
    @Headers("Content-Type: application/json")
    fun getParamsItem() : Call<JsonArray>

    @Headers("Content-Type: application/json")
    @POST("Publicity/PostClicksAndImpressions")
    fun postPublicityClicksAndImpressions(@Body ads : JsonObject) : Call<Void>

    /**
     * The like and dislike calls send a hand-built JSON body and read back a bare integer.
     */
    @Headers("Content-Type: application/json")
    @POST("Info/PostLike")
    fun postItemLike(@Body like : JsonObject) : Call<Int>

    @Headers("Content-Type: application/json")
    @POST("Agenda/PostLike")
    fun postAgendaLike(@Body like : JsonObject) : Call<Int>

    @Headers("Content-Type: application/json")
    @POST("Info/PostDislike")
    fun postItemDislike(@Body dislike : JsonObject) : Call<Int>

    @Headers("Content-Type: application/json")
    @POST("Agenda/PostDislike")
    fun postAgendaDislike(@Body dislike : JsonObject) : Call<Int>

    @GET("Info/GetComments/33")
    @Headers("Content-Type: application/json")
    fun getInfoComments(@Query("info_id") id : Int, @Query("user_id") userID : String?) : Call<List<Comment>>

    @GET("Agenda/GetComments/33")
    @Headers("Content-Type: application/json")
    fun getCalendarComments(@Query("agenda_id") id : Int, @Query("user_id") userID : String?) : Call<List<Comment>>

    @GET("Info/GetRatings/33")
    @Headers("Content-Type: application/json")
    fun getRatingsInfo(@Query("id") id : Int) : Call<List<Rating>>

    @GET("Agenda/GetRatings/33")
    @Headers("Content-Type: application/json")
    fun getRatingsAgenda(@Query("id") id : Int) : Call<List<Rating>>

    /**
     * Gson serializes the Comment fields directly, so createdOn goes out as its stored raw text
     * and not the getter's formatted form.
     */
    @Headers("Content-Type: application/json")
    @POST("Info/PostComment")
    fun postInfoComment(@Body comment : Comment) : Call<Int>

    @Headers("Content-Type: application/json")
    @POST("Agenda/PostComment")
    fun postCalendarComment(@Body comment : Comment) : Call<Int>

    /**
     * Both deletions use the DELETE verb with the comment and user ids in the query.
     */
    @DELETE("Info/DeleteComment/33")
    fun deleteInfoComment(@Query("comment_id") id : Int, @Query("user_id") userID : Int) : Call<Int>

    @DELETE("Agenda/DeleteComment/33")
    fun deleteCalendarComment(@Query("comment_id") id : Int, @Query("user_id") userID : Int) : Call<Int>

    @Headers("Content-Type: application/json")
    @POST("Info/PostRating")
    fun postRatingInfo(@Body rating : Rating) : Call<Int>

    @Headers("Content-Type: application/json")
    @POST("Agenda/PostRating")
    fun postRatingAgenda(@Body rating : Rating) : Call<Int>

    @GET("Info/GetReport/33")
    @Headers("Content-Type: application/json")
    fun getInfoReport(@Query("id") id : Int) : Call<Report>

    @GET("Agenda/GetReport/33")
    @Headers("Content-Type: application/json")
    fun getCalendarReport(@Query("id") id : Int) : Call<Report>

    /**
     * The post and user ids travel as query parameters and no body is attached.
     */
    @Headers("Content-Type: application/json")
    @POST("Feed/PostFeedLike")
    fun likePosts(@Query("post_id") postId : Int, @Query("user_id") userId : Int) : Call<Void>


    @Headers("Content-Type: application/json")
    @POST("Feed/PostFeedComment")
    fun commentPosts(@Query("post_id") postId : Int, @Body jsonObject: JsonObject) : Call<Void>


    @Headers("Content-Type: application/json")
    @POST("Feed/PostFeedDislike")
    fun dislikePosts(@Query("post_id") postId : Int, @Query("user_id") userId : Int) : Call<Void>

    @POST("Feed/PostFeedPost/33")
    fun postNewPublish(@Body jsonObject: JsonObject) : Call<JsonObject>

    /**
     * Deletion is sent as a GET, with the fixed event_id in the path and the post and user ids
     * appended as further query parameters.
     */
    @GET("Feed/DeleteFeedPost?event_id=33")
    fun deleteFeedPost(@Query("post_id") postId : Int, @Query("user_id") userId : Int) : Call<Void>


    @GET("Agenda/GetLikesByUser/33")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    fun getUserAgendaLikes(@Query("user_id") userId : Int) : Call<JsonArray>

    @GET("Info/GetLikesByUser/33")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    fun getUserInfoLikes(@Query("user_id") userId : Int) : Call<JsonArray>

    @GET("User/GetLikesByUser/33")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    fun getUserLikes(@Query("user_id") userId : Int) : Call<JsonObject>

    /**
     * Latitude and longitude are passed as strings, so their precision and format are whatever the
     * caller produces.
     */
    @Headers("Content-Type: application/json")
    @POST("Trace/PostUserCoords/33")
    fun postUserCoords(@Query("id") id : Int, @Query("user_id") user_id : Int, @Query("latitude") latitude: String, @Query("longitude") longitude: String, @Query("created_by") created_by: Int) : Call<Void>

    @POST("User/RecoverPassword/33")
    fun recoverPassword(@Query("email") email : String) : Call<Void>

    @GET("User/GetAllUsers/33")
    @Headers("Content-Type: application/json")
    fun getAllUsers() : Call<List<User>>

    @GET("User/GetUpdatePriority/33")
    fun getUpdatePriority(@Query("version") version : Int, @Query("platform") platform : String, @Query("user_id") userId: String?) : Call<Int>

    @GET("Trace/GetUsersCoords/33")
    @Headers("Content-Type: application/json")
    fun getUserCoords() : Call<JsonArray>

    class AccessToken {
        internal var access_token : String? = null
        internal var expires_in : Int = 0
    }


    class NotificationObj {
        @SerializedName("Theme") var theme : String? = null
        @SerializedName("ContentID") var contentID : Int? = null
        @SerializedName("Type") var type : Int? = null
        @SerializedName("Title") var title : String? = null
        @SerializedName("Body") var body : String? = null
        @SerializedName("Subtitle") var subtitle : String? = null
        /**
         * Defaults to -1 when ID is absent, whereas the other fields default to null.
         */
        @SerializedName("ID") var notificationId : Int = -1
    }

    /**
     * Gson sets these lateinit fields through reflection. Reading date or deletes after a response
     * where the key was missing or null throws UninitializedPropertyAccessException instead of
     * returning null.
     */
    open class UpdatesAndDeletes {
        lateinit var date : String
        lateinit var deletes : List<Delete>
    }

    /**
     * Each subclass only adds the typed updates list, with the same lateinit rule as the shared
     * fields.
     */
    class CalendarUpdates : UpdatesAndDeletes() {
        lateinit var updates : List<CalendarItem>
    }

    class InfoUpdates : UpdatesAndDeletes() {
        lateinit var updates : List<InfoItem>
    }

    class SubcategoriesUpdates : UpdatesAndDeletes() {
        lateinit var updates : List<SubCategoryItem>
    }

    class InterestPointsUpdates : UpdatesAndDeletes() {
        lateinit var updates : List<InterestPoint>
    }

    class PublicityUpdates : UpdatesAndDeletes() {
        lateinit var updates : List<Publicity>
    }

    class Delete {
        /**
         * The id is read from either DELETED_ID or deleted_id, and serializing writes DELETED_ID.
         * It stays 0 when neither key is present.
         */
        @SerializedName(alternate = arrayOf("deleted_id"), value = "DELETED_ID") var id : Int = 0
    }

    class FeedElement {
        @SerializedName("USER_ID") var user_id = 0
        @SerializedName("USER_PICTURE") var user_photo : String? = null
        @SerializedName("LIKED") var liked = false
        /**
         * Parses CREATED_ON as a zone-less date and time joined by a T. parse(String) needs only
         * the leading text to match, so a value with extra trailing text, such as fractional
         * seconds after the seconds field, still parses.
         */
        private val dateFormat : SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
        @SerializedName("ID") var post_id = 0
        @SerializedName("LIKES") var likes = 0
        @SerializedName("TEXT") var text : String? = null
        @SerializedName("PHOTO") var photo : String? = null
        @SerializedName("USER_NAME") var user_name : String? = null
        @SerializedName("STATE") var state : Int = 0
        /**
         * Starts as an empty list, so a response without a Comments key yields no entries.
         */
        @SerializedName("Comments") var comments  : List<FeedComment> = ArrayList()

        // Formatted for display; falls back to the raw value when it can't be parsed
        @SerializedName("CREATED_ON") var date : String? = ""
            get() = try {
                // A null stored value makes parse throw, and the catch then returns null. Text
                // whose start does not fit the pattern comes back unchanged.
                BackOffice.dateAndTimeFormat.format(dateFormat.parse(field))

            } catch (e : Exception) {
                field
            }
    }

    /**
     * Holds one feed comment. setComment fills every property in one chained call.
     */
    @SuppressLint("ParcelCreator")
    class FeedComment: Parcelable {

        @SerializedName("USER_ID") var user_id : Int = 0
        @SerializedName("USER_PHOTO") var user_photo : String? = null
        @SerializedName("TEXT") var text : String? = null
        @SerializedName("USER_NAME") var user_name : String? = null
        private val dateFormat : SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
        @SerializedName("CREATED_ON") var created : String = ""
            get() = try {
                // created is never null, so an empty value fails to parse and is returned as an
                // empty string.
                BackOffice.dateAndTimeFormat.format(dateFormat.parse(field))
            } catch(e : java.lang.Exception) {
                field // the parsing failed, so return the raw value
            }

        override fun describeContents(): Int {
            TODO("not implemented")

        }

        override fun writeToParcel(dest: Parcel?, flags: Int) {
            TODO("not implemented")

        }

        /**
         * Assigns all five properties and returns the same instance, so creating and filling a
         * comment fit in one expression. The this@FeedComment qualifier is needed because each
         * parameter shadows the property of the same name. created is stored raw and only
         * reformatted when read.
         */
        fun setComment(user_id: Int, user_photo: String?, text: String, user_name: String?, created: String): FeedComment {
            this@FeedComment.user_id = user_id
            this@FeedComment.user_photo = user_photo
            this@FeedComment.text = text
            this@FeedComment.user_name = user_name
            this@FeedComment.created = created
            return this@FeedComment
        }
    }

    /**
     * Holds the user and item keys shared by comments and ratings. A value of -1 for user_id or
     * itemId marks a key the JSON did not supply.
     */
    open class CommentRatingCommon {
        @SerializedName("USER_ID") var user_id : Int = -1
        @SerializedName("USER_NAME") var name : String? = null
        @SerializedName("USER_IMAGE") var picture : String? = null
        @SerializedName("ITEM_ID") var itemId : Int = -1
    }

    class Comment : CommentRatingCommon() {

        @SerializedName("ID") var commentId : Int = -1
        @SerializedName("CREATED_ON") var createdOn : String? = null
            get() = try {
                // Parses with BackOffice.dateFormat rather than the per-instance pattern used by
                // the feed classes, then formats with the shared display format.
                BackOffice.dateAndTimeFormat.format(BackOffice.dateFormat.parse(field))
            } catch(e : java.lang.Exception) {
                field // the parsing failed, so return the raw value
            }
        @SerializedName("COMMENT") var text : String? = null
        /**
         * Defaults to true, so a comment built locally or received without APPROVED counts as
         * approved.
         */
        @SerializedName("APPROVED") var approved : Boolean = true


    }

    class Rating : CommentRatingCommon() {
        @SerializedName("LAST_UPDATED") var lastUpdt : String? = null
            get() = try {
                // Keeps only a two-digit day and month separated by a slash, building a new
                // formatter on each read. Unparseable or null values pass through as in the other
                // date getters.
                SimpleDateFormat("dd/MM", Locale.getDefault()).format(BackOffice.dateFormat.parse(field))
            } catch(e : java.lang.Exception) {
                field // the parsing failed, so return the raw value
            }
        @SerializedName("RATING") var rating : Int = 0
    }

    /**
     * Aggregate counts for one item. They stay zero, and itemId stays -1, when the keys are
     * missing.
     */
    class Report {
        @SerializedName("TOTAL_COMMENTS") var totalComments : Int = 0
        @SerializedName("AVERAGE_RATING") var averageRating : Double = 0.0
        @SerializedName("TOTAL_LIKES") var totalLikes : Int = 0
        @SerializedName("ITEM_ID") var itemId : Int = -1
    }

    class User {
        /**
         * Reading accepts User_ID or one of the listed alternates, while writing always uses
         * User_ID.
         */
        @SerializedName(alternate = arrayOf("ID", ""), value = "User_ID") var user_id : Int = 0
        @SerializedName("Email") var email : String? = null
        @SerializedName("Name") var name : String? = null
        @SerializedName(alternate = arrayOf("PICTURE"), value = "Picture") var picture : String? = null
        @SerializedName("PHONE") var phone : String? = null
        /**
         * Defaults to false when the response omits IS_PUBLIC.
         */
        @SerializedName("IS_PUBLIC") var isPublic : Boolean = false
        @SerializedName("OPT1") var opt1 : String? = null
        @SerializedName("OPT2") var opt2 : String? = null
        /**
         * Reading accepts either Trace or TRACED, and writing uses Trace.
         */
        @SerializedName(alternate = arrayOf("TRACED"), value = "Trace") var trace : String? = null
    }
}
