/*
 * Starts StandInServer, launches MainActivity and runs the main looper for a fixed five seconds
 * before drawing the window into a bitmap. Native graphics mode makes the drawing produce real
 * pixels for the PNG.
 */
package pt.aldalor.encontrorenal2020

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The host's part of starting the program (README, "Start"): starts the stand-in server, launches MainActivity
 * under Robolectric against it, lets the start's sync run, and writes the first screen to target/home.png.
 * Not a test: surefire only runs it when asked for by name.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartProgram {
    @Test
    fun start() {
        standin.StandInServer.start(8089)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits a fixed time rather than for a condition, so whatever arrives in five seconds is
        // on the image.
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        val view = activity.window.decorView
        // The size comes from the decor view's layout after setup; createBitmap rejects a zero
        // width or height.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/home.png")
        // PNG is lossless, so the quality of 100 has no effect; use closes the stream even if
        // compress throws.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Home screen written to " + file.absolutePath)
    }
}
