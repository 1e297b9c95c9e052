/*
 * Robolectric tests of the networking screens against StandInServer on port 8089. They cover the
 * menu that requires a login, the attendees list with its call, email and profile actions, the
 * list surviving recreation of the activity, and QRreader's handling of scanned vCards and of text
 * that is not a vCard. A login is simulated by writing UserId and Username into the app's
 * preferences. After clicks and transactions idle() runs the main looper so queued fragment work
 * finishes before asserting, while server answers are awaited with waitUntil.
 */
package pt.aldalor.encontrorenal2020.networking

import android.Manifest
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.provider.ContactsContract
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import pt.aldalor.encontrorenal2020.App
import pt.aldalor.encontrorenal2020.MainActivity
import pt.aldalor.encontrorenal2020.R
import pt.aldalor.encontrorenal2020.waitUntil
import pt.aldalor.encontrorenal2020.Utils
import standin.StandInServer

/** J29 menu, J30 attendees, J31 scanning a card (seed users: 1 Ana, 2 João public, 3 Rita private). */
@RunWith(RobolectricTestRunner::class)
class NetworkingTest {

    /**
     * Reassigned in theAttendeesLoadAgainWhenTheScreenIsRecreated to the recreated activity, so
     * shown() reads that one.
     */
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        // Started before the activity so requests made during setup reach it.
        StandInServer.start(8089)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Runs everything queued on the main looper, such as fragment transactions committed by
     * clicks.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()


    /**
     * The fragment currently in main_container; the !! throws if nothing is shown there.
     */
    private fun shown(): Fragment = activity.supportFragmentManager.findFragmentById(R.id.main_container)!!

    /**
     * Marks seed user 1 as logged in; commit writes both keys before the next screen reads them.
     */
    private fun logIn() = App.instance.preferences.edit().putInt("UserId", 1).putString("Username", "Ana Silva").commit()

    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    /** Opens the attendees from the menu, logged in, and answers João's row. */
    private fun attendeesRow(): View {
        logIn()
        activity.performTransaction(Networking())
        idle()
        click(R.id.rede)
        val list = shown() as NetworkingList
        // The list fills from the server asynchronously; the seed then leaves one row, since user
        // 3 is private and user 1 is the one logged in.
        waitUntil { list.listAdapter.count > 0 }
        assertEquals(1, list.listAdapter.count)
        // A throwaway ListView serves as parent so the row can be inflated outside the real list.
        return list.listAdapter.getView(0, null, ListView(activity))
    }

    @Test
    fun theMenuAsksForALoginThenListsTheOtherPublicUsersAndStartsTheScanner() {
        activity.performTransaction(Networking())
        idle()
        click(R.id.rede)
        // Not logged in yet, so tapping rede only shows the no_login dialog and the menu stays
        // shown.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.no_login), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertTrue(shown() is Networking)

        assertEquals("João Costa", attendeesRow().findViewById<TextView>(R.id.title).text.toString())

        // Back to the menu; the permissions are granted before the click so qrcode starts QRreader
        // directly.
        activity.supportFragmentManager.popBackStackImmediate()
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        click(R.id.qrcode)
        assertEquals(QRreader::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun anAttendeeRowCallsEmailsAndOpensTheirCardWithAVCardQr() {
        val row = attendeesRow()

        row.findViewById<View>(R.id.call_bt).performClick()
        val call = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, call.action)
        // The dial intent carries the attendee's number as a tel: URI.
        assertEquals("tel:+351910000002", call.data.toString())

        row.findViewById<View>(R.id.email_bt).performClick()
        // The email intent is wrapped in a chooser, so the ACTION_SEND intent is read from its
        // EXTRA_INTENT.
        val email = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, email.action)
        assertArrayEquals(arrayOf("joao.costa@example.com"), email.getStringArrayExtra(Intent.EXTRA_EMAIL))

        row.findViewById<View>(R.id.perfis_bt).performClick()
        idle()
        assertTrue(shown() is UserDetail)
        assertEquals("APEDT", activity.findViewById<TextView>(R.id.empresa).text.toString())
        val vCard = "BEGIN:VCARD\nVERSION:3.0\nN:João Costa\nTEL:+351910000002\nEMAIL:joao.costa@example.com\n" +
                "TITLE:Voluntário\nORG:APEDT\nEND:VCARD"
        val qr = (activity.findViewById<ImageView>(R.id.qr_code).drawable as BitmapDrawable).bitmap
        // sameAs compares pixels, so the profile's QR must be exactly what Utils.createQRCode
        // draws for this vCard text.
        assertTrue(qr.sameAs(Utils.createQRCode(vCard, activity)))
    }

