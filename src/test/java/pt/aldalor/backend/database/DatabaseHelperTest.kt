/*
 * Robolectric tests of the database helper reached through App.instance. Before each test, the
 * back office loads the calendar, the speaker infos and the interest points from a server on port
 * 8089, and the setup waits for all three answers. Each test then checks one group of queries: one
 * agenda's sessions for a day, filtered and ordered info items with their options and images,
 * equality of loaded items, and interest points chosen by distance.
 */
package pt.aldalor.backend.database

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pt.aldalor.backend.services.Listener
import pt.aldalor.encontrorenal2020.App
import java.text.SimpleDateFormat

@RunWith(RobolectricTestRunner::class)
class DatabaseHelperTest {

    /**
     * A getter, so each access reads the database of the current App instance.
     */
    private val database get() = App.instance.database

    /** Stores the server's calendar, speakers and interest points. */
    @Before
    fun storeRows() {
        standin.StandInServer.start(8089)
        // Each response, whatever its content, adds one; three calls mean three answers are
        // awaited.
        var answers = 0
        val listener = object : Listener<Any> {
            override fun onResponse(response: Any?) {
                answers++
            }
        }
        App.instance.backOffice.getCalendar(listener, 0, 100)
        App.instance.backOffice.getInfos(listener, "Oradores", 0, 100)
        App.instance.backOffice.getInterestPoints(listener, 0, 100)
        // Waits at most ten seconds. Each pass idles the main looper so callbacks posted there
        // run, then sleeps 5 ms. If time runs out, the tests run on whatever rows arrived.
        val end = System.currentTimeMillis() + 10000
        while (answers < 3 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    @Test
    fun aDaysSessionsOfOneAgendaInHourOrderWhateverTheYear() {
        // Days are asked for as text in dayFormat's style, such as "26 out 2020".
        val day = database.getCurrentCalendarEvents("SPN", "26 out 2020")
        assertEquals(listOf("09:00", "11:00"), day.map { it.startHour })
        // Stored start dates use dd/MM/yyyy.
        assertTrue(day.all { it.tag == "SPN" && it.startDate == "26/10/2020" })
        // Calendar.kt's refresh asks with the year 2019 through BackOffice.dayFormat.
        val refreshKey = App.instance.backOffice.dayFormat.format(SimpleDateFormat("dd/MM/yyyy").parse("26/10/2019")!!)
        assertEquals("26 out 2019", refreshKey)
        // A key with a different year returns the same sessions, showing that the day lookup does
        // not depend on the year.
        assertEquals(day.map { it.id }, database.getCurrentCalendarEvents("SPN", refreshKey).map { it.id })
        // This overload with -1 and false returns 20 rows from the stored calendar.
        assertEquals(20, database.getCurrentCalendarEvents(-1, false).size)
    }

    @Test
    fun infoItemsFilteredOrderedAndLimitedWithTheirOptionsAndImages() {
        // Ordered by createdOn with false for the last argument and limited to 2, which here gives
        // the two newest speakers.
        val newest = database.getInfoItemsFiltered("category", "Oradores", 2, "createdOn", false)
        assertEquals(listOf("Enf.ª Sofia Rocha", "Dr. Miguel Teixeira"), newest.map { it.title })
        val first = database.getInfoItemsFiltered("category", "Oradores", -1, "orderValue", true)[0]
        assertEquals("Presidente da SPN", first.optionsStored.first { it.name == "Subtitle" }.value)
        // The first image's source link must end with the speaker's image path.
        assertTrue(database.lookupFirstImageFor(first)!!.sourceLink.endsWith("/images/speaker1.png"))
    }

    @Test
    fun itemsAreFoundByClassAndIdInListsAndHashSets() {
        val speaker = database.infoDao.queryForId(1)
        val again = database.infoDao.queryForId(1)
        // indexOf uses equals. A second, separately loaded copy is found at index 2, while an
        // interest point with the same id 1 is not equal, and the hash set lookup shows that
        // hashCode agrees with equals.
        assertEquals(2, listOf<Any?>("Oradores", null, again).indexOf(speaker))
        assertEquals(-1, listOf<Any?>(database.interestPointsDao.queryForId(1)).indexOf(speaker))
        assertTrue(hashSetOf(speaker).contains(again))
    }

    @Test
    fun nearestPointsWithinTheRadiusNearestFirstAtMostMax() {
        val dao = database.interestPointsDao
        // Pairs of point id and the distance in metres stored on that point.
        for ((id, metres) in listOf(1 to 1500.0, 2 to 300.0, 3 to 0.0, 4 to 9000.0)) {
            val point = dao.queryForId(id)
            point.setDistance(metres)
            dao.update(point)
        }
        // A radius of 5000 keeps 300 and 1500, nearest first. The point at 9000 is too far, and
        // the point at 0 is left out as well.
        assertEquals(listOf(2, 1), database.getNearestPOIs(5000L, 15).map { it.id })
        // A maximum of 1 keeps only the nearest point.
        assertEquals(listOf(2), database.getNearestPOIs(5000L, 1).map { it.id })
        // getPOIs(3) returns the first three points, in id order.
        assertEquals(listOf(1, 2, 3), database.getPOIs(3).map { it.id })
    }
}
