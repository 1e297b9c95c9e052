/*
 * Checks the information screens against the StandInServer seed: the information and sponsors
 * lists, the speakers list and its refresh, list state kept across recreation, subcategory tabs,
 * item details, links, sharing, image sliders and downloads, full-screen images, the news panel,
 * the suggestion and survey forms, the configured web page and the contacts search. Most tests
 * start a synced MainActivity and reach a screen by clicking menu buttons. Others open a fragment
 * directly through the open extension, which builds the arguments bundle and waits until that
 * exact fragment is shown. Requests posted to the server build up within this class, so the form
 * tests compare counts taken before and after they send.
 */
package pt.aldalor.encontrorenal2020.lists

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.image.Image
import pt.aldalor.encontrorenal2020.App
import pt.aldalor.encontrorenal2020.BOForm
import pt.aldalor.encontrorenal2020.Form
import pt.aldalor.encontrorenal2020.FullScreenImage
import pt.aldalor.encontrorenal2020.MainActivity
import pt.aldalor.encontrorenal2020.MainMenuFragment
import pt.aldalor.encontrorenal2020.R
import pt.aldalor.encontrorenal2020.Utils
import pt.aldalor.encontrorenal2020.WebviewSimple
import pt.aldalor.encontrorenal2020.lists.small_rows_list.InfoDetailFragment
import pt.aldalor.encontrorenal2020.lists.small_rows_list.ListFragment
import pt.aldalor.encontrorenal2020.lists.small_rows_list.ViewPagerWithList
import pt.aldalor.encontrorenal2020.lists.small_rows_list.ViewPagerWithListTabLayout
import pt.aldalor.encontrorenal2020.main_menu.top_five.News
import pt.aldalor.encontrorenal2020.click
import pt.aldalor.encontrorenal2020.rowsPage
import pt.aldalor.encontrorenal2020.shown
import pt.aldalor.encontrorenal2020.pull
import pt.aldalor.encontrorenal2020.startSynced
import pt.aldalor.encontrorenal2020.waitUntil
import pt.aldalor.imageslider.Indicators.PagerIndicator
import pt.aldalor.imageslider.SliderLayout
import standin.StandInServer

/** J10-J19 against the stand-in server's seed. */
@RunWith(RobolectricTestRunner::class)
class InformationTest {

    /**
     * Each pair becomes a bundle entry: an Int value goes in with putInt, and any other value is
     * cast to String. For example, "id" to 22 becomes an int and "theme" to "Patrocinadores"
     * becomes a string.
     */
    private fun MainActivity.open(fragment: Fragment, vararg args: Pair<String, Any>): Fragment {
        fragment.arguments = Bundle().apply { for ((k, v) in args) if (v is Int) putInt(k, v) else putString(k, v as String) }
        performTransaction(fragment)
        // Compares by identity, so an earlier fragment of the same class left on screen does not
        // end the wait.
        waitUntil { shown() === fragment }
        return fragment
    }

    /**
     * The item titles in adapter order, read through getItem, so a test can compare a whole list
     * in one assertion.
     */
    private fun android.support.v4.app.ListFragment.titles() =
        (0 until listAdapter.count).map { (listAdapter.getItem(it) as InfoItem).title }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun theInfoMenuOpensTheInformationAndTheSuggestionForm() {
        val activity = startSynced()
        activity.click(R.id.line1_bt2)
        activity.click(R.id.button_info)
        // The information list holds three items, in the order of its query.
        assertEquals(listOf("Local do evento", "Alojamento", "Inscrições"), (activity.shown() as DetailedList).titles())
        // Goes back to the info menu, so its suggestion button can be clicked next.
        activity.supportFragmentManager.popBackStackImmediate()
        activity.click(R.id.button_sugest)
        assertTrue(activity.shown() is Form)
    }

    @Test
    fun theSponsorsListShowsEachItemWithItsSlider() {
        val activity = startSynced()
        activity.click(R.id.line1_bt4)
        val list = activity.shown() as DetailedList
        assertEquals(listOf("Patrocinador 1", "Patrocinador 2", "Patrocinador 3"), list.titles())
        val row = list.listAdapter.getView(0, null, list.listView)
        assertEquals("Patrocinador 1", row.findViewById<TextView>(R.id.title).text.toString())
        // The sponsor's row has one slide for its one image.
        assertEquals(1, row.findViewById<SliderLayout>(R.id.image_slider).sliderCount)
    }

