/*
 * Robolectric tests of the photo features, run with native graphics so bitmaps are really drawn,
 * encoded and decoded. They cover the server-backed image grid and its per-theme refresh,
 * TakeAPhoto's camera size choice, focus handling and orientation listener, saving and stickering
 * a selfie, and the selfie gallery with share and delete. Camera and storage permissions are
 * granted before every test. Selfies are kept in a folder named after the app under the public
 * Pictures directory, which selfies() builds for comparison. The grid tests use startSynced so the
 * database holds images, while the camera tests build MainActivity directly.
 */
package pt.aldalor.encontrorenal2020.photos

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.hardware.Camera
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.widget.GridView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowSensor
import pt.aldalor.encontrorenal2020.App
import pt.aldalor.encontrorenal2020.FullScreenImage
import pt.aldalor.encontrorenal2020.MainActivity
import pt.aldalor.encontrorenal2020.R
import pt.aldalor.encontrorenal2020.main_menu.PATROCINADORES_THEME
import pt.aldalor.encontrorenal2020.photos.gallery.ImageGrid
import pt.aldalor.encontrorenal2020.photos.selfie.PhotoAddSticker
import pt.aldalor.encontrorenal2020.photos.selfie.PhotoGallery
import pt.aldalor.encontrorenal2020.photos.selfie.TakeAPhoto
import pt.aldalor.encontrorenal2020.pull
import pt.aldalor.encontrorenal2020.selfie.ImagePager
import pt.aldalor.encontrorenal2020.shown
import pt.aldalor.encontrorenal2020.startSynced
import pt.aldalor.encontrorenal2020.waitUntil
import standin.StandInServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotosTest {

    @Before
    fun permissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /**
     * Clicks a view inside the fragment currently shown, then waits once so the click's work can
     * run.
     */
    private fun click(activity: MainActivity, id: Int) {
        activity.shown()!!.view!!.findViewById<View>(id).performClick()
        waitUntil { true }
    }

    /**
     * The folder selfies are saved to: the app's name under the public Pictures directory.
     */
    private fun selfies(activity: Activity) =
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), activity.getString(R.string.app_name))

    @Test
    fun theGalleryShowsTheStoredImagesAndACellOpensItFullScreen() {
        val activity = startSynced()
        // Links are read before opening the grid; cell order must follow them, since cell 1 has to
        // open links[1].
        val links = App.instance.database.imageDao.queryForAll().map { it.sourceLink }
        activity.performTransaction(ImageGrid())
        waitUntil { activity.shown() is ImageGrid }

        val grid = activity.shown()!!.view!!.findViewById<GridView>(R.id.gridview)
        assertTrue(links.isNotEmpty())
        assertEquals(links.size, grid.adapter.count)
        grid.performItemClick(null, 1, 1)
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(FullScreenImage::class.java.name, opened.component!!.className)
        // FullScreenImage receives the image's link as the ImagePath extra.
        assertEquals(links[1], opened.getStringExtra("ImagePath"))
    }

    @Test
    fun aThemesGridRefreshesThatTheme() {
        val activity = startSynced()
        // With INFO_THEME set, the grid shows only that theme's images, three in the seed.
        activity.performTransaction(ImageGrid().apply { arguments = Bundle().apply { putString("INFO_THEME", PATROCINADORES_THEME) } })
        waitUntil { activity.shown() is ImageGrid }
        val grid = activity.shown()!!.view!!.findViewById<GridView>(R.id.gridview)
        assertEquals(3, grid.adapter.count)
        // Deleting Info item 22 on the server and pulling to refresh must bring the grid to two,
        // so the refresh re-reads the theme from the server.
        StandInServer.deleteItem("Info", 22)
        activity.shown()!!.view!!.findViewById<SwipeRefreshLayout>(R.id.swipe_container).pull()
        waitUntil { grid.adapter.count == 2 }
        // Restores the server's seed for the tests that follow.
        StandInServer.reset()
    }

    @Test
    fun theCameraTakesAtMost1200PxWideRefocusesAfterAFailedFocusAndKeepsOneOrientationListener() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Registers a front-facing camera with id 1 in the shadow camera.
        ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        // The test relies on these being the Parameters TakeAPhoto later gets, so the size it
        // chooses can be read back from this object.
        val parameters = Camera.open(1).run { parameters.also { release() } }.apply {
            set("picture-size-values", "2048x1536,1600x1200,1024x768,640x480")
            set("focus-mode-values", Camera.Parameters.FOCUS_MODE_AUTO)
        }
        val sensors = shadowOf(activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        // An accelerometer must exist for TakeAPhoto to register an orientation listener that can
        // be counted later.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        activity.performTransaction(TakeAPhoto())
        waitUntil { activity.shown() is TakeAPhoto }
        val preview = activity.shown()!!.view!!.findViewById<SurfaceView>(R.id.camera_preview_view)
        // Calling surfaceCreated on every registered callback hands TakeAPhoto its preview
        // surface, which sets up the camera.
        shadowOf(preview).fakeSurfaceHolder.callbacks.toList().forEach { it.surfaceCreated(preview.holder) }
        waitUntil { true }
        // Of widths 2048, 1600, 1024 and 640, 1024 is the largest not above 1200.
        assertEquals(1024, parameters.pictureSize.width)

        // A tap on the preview starts a focus, during which capture is disabled.
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 50f, 50f, 0))
        val capture = activity.shown()!!.view!!.findViewById<View>(R.id.button_capture)
        assertFalse(capture.isEnabled)
        // The camera field is read by reflection because the focus callback must be invoked on
        // TakeAPhoto's own instance.
        val camera = TakeAPhoto::class.java.getDeclaredField("mCamera").apply { isAccessible = true }.get(activity.shown()) as Camera
        // Even when the focus reports failure, capture is enabled again afterwards.
        shadowOf(camera).invokeAutoFocusCallback(false, camera)
        assertTrue(capture.isEnabled)

        click(activity, R.id.button_gallery)
        activity.supportFragmentManager.popBackStackImmediate()
        assertTrue(activity.shown() is TakeAPhoto)
        // Going to the gallery and back must leave one accelerometer listener, not one per visit.
        assertEquals(1, sensors.listeners.size)
    }

    @Test
    fun aSelfieIsSavedThenStickeredAndTheSelfieGalleryOpens() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.performTransaction(TakeAPhoto())
        waitUntil { activity.shown() is TakeAPhoto }
        // With no camera here, the preview's surface turns the capture button to the phone's camera app.
        val preview = activity.shown()!!.view!!.findViewById<SurfaceView>(R.id.camera_preview_view)
        // Without a registered camera the surface callbacks set capture to launch the phone's
        // camera app.
        shadowOf(preview).fakeSurfaceHolder.callbacks.toList().forEach { it.surfaceCreated(preview.holder) }
        click(activity, R.id.button_capture)
        val capture = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        val shot = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
        shot.eraseColor(Color.RED)
        // The camera app's answer is simulated with a 40x30 red bitmap in the data extra.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, Intent().putExtra("data", shot))

        waitUntil { activity.shown() is PhotoAddSticker }
        // PhotoAddSticker receives the saved file's path as PHOTO_PATH, and the file must lie
        // directly in the selfies folder.
        val photo = File(activity.shown()!!.arguments!!.getString("PHOTO_PATH")!!)
        assertEquals(selfies(activity), photo.parentFile)
        click(activity, R.id.button_add_sticker)

        waitUntil { activity.shown() is PhotoGallery }
        // The sticker's blue border now covers the red photo's bottom-left corner.
        val corner = BitmapFactory.decodeFile(photo.path).let { it.getPixel(0, it.height - 1) }
        assertTrue(Color.blue(corner) > Color.red(corner))
    }

    @Test
    fun theSelfieGalleryListsSharesAndDeletesSavedSelfies() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // As on a phone, the public Pictures folder lies in external storage (FileProvider's external-path).
        ShadowEnvironment.setExternalStorageDirectory(selfies(activity).parentFile!!.parentFile!!.toPath())
        selfies(activity).mkdirs()
        for (name in listOf("IMG_1.jpg", "IMG_2.jpg")) {
            File(selfies(activity), name).outputStream().use {
                // Two small JPEGs give the gallery exactly two entries.
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
            }
        }
        activity.performTransaction(TakeAPhoto())
        waitUntil { activity.shown() is TakeAPhoto }
        click(activity, R.id.button_gallery)
        assertTrue(activity.shown() is PhotoGallery)
        val grid = activity.shown()!!.view!!.findViewById<GridView>(R.id.gridview)
        assertEquals(2, grid.adapter.count)
        // Gallery items are file paths; the first is kept to check later that its file was
        // deleted.
        val first = grid.adapter.getItem(0) as String

        grid.performItemClick(null, 0, 0)
        waitUntil { activity.shown() is ImagePager }
        click(activity, R.id.button_share_picture)
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        val stream = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The image is shared as a content URI from the app's FileProvider, whose authority is the
        // package name plus .provider.
        assertEquals("${activity.packageName}.provider", stream.authority)

        click(activity, R.id.button_removepicture)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { activity.shown() is PhotoGallery }
        assertFalse(File(first).exists())
        assertEquals(1, activity.shown()!!.view!!.findViewById<GridView>(R.id.gridview).adapter.count)
    }
}