    @Test
    fun theAttendeesLoadAgainWhenTheScreenIsRecreated() {
        logIn()
        // A second activity with its own controller, so recreate can simulate a rotation.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().performTransaction(NetworkingList())
        idle()
        // A rotation: the list comes back from saved state, then the server's answer arrives.
        activity = controller.recreate().get()
        val list = shown() as NetworkingList
        // listAdapter can still be null right after recreation, so the count defaults to 0.
        waitUntil { (list.listAdapter?.count ?: 0) > 0 }
        assertEquals(1, list.listAdapter.count)
    }

    private fun scan(text: String): QRreader {
        activity.startNewIntent(QRreader::class.java)
        // The intent recorded by startNewIntent is used to build the reader, so it starts as the
        // app would start it.
        val reader = Robolectric.buildActivity(QRreader::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        // The camera decoding is skipped by handing handleResult a ready ZXing Result.
        reader.handleResult(Result(text, null, null, BarcodeFormat.QR_CODE))
        idle()
        return reader
    }

    @Test
    fun aScannedVCardShowsItsContactAndAddContactStartsTheContactsInsert() {
        val reader = scan("BEGIN:VCARD\nVERSION:3.0\nN:Rita Lopes\nTEL:+351910000003\nEMAIL:rita.lopes@example.com\n" +
                "TITLE:Enfermeira\nORG:Hospital de São João\nEND:VCARD")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        fun shownText(id: Int) = dialog.findViewById<TextView>(id)!!.text.toString()
        assertEquals("Rita Lopes", shownText(R.id.username))
        assertEquals("Hospital de São João", shownText(R.id.empresa))
        assertEquals("Enfermeira", shownText(R.id.cargo))
        assertEquals("+351910000003", shownText(R.id.phoneNumber))
        assertEquals("rita.lopes@example.com", shownText(R.id.email))

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // The positive button starts the contacts insert for a result from the reader, which then
        // finishes.
        val insert = shadowOf(reader).nextStartedActivityForResult
        assertEquals(ContactsContract.Intents.Insert.ACTION, insert.intent.action)
        assertEquals(111, insert.requestCode)
        assertEquals("Rita Lopes", insert.intent.getStringExtra(ContactsContract.Intents.Insert.NAME))
        assertEquals("Enfermeira", insert.intent.getStringExtra(ContactsContract.Intents.Insert.JOB_TITLE))
        assertEquals("rita.lopes@example.com", insert.intent.getStringExtra(ContactsContract.Intents.Insert.EMAIL))
        assertTrue(reader.isFinishing)
    }

    @Test
    fun aCardWithAnEmptyCompanyShowsItsNameAndNoCompanyRow() {
        scan("BEGIN:VCARD\nVERSION:3.0\nN:Rui Novo\nEMAIL:rui.novo@example.com\nORG:\nEND:VCARD")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Rui Novo", dialog.findViewById<TextView>(R.id.username)!!.text.toString())
        // An empty ORG hides the company row instead of showing it blank.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.empresa)!!.visibility)
    }

    @Test
    fun aCardShowsItsGivenAndFamilyNameOrItsFormattedNameAndATelUri() {
        fun shownName(card: String): String {
            scan("BEGIN:VCARD\n$card\nEND:VCARD")
            return (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(R.id.username)!!.text.toString()
        }
        // With both N and FN the name comes from N, whose order is family;given, so it shows given
        // then family.
        assertEquals("Rita Lopes", shownName("VERSION:3.0\nN:Lopes;Rita;;;\nFN:Rita Lopes"))
        // With no family part only the given name shows, without a stray space.
        assertEquals("Rita", shownName("VERSION:3.0\nN:;Rita;;;"))
        // A vCard 4.0 card without N falls back to FN, and a TEL written as a tel: URI is shown
        // without its scheme.
        assertEquals("Rui Novo", shownName("VERSION:4.0\nFN:Rui Novo\nTEL;VALUE=uri:tel:+351910000009"))
        val phone = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(R.id.phoneNumber)!!
        assertEquals("+351910000009", phone.text.toString())
    }

    @Test
    fun aTextThatIsNotAVCardIsRefused() {
        // A URL is readable QR text but not a vCard, so the reader refuses it and its neutral
        // button finishes the reader.
        val reader = scan("http://127.0.0.1:8089/pages/website.html")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(reader.getString(R.string.invalid_qr_code), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        idle()
        assertTrue(reader.isFinishing)
    }
}