    @Test
    fun theSpeakersListShowsRowsWithTheirSubtitles() {
        val activity = startSynced()
        activity.click(R.id.line1_bt3)
        val page = activity.rowsPage()
        // The first theme's list keeps its query's order: the newest first.
        assertEquals(listOf("Enf.ª Sofia Rocha", "Dr. Miguel Teixeira", "Prof. Rui Fonseca", "Dra. Ana Marques"), page.titles())
        val row = page.listAdapter.getView(0, null, page.listView)
        assertEquals("Enfermeira de diálise", row.findViewById<TextView>(R.id.subtitle).text.toString())

        // A pull brings the server's changes: a speaker it deleted leaves the list.
        StandInServer.deleteItem("Info", (page.listAdapter.getItem(0) as InfoItem).id)
        // Pulling the swipe container starts the refresh.
        activity.shown()!!.view!!.findViewById<SwipeRefreshLayout>(R.id.swipe_container).pull()
        waitUntil { activity.rowsPage().titles() == listOf("Dr. Miguel Teixeira", "Prof. Rui Fonseca", "Dra. Ana Marques") }
        // Restores the seed, because this class has no @After step and the deleted speaker would
        // be missing in later tests.
        StandInServer.reset()
    }

    @Test
    fun aSmallRowsListKeepsItsRowsThroughARecreationFromItsSavedState() {
        val activity = startSynced()
        // A second, separately built activity. The recreation below works on it alone.
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The items that are handed to the fragment and later compared with the restored copy.
        val items = ArrayList(App.instance.database.getInfoItemsFiltered("category", "Apresentacoes", -1, "orderValue", true))
        first.get().open(ListFragment.newInstance(items, "Apresentacoes"))
        val saved = Bundle()
        // Saves the state and then takes the activity through pause, stop and destroy, as the
        // system does before it drops the activity.
        first.saveInstanceState(saved).pause().stop().destroy()
        // The saved state goes through a Parcel, as when the process is ended.
        val parcel = Parcel.obtain()
        saved.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        // The class loader lets the restored bundle rebuild the app's own item objects when it
        // reads them.
        val restored = Bundle.CREATOR.createFromParcel(parcel).apply { classLoader = javaClass.classLoader }
        val again = Robolectric.buildActivity(MainActivity::class.java).setup(restored).get()
        val list = again.shown() as ListFragment
        assertEquals(items.map { it.title }, list.titles())
        val copy = list.listAdapter.getItem(1) as InfoItem
        // Compares the id, html, link and formatted date of item 1, so fields other than the title
        // must also survive the round trip.
        assertEquals(listOf<Any?>(items[1].id, items[1].html, items[1].link, items[1].formatedDate), listOf<Any?>(copy.id, copy.html, copy.link, copy.formatedDate))
    }

    @Test
    fun theSubcategoryTabsHoldTheirItems() {
        val activity = startSynced()
        val tabs = activity.open(ViewPagerWithListTabLayout(), "INFO_THEME" to "Apresentacoes")
        val tabLayout = activity.findViewById<TabLayout>(R.id.tab_layout)
        assertEquals(listOf("Nefrologia Clínica", "Diálise", "Transplantação"), (0 until tabLayout.tabCount).map { tabLayout.getTabAt(it)!!.text.toString() })
        // Maps each tab's list page to its titles by the page's subcategory, so the check does not
        // depend on the order of the pages.
        val pages = tabs.childFragmentManager.fragments.filterIsInstance<ListFragment>().associate { it.subcategory to it.titles() }
        assertEquals(listOf("Hemodiálise domiciliária", "Diálise peritoneal: novidades"), pages["2"])
    }

