package pt.aldalor.encontrorenal2020.lists

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import pt.aldalor.encontrorenal2020.*
import pt.aldalor.encontrorenal2020.lists.small_rows_list.InfoDetailFragment
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ZzShotTmp {
    private fun shot(a: MainActivity, name: String) {
        waitUntil { true }
        val view = a.window.decorView
        val b = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(b))
        File("/tmp/shot_$name.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
    @Test fun shots() {
        val a = startSynced()
        a.findViewById<View>(R.id.line1_bt1).performClick(); waitUntil { true }
        shot(a, "days")
        a.findViewById<View>(R.id.button0).performClick(); waitUntil { true }
        shot(a, "day")
        a.performTransaction(InfoDetailFragment().apply { arguments = Bundle().apply { putInt("id", 5); putString("theme", "Apresentacoes") } })
        waitUntil { true }
        shot(a, "detail")
        a.performTransaction(DetailedList().apply { arguments = Bundle().apply { putString("INFO_THEME", "Patrocinadores") } })
        waitUntil { true }
        shot(a, "sponsors")
        a.performTransaction(PreInfos()); waitUntil { true }
        shot(a, "preinfos")
    }
}
