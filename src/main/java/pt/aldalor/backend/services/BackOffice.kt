/*
 * Turns the screens' requests into calls on the Retrofit APIInterface and answers each one through
 * a Listener<Any>: null for success, error text for failure, or the server's data for read calls.
 * Every call goes through call(), and database updates also go through update(), which reads the
 * DATE_<kind> preference, asks for the changes since then, hands them to DatabaseHelper and saves
 * the new date. The shared state is the app's preferences and database, both read from
 * App.instance on every use. syncAtStart starts many calls at once and relies on
 * PerformBackOfficeListener to answer only once.
 */
package pt.aldalor.backend.services

import android.util.Log
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.sql.SQLException
import java.text.SimpleDateFormat
import java.util.Locale
import pt.aldalor.backend.database.DatabaseHelper
import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.Item
import pt.aldalor.encontrorenal2020.App
import pt.aldalor.encontrorenal2020.BuildConfig
import pt.aldalor.encontrorenal2020.PerformBackOfficeListener
import pt.aldalor.encontrorenal2020.Utils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The client of the back office server (APIInterface, at BuildConfig.BACKOFFICE_URL). Answers reach
 * the listener on the main thread. Update calls store what changed since the date the server sent
 * last (kept in the preferences as DATE_<kind>) and apply its deletes; login, register and update
 * store the user's login preferences.
 */
class BackOffice {

    companion object {
        /** Dates as the server writes them, e.g. 2020-10-26T09:00:00. */
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
        /** Dates as the screens show them, e.g. 26/10/2020 09:00. */
        val dateAndTimeFormat = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())

