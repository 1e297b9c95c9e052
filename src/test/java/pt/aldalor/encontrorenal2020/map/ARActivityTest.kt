/*
 * Checks the augmented-reality view of nearby interest points, with Robolectric supplying the
 * location and a rotation-vector sensor. Each test sets the phone's place through the Maps
 * fragment, the LocationManager shadow or the overlay itself, and sets its orientation with a
 * quaternion sent to the sensor listeners. It then draws the overlay onto a bitmap so the points
 * get their screen positions, and taps at the middle of the overlay. The first tap on a point only
 * shows a toast, and the second starts MainActivity with the point's id in AR_InfoId. With no
 * points stored, the activity shows a dialog that closes it.
 */
package pt.aldalor.encontrorenal2020.map

import android.Manifest
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import pt.aldalor.backend.database.tables.InterestPoint
import pt.aldalor.encontrorenal2020.App
import pt.aldalor.encontrorenal2020.MainActivity
import pt.aldalor.encontrorenal2020.R
import pt.aldalor.encontrorenal2020.Utils
import pt.aldalor.encontrorenal2020._libraries.augmented_reality.ARActivity
import pt.aldalor.encontrorenal2020._libraries.augmented_reality.AROverlayView
import pt.aldalor.encontrorenal2020.startSynced
import pt.aldalor.encontrorenal2020.waitUntil
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class ARActivityTest {

    @Before
    fun permissions() {
        // Location and camera permissions are granted before every test.
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA)
    }

    /**
     * A single ACTION_DOWN with no ACTION_UP counts as a tap for the overlay.
     */
    private fun tap(view: View, x: Float, y: Float) =
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))

    @Test
    fun theArViewDrawsTheNearbyPointFacedAndASecondTapOpensIt() {
        val main = startSynced()
        val maps = Maps()
        main.performTransaction(maps)
        // The AR button shows only once the map is ready, so the test waits for it before going
        // on.
        waitUntil { maps.view?.findViewById<View>(R.id.ar_bt)?.visibility == View.VISIBLE }
        // The phone stands at the first point; the map's location update stores the distances.
        val first = App.instance.database.getPOIs(100).first()
        val here = Location(LocationManager.GPS_PROVIDER)
        here.latitude = first.latitude.toDouble()
        here.longitude = first.longitude.toDouble()
        // A current time keeps the simulated fix from looking stale.
        here.time = System.currentTimeMillis()
        val locations = shadowOf(main.getSystemService(LocationManager::class.java))
        locations.simulateLocation(here)
        // The distances are stored after the location update is handled, so the test waits until
        // the nearest-points query returns a point.
        waitUntil { App.instance.database.getNearestPOIs(5000, 15).isNotEmpty() }
        val nearest = App.instance.database.getNearestPOIs(5000, 15).first()

        maps.view!!.findViewById<View>(R.id.ar_bt).performClick()
        val arIntent = shadowOf(main).nextStartedActivity
        assertEquals(ARActivity::class.java.name, arIntent.component!!.className)

        val sensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java))
        val rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        // The sensor is registered before the AR activity is built, so the activity can find it
        // during setup.
        sensors.addSensor(rotation)
        val ar = Robolectric.buildActivity(ARActivity::class.java, arIntent).setup().get()
        // Sent again now that the AR activity is listening for locations.
        locations.simulateLocation(here)
        // The phone upright (turned 90 degrees about east), then turned to the nearest point's bearing.
        val target = Location("")
        target.latitude = nearest.latitude.toDouble()
        target.longitude = nearest.longitude.toDouble()
        // The values are the product of a turn about z by minus the bearing, (0, 0, sin half, cos
        // half), and the 90 degree turn about x, (x, 0, 0, w), given in the order x, y, z, w. A
        // bearing of 0 gives (x, 0, 0, w), the north-facing pose of the next test.
        val half = -Math.toRadians(here.bearingTo(target).toDouble()) / 2
        val x = sin(PI / 4); val w = cos(PI / 4)
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
            .setValues(floatArrayOf((cos(half) * x).toFloat(), (sin(half) * x).toFloat(), (sin(half) * w).toFloat(), (cos(half) * w).toFloat()))
            .build())

        // The overlay is the container's second child, drawn over child 0.
        val overlay = ar.findViewById<FrameLayout>(R.id.ar_container).getChildAt(1)
        // Drawing onto a bitmap of the overlay's size places the points on screen, and only then
        // can a tap hit one.
        overlay.draw(Canvas(Bitmap.createBitmap(overlay.width, overlay.height, Bitmap.Config.ARGB_8888)))
        // Faced straight on, the point is drawn in the middle; its card's hit point is 15dp above.
        val tapX = overlay.width / 2f
        val tapY = overlay.height / 2f - Utils.dpToPx(15, ar)
        tap(overlay, tapX, tapY)
        assertEquals(ar.getString(R.string.tap_two_times), ShadowToast.getTextOfLatestToast())
        // The second tap on the same point opens it.
        tap(overlay, tapX, tapY)

        val opened = shadowOf(ar).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertEquals(nearest.id, opened.getIntExtra("AR_InfoId", 0))
    }

    @Test
    fun theFocusFollowsItsPointWhenAMoveReordersThePoints() {
        // Two nearby points on one meridian: 901 north of the phone, 902 south of it.
        for ((id, latitude) in listOf(901 to "38.701", 902 to "38.698")) {
            val point = InterestPoint()
            // A stored distance of 100 lets both points pass the distance filter before any
            // location is known.
            point.id = id; point.title = "P$id"; point.latitude = latitude; point.longitude = "-9.2"; point.setDistance(100.0)
            App.instance.database.interestPointsDao.create(point)
        }
        val sensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java))
        val rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        sensors.addSensor(rotation)
        val ar = Robolectric.buildActivity(ARActivity::class.java).setup().get()
        val overlay = ar.findViewById<FrameLayout>(R.id.ar_container).getChildAt(1) as AROverlayView
        // Filters set before any location is known.
        overlay.updateItemRestrictions(5000, 15)
        fun moveTo(latitude: Double) = overlay.updateCurrentLocation(Location(LocationManager.GPS_PROVIDER).also { it.latitude = latitude; it.longitude = -9.2 })
        // Upright, facing north: 901 straight ahead, 902 behind.
        val x = sin(PI / 4).toFloat(); val w = cos(PI / 4).toFloat()
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation).setValues(floatArrayOf(x, 0f, 0f, w)).build())
        fun drawAndTap() {
            overlay.draw(Canvas(Bitmap.createBitmap(overlay.width, overlay.height, Bitmap.Config.ARGB_8888)))
            tap(overlay, overlay.width / 2f, overlay.height / 2f - Utils.dpToPx(15, ar))
        }

        // At 38.700, point 901 is 0.001 degrees (about 111 m) north and 902 is 0.002 degrees
        // (about 222 m) south, so 901 is nearer and is the one ahead.
        moveTo(38.700)
        drawAndTap()
        assertEquals(ar.getString(R.string.tap_two_times), ShadowToast.getTextOfLatestToast())
        // Walking south towards 902 makes 901 the farther point; it is still straight ahead.
        moveTo(38.6985)
        drawAndTap()
        // The second tap still opens 901, so the focus from the first tap stayed with the point
        // itself and not with its place in the order.
        assertEquals(901, shadowOf(ar).nextStartedActivity.getIntExtra("AR_InfoId", 0))
    }

    @Test
    fun withNoNearbyPointsTheArViewSaysSoAndCloses() {
        // No synced data here, so no points are stored.
        val ar = Robolectric.buildActivity(ARActivity::class.java).setup().get()

        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(ar.getString(R.string.no_nearby_pois), shadowOf(dialog).message.toString())
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        // The dialog's neutral button finishes the activity.
        waitUntil { ar.isFinishing }
    }
}