    @Test
    fun anInfoDetailShowsItsFieldsAndShares() {
        val activity = startSynced()
        activity.click(R.id.line2_bt2)
        val page = activity.rowsPage()
        // Opens the first row's item as a user tap would.
        page.onListItemClick(page.listView, null, 0, 0)
        waitUntil { activity.shown() is InfoDetailFragment }
        assertEquals("Doença renal crónica em 2020", activity.text(R.id.title_main))
        assertEquals("Por Dra. Ana Marques", activity.text(R.id.author))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.subtitle).visibility)
        assertEquals(1, activity.findViewById<SliderLayout>(R.id.slider).sliderCount)

        // The share action is tried only after the storage permissions are granted, so they are
        // granted first.
        shadowOf(App.instance).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        activity.click(R.id.share_button)
        // The started intent is the chooser. The share intent is inside it under EXTRA_INTENT, and
        // its text begins with the item's title.
        val shared = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Doença renal crónica em 2020"))
    }

    @Test
    fun anItemsLinkOpensInTheBrowser() {
        val activity = startSynced()
        // Opens item 22's detail directly, without going through a list.
        activity.open(InfoDetailFragment(), "id" to 22, "theme" to "Patrocinadores")
        activity.click(R.id.openInBrowser)
        val opened = shadowOf(activity).nextStartedActivity
        // The link opens in another app through an ACTION_VIEW intent that carries the item's link
        // as its data.
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("http://127.0.0.1:8089/pages/sponsor.html", opened.dataString)
    }

    @Test
    fun aRecycledRowShowsTheDotsOrTheCounterOfItsOwnItem() {
        val activity = startSynced()
        // The first information item gets 12 images, more than dots can show; the second has 2.
        for (n in 0 until 11) App.instance.database.imageDao.create(image(5000 + n, 15))
        App.instance.database.imageDao.create(image(5011, 16))
        val list = activity.open(DetailedList(), "INFO_THEME" to "Informacoes") as DetailedList
        val row = list.listAdapter.getView(0, null, list.listView)
        val counter = row.findViewById<TextView>(R.id.customPageIndicator)
        // With 12 images the row shows a counter, starting at 1 of 12.
        assertEquals("1/12", counter.text.toString())
        // The same row view is reused for the second item. Its 2 images must hide the counter and
        // bring the dots back.
        list.listAdapter.getView(1, row, list.listView)
        val slider = row.findViewById<SliderLayout>(R.id.image_slider)
        assertEquals(2, slider.sliderCount)
        assertEquals(View.GONE, counter.visibility)
        assertEquals(PagerIndicator.IndicatorVisibility.Visible, slider.indicatorVisibility)
    }

    /**
     * Builds an Image from JSON with Gson, using the server's ID and URL keys, and ties it to the
     * given InfoItem.
     */
    private fun image(id: Int, itemId: Int) = Gson().fromJson("{\"ID\":$id,\"URL\":\"http://127.0.0.1:8089/images/info1.png\"}", Image::class.java)
        .apply { setItem("InfoItem", itemId) }

    @Test
    fun anItemWithNoImageShowsTheFallbackAndAnImageNotSavedYetIsDownloaded() {
        val activity = startSynced()
        val noImage = ImageView(activity)
        // Item 999 has no image, so the fallback drawable is shown.
        Utils.fillImageViewSelfie(activity, noImage, InfoItem().apply { id = 999 }, false)
        assertEquals(R.drawable.image_not_found, shadowOf(noImage.drawable).createdFromResId)

        val image = App.instance.database.lookupFirstImageFor(App.instance.database.infoDao.queryForId(15))!!
        val loading = ProgressBar(activity)
        // The ImageView is laid out at 100 by 100 so the image load has a size to work with. The
        // progress bar is hidden once the load ends.
        Utils.loadImageGlide(ImageView(activity).apply { layout(0, 0, 100, 100) }, loading, image)
        waitUntil { loading.visibility == View.GONE }
        // The downloaded image is saved to the image's file.
        assertTrue(image.imageFile!!.exists())
    }

    @Test
    fun aSlideOpensItsImageFullScreen() {
        val activity = startSynced()
        activity.open(DetailedList(), "INFO_THEME" to "Informacoes")
        val list = activity.shown() as DetailedList
        // The full-screen button of the first row's slider.
        list.listAdapter.getView(0, null, list.listView).findViewById<View>(R.id.slider_fullscreen_bt).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(FullScreenImage::class.java.name, started.component!!.className)
        val path = started.getStringExtra("ImagePath")!!
        // The extra holds the image's server URL, which FullScreenImage receives as it is.
        assertTrue(path, path.startsWith("http://127.0.0.1:8089/images/"))
        // Building FullScreenImage with the same intent checks that it starts and shows its image
        // view.
        val full = Robolectric.buildActivity(FullScreenImage::class.java, started).setup().get()
        assertTrue(full.findViewById<View>(R.id.image) is ImageView)
    }

    @Test
    fun theNewsPanelListsTheLatestAndOpensTheList() {
        val activity = startSynced()
        // Page 1 of the home pager holds the news panel.
        activity.findViewById<ViewPager>(R.id.home_pager).currentItem = 1
        waitUntil { true }
        val news = (activity.shown() as MainMenuFragment).childFragmentManager.fragments.first { it is News }
        val rows = news.view!!.findViewById<LinearLayout>(R.id.child_container)
        assertEquals("Enf.ª Sofia Rocha", rows.getChildAt(0).findViewById<TextView>(R.id.title).text.toString())
        // The last child of the panel opens the full list, which has 4 rows.
        rows.getChildAt(rows.childCount - 1).performClick()
        waitUntil { activity.shown() is ViewPagerWithList }
        assertEquals(4, activity.rowsPage().listAdapter.count)
    }

    @Test
    fun theSuggestionReachesTheServerAndEmptyTextIsRefused() {
        val activity = startSynced()
        activity.open(Form())
        // Posts build up within this class, so the check compares against the count taken here.
        val before = StandInServer.posted("Info/PostInfo").size
        activity.click(R.id.form_send)
        // Sending an empty form only shows a toast.
        assertEquals(activity.getString(R.string.info_form_empty), ShadowToast.getTextOfLatestToast())
        activity.findViewById<EditText>(R.id.form_text).setText("Mais sessões à tarde")
        activity.click(R.id.form_send)
        waitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.info_form_sent) }
        val posted = StandInServer.posted("Info/PostInfo")
        // Exactly one new post, and it carries the typed text.
        assertEquals(before + 1, posted.size)
        assertTrue(posted.last(), posted.last().contains("Mais sessões à tarde"))
    }

    @Test
    fun theSurveysAnswersReachTheServer() {
        val activity = startSynced()
        activity.findViewById<ViewPager>(R.id.home_pager).currentItem = MainMenuFragment.MORE_MENU_INDEX
        waitUntil { true }
        activity.click(R.id.quiz_bt)
        assertTrue(activity.shown() is BOForm)
        val questions = activity.findViewById<LinearLayout>(R.id.questions)
        // The survey builds one row for each of its three questions.
        assertEquals(3, questions.childCount)
        val before = StandInServer.posted("Info/PostInfo").size
        activity.click(R.id.form_send)
        // With the answers empty, sending posts nothing.
        assertEquals(before, StandInServer.posted("Info/PostInfo").size)
        for (i in 0 until 3) questions.getChildAt(i).findViewById<EditText>(R.id.answer).setText("Resposta $i")
        activity.click(R.id.form_send)
        waitUntil { StandInServer.posted("Info/PostInfo").size == before + 1 }
        // All answers are sent in one post; the last answer is checked.
        assertTrue(StandInServer.posted("Info/PostInfo").last().contains("Resposta 2"))
    }

    @Test
    fun theConfiguredWebPageLoadsAndAnEmptyLinkToasts() {
        val activity = startSynced()
        activity.click(R.id.line2_bt3)
        assertTrue(activity.shown() is WebviewSimple)
        // The button loads the configured page into the WebView.
        assertEquals("http://127.0.0.1:8089/pages/networking.html", shadowOf(activity.findViewById<WebView>(R.id.web)).lastLoadedUrl)
        activity.supportFragmentManager.popBackStackImmediate()
        // With the televoting link set to an empty string, its button shows a toast instead of
        // opening a page.
        App.instance.preferences.edit().putString("PARAMS_TELEVOTINGLINK", "").commit()
        activity.click(R.id.line2_bt4)
        assertEquals(activity.getString(R.string.not_available), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theContactsSearchIgnoresAccentsAndCase() {
        val activity = startSynced()
        val items = ArrayList(App.instance.database.getInfoItemsFiltered("category", "Informacoes", -1, "orderValue", true))
        val list = activity.open(ListFragment.newInstance(items, "Contactos")) as ListFragment
        // "INSCRICOES", in capitals and without the cedilla and tilde, must still match
        // "Inscrições".
        activity.findViewById<EditText>(R.id.inputSearch).setText("INSCRICOES")
        waitUntil { list.listAdapter.count == 1 }
        assertEquals("Inscrições", (list.listAdapter.getItem(0) as InfoItem).title)
    }
}
