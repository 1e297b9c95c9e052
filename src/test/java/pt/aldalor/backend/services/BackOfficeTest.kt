/*
 * Exercises BackOffice calls against StandInServer on port 8089 and then checks what the app
 * stored in its database and preferences. Every call goes through answer, which gives the call a
 * one-shot Listener and turns the Robolectric main looper until that listener fires. The server is
 * started before each test and reset after it, so each test begins from the same server state.
 */
package pt.aldalor.backend.services

import android.os.Looper
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pt.aldalor.encontrorenal2020.App
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class BackOfficeTest {

    /**
     * These are getters, so App.instance is read at each use rather than once when the test object
     * is built.
     */
    private val backOffice get() = App.instance.backOffice
    private val database get() = App.instance.database
    private val preferences get() = App.instance.preferences

    @Before
    fun server() {
        StandInServer.start(8089)
    }

    @After
    fun seedAgain() {
        // Runs after every test, including a failing one, so server changes such as likes and
        // deleted items do not reach the next test.
        StandInServer.reset()
    }

    /** Makes the call and answers what its listener got, running the main looper meanwhile. */
    private fun answer(call: (Listener<Any>) -> Unit): Any? {
        // The listener runs when the main looper is idled on this thread, so plain captured locals
        // are enough to pass its answer out.
        var done = false
        var result: Any? = null
        call(object : Listener<Any> {
            override fun onResponse(response: Any?) {
                // Many calls answer null on success, so done, not result, is what marks that an
                // answer came.
                result = response
                done = true
            }
        })
        // Gives the call at most 10 s.
        val end = System.currentTimeMillis() + 10000
        while (!done && System.currentTimeMillis() < end) {
            // Idling delivers answers posted back from the network threads, and the sleep gives
            // those threads time to reach the looper.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // Fails here instead of returning null, which the tests would read as a successful answer.
        assertTrue("no answer", done)
        return result
    }

    /**
     * The locally stored Info rows in category Patrocinadores, ascending by orderValue, with -1
     * passed through as the third argument.
     */
    private fun sponsors() = database.getInfoItemsFiltered("category", "Patrocinadores", -1, "orderValue", true)

    @Test
    fun anUpdateStoresItemsThenOnlyWhatChangedSinceItsDate() {
        // A null answer means the update succeeded; the page arguments 0 and 100 are wide enough
        // for all three sponsors.
        assertNull(answer { backOffice.getInfos(it, "Patrocinadores", 0, 100) })
        val stored = sponsors()
        assertEquals(3, stored.size)
        assertEquals(1, database.lookupImagesFor(stored[0]).size)
        val liked = stored[1]
        // Liking as user 1 changes the likes count on the same object the test holds, from 0 to 1.
        assertNull(answer { backOffice.postItemLike(it, 1, liked) })
        assertEquals(1, liked.likes)
        assertTrue(database.userLikesItem(liked, 1))
        StandInServer.deleteItem("Info", stored[2].id)

        // Sets every local likes to 7, so a row the second update rewrites shows the server's
        // count and a row it skips keeps 7.
        database.infoDao.updateRaw("UPDATE Info SET likes = ?", "7")
        assertNull(answer { backOffice.getInfos(it, "Patrocinadores", 0, 100) })

        // Only the liked sponsor came again (its count from the server); the deleted one is gone.
        assertEquals(listOf(7, 1), sponsors().map { it.likes })
        // The deleted item's images go with it.
        assertTrue(database.lookupImagesFor(stored[2]).isEmpty())
        // Disliking removes user 1's like stored by postItemLike.
        assertNull(answer { backOffice.postItemDislike(it, 1, liked) })
        assertFalse(database.userLikesItem(liked, 1))
    }

    @Test
    fun theStartSyncStoresParamsStoreLinkAndEveryKindOfItem() {
        // One call fills preferences and every table checked below.
        assertNull(answer { backOffice.syncAtStart(it) })
        assertEquals("encontrorenal", preferences.getString("PARAMS_TWITTERID", null))
        // The links are built on the server's base URL, so only their endings are compared.
        assertTrue(preferences.getString("PARAMS_WEBVIEWLINK", "")!!.endsWith("/pages/networking.html"))
        assertTrue(preferences.getString("STORE_LINK", "")!!.endsWith("/pages/store.html"))
        assertEquals(20L, database.calendarDao.countOf())
        assertEquals(4L, database.interestPointsDao.countOf())
        assertEquals(2L, database.publicityDao.countOf())
        assertEquals(2, database.getHighlights(-1).size)
        assertEquals(3, database.getSubcategoryDaoThemeFiltered("Apresentacoes").size)
        assertEquals(1, database.getInfoItemsFiltered("category", "PoliticaPrivacidade", -1, "orderValue", true).size)
        assertEquals(0, answer { backOffice.getToken(it) })
    }

    /**
     * Builds the login body with lowercase email and password keys and answers whatever the
     * listener got.
     */
    private fun login(email: String, password: String) = answer {
        val user = JsonObject()
        user.addProperty("email", email)
        user.addProperty("password", password)
        backOffice.loginUser(it, user)
    }

    @Test
    fun loginStoresTheUserOrAnswersTheServersError() {
        // A rejected login answers the server's error body as a raw JSON string, and an unknown
        // email answers plain text.
        assertEquals("{\"Message\":\"Invalid Password\"}", login("ana.silva@example.com", "wrong"))
        assertEquals("not found", login("nobody@example.com", "ana12345"))
        // Neither failed login stores a user, so UserId still reads the -1 default.
        assertEquals(-1, preferences.getInt("UserId", -1))

        assertNull(login("ana.silva@example.com", "ana12345"))
        assertEquals(1, preferences.getInt("UserId", -1))
        assertEquals("Ana Silva", preferences.getString("Username", null))
        assertTrue(preferences.getBoolean("IsPublic", false))

        // updateUser takes the listener second, unlike most calls here.
        val update = JsonObject()
        update.addProperty("PHONE", "+351919999999")
        assertNull(answer { backOffice.updateUser(update, it) })
        assertEquals("+351919999999", preferences.getString("Phone", null))
        val register = JsonObject()
        register.addProperty("Email", "joao.costa@example.com")
        register.addProperty("Password", "segredo1")
        // The registration email is one the server already holds, so the answer is the server's
        // error body.
        assertEquals("{\"Message\":\"Email already in use.\"}", answer { backOffice.registerUser(it, register) })
        assertTrue((answer { backOffice.postForgotPassword("nobody@example.com", it) } as String).contains("User not found"))
    }

    @Test
    fun aPostedCommentAndRatingAreSeenByTheNextGet() {
        // commit writes synchronously, so the posts below see user 1.
        preferences.edit().putInt("UserId", 1).commit()
        // A null answer means the post succeeded; comments made this way come back unapproved.
        assertNull(answer { backOffice.postInfoComment(it, 1, 2, "Muito interessante") })
        val own = (answer { backOffice.getInfoComments(it, 2) } as List<*>).single() as APIInterface.Comment
        assertEquals("Muito interessante", own.text)
        assertFalse(own.approved)
        // With 2 as the last argument the delete answers non-null and the comment stays; with 1 it
        // answers null and the comment is gone.
        assertNotNull(answer { backOffice.deleteInfoComment(it, own.commentId, 2) })
        assertNull(answer { backOffice.deleteInfoComment(it, own.commentId, 1) })
        assertTrue((answer { backOffice.getInfoComments(it, 2) } as List<*>).isEmpty())

        // Each post answers the rating now stored; a second post by the same user replaces the
        // first rather than adding one.
        assertEquals(3, answer { backOffice.postItemRatingAgenda(it, 1, 1, 3) })
        assertEquals(4, answer { backOffice.postItemRatingAgenda(it, 1, 1, 4) })
        val ratings = (answer { backOffice.getRatingsAgenda(it, 1) } as List<*>).map { it as APIInterface.Rating }
        // One rating per user: user 1's earlier 3 became 4, next to user 2's 4.
        assertEquals(listOf(2 to 4, 1 to 4), ratings.map { it.user_id to it.rating })
        assertNull(answer { backOffice.postItemRatingAgenda(it, 1, 999, 4) })
    }
}