        private const val TAG = "BackOffice"
        private const val PLATFORM = "android"
        private const val PRIVACY_POLICY_THEME = "PoliticaPrivacidade"
        /**
         * Page size for each paged call of syncAtStart: page 0, up to 100 records.
         */
        private const val RECORDS = 100
    }

    /** The day key of DatabaseHelper.getCurrentCalendarEvents(tag, day), e.g. "26 out 2020". */
    val dayFormat: SimpleDateFormat = DatabaseHelper.dayFormat()

    private val api: APIInterface = Retrofit.Builder()
        .baseUrl(BuildConfig.BACKOFFICE_URL)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(APIInterface::class.java)

    /**
     * Getters, not stored values: each read goes to App.instance again, so the next call sees a
     * changed language or login.
     */
    private val preferences get() = App.instance.preferences
    private val database get() = App.instance.database
    private val language get() = preferences.getString("Language", "pt") ?: "pt"
    /**
     * -1 means no user is logged in; getToken and commentsUser then send null.
     */
    private val userId get() = preferences.getInt("UserId", -1)

    /**
     * Runs the call; a success goes to onSuccess, which answers the listener. A failure answers
     * the server's body (or the failure's text).
     */
    private fun <T> call(call: Call<T>, listener: Listener<Any>, onSuccess: (T?) -> Unit) {
        call.enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                // A non-2xx answer: the error body's text, or the HTTP message when there is no
                // body, goes to the listener as the answer.
                if (!response.isSuccessful) {
                    listener.onResponse(response.errorBody()?.string() ?: response.message())
                    return
                }
                try {
                    onSuccess(response.body())
                } catch (e: SQLException) {
                    Log.e(TAG, "Storing " + call.request().url(), e)
                    listener.onResponse(e.toString())
                }
            }

            override fun onFailure(call: Call<T>, t: Throwable) {
                // Network failures and unreadable bodies end here, and the exception's text is the
                // answer.
                Log.e(TAG, "Calling " + call.request().url(), t)
                listener.onResponse(t.toString())
            }
        })
    }

    /**
     * An update call: asks for what changed since the stored date, stores it, keeps the new date
     * and answers null.
     */
    private fun <U : APIInterface.UpdatesAndDeletes> update(listener: Listener<Any>, dateKey: String, request: (String) -> Call<U>, store: (U) -> Unit) {
        // With no stored date, "" is sent; after that, each call asks for changes since the date
        // carried by the last stored answer.
        call(request(preferences.getString(dateKey, "") ?: ""), listener) { updates ->
            store(updates!!)
            // Saved only after store returns: if storing throws, the date stays as it was and the
            // same changes are asked for again next time.
            preferences.edit().putString(dateKey, updates.date).apply()
            listener.onResponse(null)
        }
    }

    // region Start

    /**
     * Gets a token, then answers the server's update priority (an Int).
     */
    fun getToken(listener: Listener<Any>) {
        // The token's body is not used; its success only starts the second call, whose body (the
        // priority) is passed on. A failure of either call answers its error.
        call(api.getToken(BuildConfig.APPLICATION_ID, BuildConfig.VERSION_NAME, "password"), listener) {
            val user = if (userId == -1) null else userId.toString()
            call(api.getUpdatePriority(BuildConfig.VERSION_CODE, PLATFORM, user), listener) { listener.onResponse(it) }
        }
    }

    /**
     * The start's sync: the server's parameters (PARAMS_<NAME>), the store link, the subcategories
     * and infos of every theme, the highlights, the calendar, the interest points and the
     * publicity. Answers once, when every call has answered: null, or the first error.
     */
    fun syncAtStart(listener: Listener<Any>) {
        // The privacy policy theme is added last, so themes[0] is the first configured theme.
        val themes = BuildConfig.THEMES_ARRAY_NOT_PARSED.toList() + PRIVACY_POLICY_THEME
        // Four single calls, each theme's subcategories, the infos of every theme but the first,
        // and Utils.performBackOfficeRequests (the first theme's infos, the highlights and the
        // calendar), which answers once.
        val all = PerformBackOfficeListener(listener, 4 + themes.size + (themes.size - 1) + 1)
        // Example: three configured themes make four with the privacy policy, so 4 + 4 + 3 + 1 =
        // 12 answers are awaited before the listener hears once. All the calls start at once, and
        // their answers come in no set order.
        getParams(all)
        getStoreLink(all)
        getInterestPoints(all, 0, RECORDS)
        getPublicity(all, 0, RECORDS)
        for (theme in themes) getSubcategories(all, theme, 0, RECORDS)
        // The first theme's infos are left to Utils.performBackOfficeRequests, which is counted as
        // a single answer.
        for (theme in themes.drop(1)) getInfos(all, theme, 0, RECORDS)
        Utils.performBackOfficeRequests(all, themes[0])
    }

    /** Stores each parameter of the event as the preference PARAMS_<NAME>. */
    fun getParams(listener: Listener<Any>) {
        call(api.getParamsItem(), listener) { params ->
            val editor = preferences.edit()
            // Each element is an object with NAME and VALUE; a NAME of "X" becomes the preference
            // PARAMS_X. All of them are written by one apply.
            for (param in params!!) {
                val p = param.asJsonObject
                editor.putString("PARAMS_" + p.get("NAME").asString, p.get("VALUE").asString)
            }
            editor.apply()
            listener.onResponse(null)
        }
    }

    /** Stores the link to the app's store page as STORE_LINK. */
    fun getStoreLink(listener: Listener<Any>) {
        call(api.getStoreLink(PLATFORM), listener) { link ->
            preferences.edit().putString("STORE_LINK", link!!.get("LINK").asString).apply()
            listener.onResponse(null)
        }
    }

    // endregion

    // region Updates of the database

    fun getInfos(listener: Listener<Any>, theme: String, page: Int, records: Int) {
        // Each theme has its own date key, so themes are brought up to date independently.
        update(listener, "DATE_INFO_$theme", { api.getInfos(it, theme, page, records, language) }) {
            database.storeUpdates(database.infoDao, it.updates, it.deletes)
        }
    }

    fun getHighlights(listener: Listener<Any>, tag: String?, page: Int, records: Int) {
        // A null tag gives the key DATE_HIGHLIGHTS_ with nothing appended.
        update(listener, "DATE_HIGHLIGHTS_" + (tag ?: ""), { api.getHighlights(it, tag, page, records, language) }) {
            database.storeUpdates(database.infoDao, it.updates, it.deletes)
        }
    }

    fun getSubcategories(listener: Listener<Any>, theme: String, page: Int, records: Int) {
        update(listener, "DATE_SUBCATEGORIES_$theme", { api.getSubcategories(it, theme, page, records, language) }) {
            database.storeUpdates(database.subcategoryDao, it.updates, it.deletes)
        }
    }

    fun getCalendar(listener: Listener<Any>, page: Int, records: Int) {
        update(listener, "DATE_AGENDA", { api.getCalendar(it, page, records, language) }) {
            database.storeUpdates(database.calendarDao, it.updates, it.deletes)
        }
    }

    fun getInterestPoints(listener: Listener<Any>, page: Int, records: Int) {
        update(listener, "DATE_INTEREST_POINTS", { api.getInterestPoints(it, page, records, language) }) {
            database.storeUpdates(database.interestPointsDao, it.updates, it.deletes)
        }
    }

    fun getPublicity(listener: Listener<Any>, page: Int, records: Int) {
        // Sends the stored screen width, or 1080 when none is stored; the rows go through
        // storePublicity, not storeUpdates.
        val width = preferences.getInt("SCREEN_WIDTH", 1080)
        update(listener, "DATE_PUBLICITY", { api.getPublicity(it, width, page, records) }) {
            database.storePublicity(it.updates, it.deletes)
        }
    }

    // endregion

    // region Notifications

    private val deviceToken get() = preferences.getString("NotificationCode", null) ?: ""

    /** Answers the List<APIInterface.NotificationObj> this device has not read. */
    fun getNotificationHistory(listener: Listener<Any>) {
        // With no NotificationCode stored, an empty token is sent.
        call(api.getNotificationHistory(deviceToken), listener) { listener.onResponse(it) }
    }

    /** Tells the server these notifications were read; nothing waits for the answer. */
    fun postNotificationReadReport(ids: IntArray) {
        val report = JsonObject()
        report.addProperty("Device_Token", deviceToken)
        val list = JsonArray()
        for (id in ids) list.add(id)
        report.add("IDs", list)
        // No caller is answered: the empty onSuccess stays silent, and only failures, which arrive
        // as non-null text, are logged.
        call(api.postNotificationReadReport(report), object : Listener<Any> {
            override fun onResponse(response: Any?) {
                if (response != null) Log.e(TAG, "Read report: $response")
            }
        }) {}
    }

    // endregion

    // region Ratings, comments and likes

    /** Answers the List<APIInterface.Rating> of an info item. */
    fun getRatingsInfo(listener: Listener<Any>, itemId: Int) {
        call(api.getRatingsInfo(itemId), listener) { listener.onResponse(it) }
    }

    /** Answers the List<APIInterface.Rating> of a session. */
    fun getRatingsAgenda(listener: Listener<Any>, itemId: Int) {
        call(api.getRatingsAgenda(itemId), listener) { listener.onResponse(it) }
    }

    /**
     * Builds the body shared by both rating posts.
     */
    private fun rating(userId: Int, itemId: Int, rating: Int): APIInterface.Rating {
        val body = APIInterface.Rating()
        body.user_id = userId
        body.itemId = itemId
        body.rating = rating
        return body
    }

    /**
     * Posts the user's rating (0 clears it). ItemRatings takes a non-null answer as success, so
     * the server's answer is handed on, and null on failure.
     */
    fun postItemRatingInfo(listener: Listener<Any>, userId: Int, itemId: Int, rating: Int) {
        call(api.postRatingInfo(rating(userId, itemId, rating)), nullOnError(listener)) { listener.onResponse(it) }
    }

    fun postItemRatingAgenda(listener: Listener<Any>, userId: Int, itemId: Int, rating: Int) {
        call(api.postRatingAgenda(rating(userId, itemId, rating)), nullOnError(listener)) { listener.onResponse(it) }
    }

    /**
     * Turns every failure answer (error text) into null, so callers can tell a failure from the
     * server's non-null answer.
     */
    private fun nullOnError(listener: Listener<Any>) = object : Listener<Any> {
        override fun onResponse(response: Any?) = listener.onResponse(null)
    }

    /**
     * null when no user is logged in.
     */
    private val commentsUser get() = if (userId == -1) null else userId.toString()

    /** Answers the List<APIInterface.Comment> of an info item (the user's own ones awaiting approval too). */
    fun getInfoComments(listener: Listener<Any>, itemId: Int) {
        call(api.getInfoComments(itemId, commentsUser), listener) { listener.onResponse(it) }
    }

    fun getCalendarComments(listener: Listener<Any>, itemId: Int) {
        call(api.getCalendarComments(itemId, commentsUser), listener) { listener.onResponse(it) }
    }

    private fun comment(userId: Int, itemId: Int, text: String): APIInterface.Comment {
        val comment = APIInterface.Comment()
        comment.user_id = userId
        comment.itemId = itemId
        comment.text = text
        // Name and picture come from the login preferences, and both are null until someone logs
        // in.
        comment.name = preferences.getString("Username", null)
        comment.picture = preferences.getString("ProfilePicture", null)
        return comment
    }

    fun postInfoComment(listener: Listener<Any>, userId: Int, itemId: Int, text: String) {
        call(api.postInfoComment(comment(userId, itemId, text)), listener) { listener.onResponse(null) }
    }

    fun postCalendarComment(listener: Listener<Any>, userId: Int, itemId: Int, text: String) {
        call(api.postCalendarComment(comment(userId, itemId, text)), listener) { listener.onResponse(null) }
    }

    fun deleteInfoComment(listener: Listener<Any>, commentId: Int, userId: Int) {
        call(api.deleteInfoComment(commentId, userId), listener) { listener.onResponse(null) }
    }

    fun deleteCalendarComment(listener: Listener<Any>, commentId: Int, userId: Int) {
        call(api.deleteCalendarComment(commentId, userId), listener) { listener.onResponse(null) }
    }

    /**
     * Body shared by the four like and dislike posts: the user's id and the item's id.
     */
    private fun like(userId: Int, item: Item): JsonObject {
        val like = JsonObject()
        like.addProperty("USER_ID", userId)
        like.addProperty("ITEM_ID", item.id)
        return like
    }

    /**
     * The server answers the item's new count of likes: it goes into the item (and the database)
     * with the user's like, then null is answered.
     */
    private fun liked(listener: Listener<Any>, userId: Int, item: Item, liked: Boolean): (Int?) -> Unit = { likes ->
        val count = likes ?: 0
        if (item is InfoItem) item.likes = count else if (item is CalendarItem) item.likes = count
        database.storeLike(item, userId, liked, count)
        listener.onResponse(null)
    }

    /**
     * liked sets the count on the passed object before storeLike writes to the database, storing a
     * null count as 0; if storing throws, the error text is answered and the object keeps the new
     * count.
     */
    fun postItemLike(listener: Listener<Any>, userId: Int, item: InfoItem) {
        call(api.postItemLike(like(userId, item)), listener, liked(listener, userId, item, true))
    }

    fun postItemDislike(listener: Listener<Any>, userId: Int, item: InfoItem) {
        call(api.postItemDislike(like(userId, item)), listener, liked(listener, userId, item, false))
    }

    fun postAgendaLike(listener: Listener<Any>, userId: Int, item: CalendarItem) {
        call(api.postAgendaLike(like(userId, item)), listener, liked(listener, userId, item, true))
    }

    fun postAgendaDislike(listener: Listener<Any>, userId: Int, item: CalendarItem) {
        call(api.postAgendaDislike(like(userId, item)), listener, liked(listener, userId, item, false))
    }

    /** Posts a form's answers (a suggestion, a survey) under a theme. */
    fun postInfo(listener: Listener<Any>, theme: String, info: JsonObject) {
        call(api.postInfo(theme, info), listener) { listener.onResponse(null) }
    }

    // endregion

    // region User

    private fun storeLogin(user: APIInterface.User) {
        // Overwrites every login key in one edit; apply writes them to disk in the background.
        preferences.edit()
            .putInt("UserId", user.user_id)
            .putString("Username", user.name)
            .putString("Email", user.email)
            .putString("ProfilePicture", user.picture)
            .putString("Phone", user.phone)
            .putString("Option1", user.opt1)
            .putString("Option2", user.opt2)
            .putBoolean("IsPublic", user.isPublic)
            .putString("Trace", user.trace)
            .apply()
    }

    /** Logs in (by e-mail and password, or a social account) and stores the login preferences. */
    fun loginUser(listener: Listener<Any>, user: JsonObject) {
        call(api.loginUser(user), listener) {
            storeLogin(it!!)
            listener.onResponse(null)
        }
    }

    fun registerUser(listener: Listener<Any>, user: JsonObject) {
        call(api.registerUser(user), listener) {
            storeLogin(it!!)
            listener.onResponse(null)
        }
    }

    fun updateUser(user: JsonObject, listener: Listener<Any>) {
        // The stored UserId picks the user in the request, and the user the server answers
        // replaces the stored login.
        call(api.updateUser(userId, user), listener) {
            storeLogin(it!!)
            listener.onResponse(null)
        }
    }

    /** Sends the user's new photo (base64 JPEG); its address becomes ProfilePicture. */
    fun updateUserPhoto(listener: Listener<Any>, picture: String) {
        val photo = JsonObject()
        // The user id comes from the preferences, and is -1 when no one is logged in.
        photo.addProperty("User_ID", userId)
        photo.addProperty("Picture", picture)
        call(api.updateUserPhoto(photo), listener) {
            preferences.edit().putString("ProfilePicture", it).apply()
            listener.onResponse(null)
        }
    }

    fun postForgotPassword(email: String, listener: Listener<Any>) {
        call(api.recoverPassword(email), listener) { listener.onResponse(null) }
    }

    /** Answers the List<APIInterface.User> of the event's public users. */
    fun getAllUsers(listener: Listener<Any>) {
        call(api.getAllUsers(), listener) { listener.onResponse(it) }
    }

    // endregion

    // region Feed

    /**
     * Answers a page (0 first) of List<APIInterface.FeedElement>, newest first: the wall when
     * userId is null, else that user's posts.
     */
    fun getFeedPosts(listener: Listener<Any>, userId: String?, page: Int, records: Int) {
        // A null userId chooses the wall; any other value, even an empty string, asks for that
        // user's posts.
        val posts = if (userId == null) api.getUserPosts(page, records) else api.getUserPostsFromUser(userId, page, records)
        call(posts, listener) { listener.onResponse(it) }
    }

    // endregion
}
