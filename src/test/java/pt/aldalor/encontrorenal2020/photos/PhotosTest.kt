package pt.aldalor.encontrorenal2020.photos

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.support.v7.app.AlertDialog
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import pt.aldalor.encontrorenal2020.App
import pt.aldalor.encontrorenal2020.FullScreenImage
import pt.aldalor.encontrorenal2020.MainActivity
import pt.aldalor.encontrorenal2020.R
import pt.aldalor.encontrorenal2020.photos.gallery.ImageGrid
import pt.aldalor.encontrorenal2020.photos.selfie.PhotoAddSticker
import pt.aldalor.encontrorenal2020.photos.selfie.PhotoGallery
import pt.aldalor.encontrorenal2020.photos.selfie.TakeAPhoto
import pt.aldalor.encontrorenal2020.selfie.ImagePager
import pt.aldalor.encontrorenal2020.shown
import pt.aldalor.encontrorenal2020.startSynced
import pt.aldalor.encontrorenal2020.waitUntil
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotosTest {

    @Before
    fun permissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    private fun click(activity: MainActivity, id: Int) {
        activity.shown()!!.view!!.findViewById<View>(id).performClick()
        waitUntil { true }
    }

    private fun selfies(activity: Activity) =
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), activity.getString(R.string.app_name))

    @Test
    fun theGalleryShowsTheStoredImagesAndACellOpensItFullScreen() {
        val activity = startSynced()
        val links = App.instance.database.imageDao.queryForAll().map { it.sourceLink }
        activity.performTransaction(ImageGrid())
        waitUntil { activity.shown() is ImageGrid }

        val grid = activity.shown()!!.view!!.findViewById<GridView>(R.id.gridview)
        assertTrue(links.isNotEmpty())
        assertEquals(links.size, grid.adapter.count)
        grid.performItemClick(null, 1, 1)
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(FullScreenImage::class.java.name, opened.component!!.className)
        assertEquals(links[1], opened.getStringExtra("ImagePath"))
    }

    @Test
    fun aSelfieIsSavedThenStickeredAndTheSelfieGalleryOpens() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.performTransaction(TakeAPhoto())
        waitUntil { activity.shown() is TakeAPhoto }
        // With no camera here, the preview's surface turns the capture button to the phone's camera app.
        val preview = activity.shown()!!.view!!.findViewById<SurfaceView>(R.id.camera_preview_view)
        shadowOf(preview).fakeSurfaceHolder.callbacks.toList().forEach { it.surfaceCreated(preview.holder) }
        click(activity, R.id.button_capture)
        val capture = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        val shot = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
        shot.eraseColor(Color.RED)
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, Intent().putExtra("data", shot))

        waitUntil { activity.shown() is PhotoAddSticker }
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
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
            }
        }
        activity.performTransaction(TakeAPhoto())
        waitUntil { activity.shown() is TakeAPhoto }
        click(activity, R.id.button_gallery)
        assertTrue(activity.shown() is PhotoGallery)
        val grid = activity.shown()!!.view!!.findViewById<GridView>(R.id.gridview)
        assertEquals(2, grid.adapter.count)
        val first = grid.adapter.getItem(0) as String

        grid.performItemClick(null, 0, 0)
        waitUntil { activity.shown() is ImagePager }
        click(activity, R.id.button_share_picture)
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        val stream = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("${activity.packageName}.provider", stream.authority)

        click(activity, R.id.button_removepicture)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { activity.shown() is PhotoGallery }
        assertFalse(File(first).exists())
        assertEquals(1, activity.shown()!!.view!!.findViewById<GridView>(R.id.gridview).adapter.count)
    }
}
