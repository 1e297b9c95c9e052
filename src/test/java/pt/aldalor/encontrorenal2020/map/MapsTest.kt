/*
 * Robolectric tests of the Maps fragment. openMap grants fine-location permission, starts the
 * activity with startSynced, reads up to 100 points of interest from the database and opens a
 * fresh Maps, waiting until its GoogleMap has one marker per point. The tests then check the
 * markers, the list rows, the info window's directions intent, the detail opened from a row, the
 * distances after a simulated GPS fix, and a point stored without coordinates. list() and
 * rowText() read the list through its adapter, so rows are built on demand rather than taken from
 * the screen.
 */
package pt.aldalor.encontrorenal2020.map

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.Marker
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pt.aldalor.backend.database.tables.InterestPoint
import pt.aldalor.encontrorenal2020.App
import pt.aldalor.encontrorenal2020.MainActivity
import pt.aldalor.encontrorenal2020.R
import pt.aldalor.encontrorenal2020.shown
import pt.aldalor.encontrorenal2020.startSynced
import pt.aldalor.encontrorenal2020.waitUntil

@RunWith(RobolectricTestRunner::class)
class MapsTest {
    private lateinit var activity: MainActivity
    private lateinit var maps: Maps
    private lateinit var map: GoogleMap
    /**
     * Points in database order; row i of the list must show points[i], which the tests rely on
     * throughout.
     */
    private lateinit var points: List<InterestPoint>

    @Before
    fun openMap() {
        // Granted on the application before startSynced, so the activity and Maps start with
        // fine-location permission already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        activity = startSynced()
        // Read after startSynced, so it holds what the sync stored; 100 is the cap passed to
        // getPOIs.
        points = App.instance.database.getPOIs(100)
        maps = Maps()
        map = openedMap(maps)
    }

    /** The map of a Maps just opened, once it has a marker for each point. */
    private fun openedMap(maps: Maps): GoogleMap {
        activity.performTransaction(maps)
        // The SupportMapFragment is a child of Maps and must exist before getMapAsync can be
        // called on it.
        waitUntil { maps.childFragmentManager.findFragmentById(R.id.map) != null }
        var ready: GoogleMap? = null
        (maps.childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { ready = it }
        // The callback alone is not enough: markers may be added after it fires, so the wait also
        // requires one marker per point.
        waitUntil { ready != null && ready!!.markers.size == points.size }
        return ready!!
    }

    private fun list() = maps.view!!.findViewById<ListView>(R.id.listViewMap)

    /**
     * getView with a null convertView inflates a fresh row for the position, so this works for
     * rows that are not on screen.
     */
    private fun rowText(position: Int, id: Int) =
        list().adapter.getView(position, null, list()).findViewById<TextView>(id).text.toString()

    @Test
    fun eachInterestPointIsAMarkerAndARowAndItsWindowGivesDirections() {
        assertTrue(points.isNotEmpty())
        // Compared as sets because marker order need not follow the database; the rows on the next
        // line must match the database order exactly.
        assertEquals(points.map { it.title }.toSet(), map.markers.map { it.title }.toSet())
        assertEquals(points.map { it.title }, points.indices.map { rowText(it, R.id.title) })

        val marker = map.markers.first()
        marker.showInfoWindow()
        // The open info window is read as the map view's first child.
        val window = ((maps.childFragmentManager.findFragmentById(R.id.map)!!.view) as ViewGroup).getChildAt(0)
        assertEquals(marker.title, window.findViewById<TextView>(R.id.title).text.toString())
        window.performClick()
        val directions = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, directions.action)
        // The window click must start a view intent with daddr set to the marker's
        // latitude,longitude, for example daddr=38.7,-9.2.
        assertEquals("http://maps.google.com/maps?daddr=${marker.position.latitude},${marker.position.longitude}",
            directions.dataString)
    }

    @Test
    fun aRowOpensThePointsDetail() {
        val point = points[1]
        // Position 1 and id 1 pick the second row, so the detail must be for points[1]; the null
        // view is passed straight to the click listener.
        list().performItemClick(null, 1, 1)
        waitUntil { activity.shown() is MapDetailFragment }

        val detail = activity.shown()!!.view!!
        assertEquals(point.title, detail.findViewById<TextView>(R.id.title_main).text.toString())
        // The subtitle carries the point's location text, not its coordinates.
        assertEquals(point.location, detail.findViewById<TextView>(R.id.subtitle).text.toString())
    }

    @Test
    fun aLocationUpdateGivesEachPointItsDistanceFromThePhone() {
        val here = Location(LocationManager.GPS_PROVIDER)
        here.latitude = 38.70
        here.longitude = -9.20
        here.time = System.currentTimeMillis()
        shadowOf(activity.getSystemService(LocationManager::class.java)).simulateLocation(here)
        // Rows fill their distance only after a fix arrives, hence the wait on row 0 before
        // checking every row.
        waitUntil { rowText(0, R.id.distance).isNotEmpty() }

        points.forEachIndexed { position, point ->
            val metres = FloatArray(1)
            // The expected distance in metres is computed with the platform's own formula, then
            // formatted by InterestPoint.setDistance, so strings are compared rather than
            // floating-point numbers.
            Location.distanceBetween(here.latitude, here.longitude, point.latitude.toDouble(), point.longitude.toDouble(), metres)
            val expected = InterestPoint()
            expected.setDistance(metres[0].toDouble())
            assertEquals(expected.distance, rowText(position, R.id.distance))
            // The distance is also stored: each point's database row must hold the same formatted
            // value.
            assertEquals(expected.distance, App.instance.database.interestPointsDao.queryForId(point.id).distance)
        }
        // The markers were replaced, not added again: one per point, its window with the new distance.
        val mapView = maps.childFragmentManager.findFragmentById(R.id.map)!!.view as ViewGroup
        fun windowDistance(marker: Marker) = marker.showInfoWindow().let { mapView.getChildAt(0).findViewById<TextView>(R.id.distance).text }
        // The wait lasts until there are at least as many markers as points and the last window
        // shows a distance; the assert after it then rules out duplicate markers.
        waitUntil { map.markers.size >= points.size && windowDistance(map.markers.last()).isNotEmpty() }
        assertEquals(points.size, map.markers.size)
    }

    @Test
    fun aPointWithoutCoordinatesGetsNoMarkerAndTheMapStillOpens() {
        // First in order, with empty coordinates.
        App.instance.database.interestPointsDao.create(Gson().fromJson(
            """{"ID":900,"TITLE":"Sem coordenadas","LATITUDE":"","LONGITUDE":"","ORDER_VALUE":0}""", InterestPoint::class.java))
        // A new Maps is needed because the one from openMap was built before the extra point was
        // stored.
        val again = Maps()
        // openedMap still waits for exactly points.size markers, so the point without coordinates
        // must not add one.
        openedMap(again)
        // The list, unlike the map, includes the extra point.
        assertEquals(points.size + 1, again.view!!.findViewById<ListView>(R.id.listViewMap).adapter.count)
    }
}
