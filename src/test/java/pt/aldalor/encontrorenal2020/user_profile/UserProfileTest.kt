/*
 * Drives UserProfile's flows inside a Robolectric-built MainActivity: password login, registration
 * with its local checks, password recovery, the profile and its vCard QR code, editing and saving,
 * photo upload from the gallery or the camera, logout, and Google and Facebook sign-in. Before
 * each test, start() starts and resets StandInServer on port 8089, builds the activity and shows
 * UserProfile. The helpers type into and click views of whichever fragment is on top of
 * main_container, and they idle the main looper after each click so posted UI work runs. Outcomes
 * are read from views and toasts, from the JSON bodies StandInServer recorded for each path, and
 * from App.instance.preferences. Where an outcome depends on a server answer, the test waits with
 * waitUntil instead of asserting at once.
 */
package pt.aldalor.encontrorenal2020.user_profile

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.os.Parcelable
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.facebook.AccessToken
import com.facebook.FacebookSdk
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignInApiImpl
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboCursor
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import pt.aldalor.encontrorenal2020.App
import pt.aldalor.encontrorenal2020.MainActivity
import pt.aldalor.encontrorenal2020.R
import pt.aldalor.encontrorenal2020.waitUntil
import pt.aldalor.encontrorenal2020.Utils
import standin.StandInServer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File

/** J23-J28 through MainActivity against the stand-in server (seed users: 1 Ana, 2 João, 3 Rita). */
@RunWith(RobolectricTestRunner::class)
class UserProfileTest {

    private lateinit var activity: MainActivity

    @Before
    fun start() {
        // Reset runs before the activity is built, so every test meets the server in the same
        // starting state rather than one left by an earlier test.
        StandInServer.start(8089)
        StandInServer.reset()
        // setup() takes the activity through create, start and resume, so its fragment manager can
        // accept the transaction on the next line.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.performTransaction(UserProfile())
        // Runs what the transaction queued on the main looper, so UserProfile's view exists before
        // a test looks it up.
        idle()
    }

    /**
     * Runs every task already queued on the main looper; work posted later, such as handling a
     * server reply, needs another idle or a waitUntil.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()


    /** The top screen's view (UserRegister is added over UserProfile). */
    private fun <T : View> view(id: Int): T = activity.supportFragmentManager.findFragmentById(R.id.main_container)!!.view!!.findViewById(id)

    private fun text(id: Int) = view<TextView>(id).text.toString()

    private fun type(id: Int, text: String) = view<EditText>(id).setText(text)

    /**
     * Idling after the click lets handlers that post work, such as dialogs or fragment swaps,
     * finish before the next step, so synchronous refusals can be asserted straight away.
     */
    private fun click(id: Int) {
        view<View>(id).performClick()
        idle()
    }

    /**
     * Only the latest toast's text, so an assertion right after an action sees that action's
     * toast; it is null if no toast was shown.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()

    /**
     * The presence of R.id.logout marks the logged-in profile; the editing tests show the same id
     * also acts as the save button while editing.
     */
    private fun loggedIn() = activity.findViewById<View?>(R.id.logout) != null

    /**
     * Submitting only starts the request, so callers follow with waitUntil for the outcome.
     */
    private fun logIn(email: String, password: String) {
        type(R.id.form_email, email)
        type(R.id.form_password, password)
        click(R.id.submit)
    }

    /**
     * getShownDialogs keeps every dialog shown during the test, dismissed or not, so the count
     * grows to 1 and then 2 as each refused save opens a new no_update dialog.
     */
    private fun noUpdateDialogs() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
            .filter { shadowOf(it).message == activity.getString(R.string.no_update) }

    /**
     * Each recorded body for the path is parsed as a JSON object; a body that isn't one throws and
     * fails the test.
     */
    private fun posted(path: String) = StandInServer.posted(path).map { JsonParser().parse(it).asJsonObject }

    @Test
    fun theRightPasswordLogsInAndShowsTheProfile() {
        logIn("ana.silva@example.com", "ana12345")
        waitUntil { loggedIn() }
        assertEquals(activity.getString(R.string.login_efetuado), toast())
        assertEquals("Ana Silva", text(R.id.username))
        // UserId 1 is Ana's seed id; the default -1 tells a missing key apart from any stored id.
        assertEquals(1, App.instance.preferences.getInt("UserId", -1))
    }

    @Test
    fun aWrongPasswordOrAnUnknownEmailIsTold() {
        logIn("ana.silva@example.com", "wrong123")
        // The error text changes from invalid_password to dados_invalidos, so the second waitUntil
        // can't be satisfied by the first attempt's message.
        waitUntil { text(R.id.error) == activity.getString(R.string.invalid_password) }
        logIn("nobody@example.com", "ana12345")
        waitUntil { text(R.id.error) == activity.getString(R.string.dados_invalidos) }
        assertFalse(loggedIn())
    }

    @Test
    fun registeringCreatesTheAccountAndLogsIn() {
        // register puts UserRegister over UserProfile, so from here on view() finds the
        // registration form's fields.
        click(R.id.register)
        type(R.id.form_username, "Rui Alves")
        type(R.id.form_email, "rui.alves@example.com")
        type(R.id.form_password, "rui123")
        click(R.id.submit)
        waitUntil { loggedIn() }
        assertEquals(activity.getString(R.string.login_registado), toast())
        assertEquals("Rui Alves", text(R.id.username))
        // single() also fails if Register2 was posted more or fewer than once.
        assertEquals("rui.alves@example.com", posted("User/Register2").single().get("Email").asString)
    }

    @Test
    fun registeringRefusesAShortNameOrPasswordBeforeAnyCallAndAUsedEmail() {
        click(R.id.register)
        type(R.id.form_username, "Al")
        type(R.id.form_email, "al@example.com")
        type(R.id.form_password, "abc123")
        // "Al" has 2 characters and is refused at once: the error is read right after the click,
        // with no waitUntil.
        click(R.id.submit)
        assertEquals(activity.getString(R.string.name_minimum), text(R.id.error))
        type(R.id.form_username, "Alberto")
        type(R.id.form_password, "abc12")
        // "abc12" has 5 characters and gets password_minimum, while the 6-character "abc123" and
        // "rui123" pass; the empty Register2 log below shows that neither refusal sent a request.
        click(R.id.submit)
        assertEquals(activity.getString(R.string.password_minimum), text(R.id.error))
        assertTrue(posted("User/Register2").isEmpty())

        type(R.id.form_email, "joao.costa@example.com")
        type(R.id.form_password, "abc123")
        click(R.id.submit)
        waitUntil { text(R.id.error) == activity.getString(R.string.email_already_exists) }
    }

    @Test
    fun forgotPasswordAsksTheServerAndTellsAnUnknownAccountOrABadEmail() {
        click(R.id.forgot_password)
        // forgot_password opens an AlertDialog whose EditText and positive button are reused for
        // all three attempts below.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val field = dialog.findViewById<EditText>(R.id.edit_text)
        val send = dialog.getButton(AlertDialog.BUTTON_POSITIVE)

        field.setText("not-an-email")
        send.performClick()
        // The malformed address is refused locally with an immediate toast and no request, which
        // is why only two RecoverPassword posts are counted at the end.
        assertEquals(activity.getString(R.string.invalid_email), toast())

        field.setText("nobody@example.com")
        send.performClick()
        waitUntil { toast() == activity.getString(R.string.forgot_password_no_account) }
        // The dialog stays open after an unknown account, so sending does not close it by itself;
        // it closes only after the success toast.
        assertTrue(dialog.isShowing)

        field.setText("rita.lopes@example.com")
        send.performClick()
        waitUntil { toast() == activity.getString(R.string.forgot_password_success) }
        assertFalse(dialog.isShowing)
        assertEquals(2, StandInServer.posted("User/RecoverPassword").size)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theProfileShowsTheUsersDataAndOwnVCardQr() {
        logIn("rita.lopes@example.com", "rita1234")
        waitUntil { loggedIn() }
        assertEquals("Hospital de São João", text(R.id.empresa))
        assertEquals(activity.getString(R.string.no), text(R.id.traceStatus))
        // Field order and line breaks matter: any difference yields another QR code, and the
        // sameAs check fails.
        val vCard = "BEGIN:VCARD\nVERSION:3.0\nN:Rita Lopes\nTEL:+351910000003\nEMAIL:rita.lopes@example.com\n" +
                "TITLE:Enfermeira\nORG:Hospital de São João\nEND:VCARD"
        val qr = (view<ImageView>(R.id.qr_code).drawable as BitmapDrawable).bitmap
        // sameAs requires equal size, config and pixels, so the profile must show the very bitmap
        // that createQRCode makes for this vCard.
        assertTrue(qr.sameAs(Utils.createQRCode(vCard, activity)))
        // Drawn on the profile, the white modules stand on a dark background.
        val qrView = view<ImageView>(R.id.qr_code)
        // Uses the view's laid-out size; a view that was never measured would have a width or
        // height of 0, and createBitmap would throw.
        val drawn = Bitmap.createBitmap(qrView.width, qrView.height, Bitmap.Config.ARGB_8888)
        qrView.draw(Canvas(drawn))
        val pixels = IntArray(drawn.width * drawn.height).also { drawn.getPixels(it, 0, drawn.width, 0, 0, drawn.width, drawn.height) }
        assertTrue(pixels.contains(Color.BLACK) && pixels.contains(Color.WHITE))
    }

    /** The visibility switch starts from the stored IsPublic, so saving other fields keeps it. */
    @Test
    fun editingAndSavingSendsTheNewValuesAndKeepsTheVisibility() {
        logIn("ana.silva@example.com", "ana12345")
        waitUntil { loggedIn() }
        // editInfo switches the profile into edit mode; clicking R.id.logout below saves instead
        // of logging out, and afterwards editInfo shows edit_information again.
        click(R.id.editInfo)
        type(R.id.cargoEdit, "Diretora")
        click(R.id.logout)
        waitUntil { text(R.id.cargo) == "Diretora" }
        assertEquals(activity.getString(R.string.edit_information), text(R.id.editInfo))
        val sent = posted("User/UpdateUser").single()
        // The cargo field travels as OPT2 in the UpdateUser body and is stored locally under
        // Option2.
        assertEquals("Diretora", sent.get("OPT2").asString)
        assertTrue(sent.get("IS_PUBLIC").asBoolean)
        assertEquals("Diretora", App.instance.preferences.getString("Option2", null))
    }

    @Test
    fun aRefusedSaveOffersRetryAndCancel() {
        logIn("ana.silva@example.com", "ana12345")
        waitUntil { loggedIn() }
        click(R.id.editInfo)
        // This email belongs to another seed user, so the save is refused and a no_update dialog
        // appears.
        type(R.id.emailEdit, "joao.costa@example.com")
        click(R.id.logout)
        waitUntil { noUpdateDialogs().size == 1 }
        // Retry sends the same update again, which produces a second UpdateUser post and a second
        // no_update dialog.
        noUpdateDialogs()[0].getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { noUpdateDialogs().size == 2 }
        assertEquals(2, posted("User/UpdateUser").size)
        // Cancel puts Ana's own email back in the field and leaves edit mode.
        noUpdateDialogs()[1].getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals("ana.silva@example.com", text(R.id.emailEdit))
        assertEquals(activity.getString(R.string.edit_information), text(R.id.editInfo))
    }

    @Test
    fun aNewPhotoIsUploadedAndBecomesTheProfilePicture() {
        logIn("ana.silva@example.com", "ana12345")
        waitUntil { loggedIn() }
        // Granting these up front keeps the photo flow from stopping at a runtime permission
        // request.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        click(R.id.browse_photo)
        val choice = ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog
        // Item 1 of the choice list starts the gallery pick (ACTION_PICK); item 0, used in the
        // camera test, starts a capture.
        choice.listView.performItemClick(null, 1, 1)
        idle()
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, pick.action)

        val photo = Uri.parse("content://media/external/images/media/7")
        val png = ByteArrayOutputStream()
        Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png)
        // A 20×20 PNG is registered as the content behind the picked URI, so the app has an image
        // to read when the result comes back.
        shadowOf(activity.contentResolver).registerInputStream(photo, ByteArrayInputStream(png.toByteArray()))
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(photo))
        waitUntil { toast() == activity.getString(R.string.photo_updated) }
        // The stored picture path carries user1_, from Ana's id 1.
        assertTrue(App.instance.preferences.getString("ProfilePicture", "")!!.contains("/photos/user1_"))
        assertTrue(view<View>(R.id.browse_photo_bt).isEnabled)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aCameraShotCancelledLeavesThePhotoAsItWas() {
        logIn("ana.silva@example.com", "ana12345")
        waitUntil { loggedIn() }
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        // Registering an activity for ACTION_IMAGE_CAPTURE makes the package manager resolve a
        // camera app for that intent.
        val cameraApp = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } }
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp)
        click(R.id.browse_photo)
        (ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog).listView.performItemClick(null, 0, 0)
        idle()
        val shot = shadowOf(activity).nextStartedActivityForResult.intent
        // The media row names the file the camera app would have written.
        val row = RoboCursor().apply {
            setColumnNames(listOf(MediaStore.Images.Media.DATA))
            setResults(arrayOf(arrayOf(File(activity.cacheDir, "shot.jpg").path)))
        }
        // The cursor is bound to the EXTRA_OUTPUT URI the app put in the capture intent; !! fails
        // the test if the app set none.
        shadowOf(activity.contentResolver).setCursor(shot.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!, row)
        // A cancelled shot with no data must re-enable the button and post no UpdateUserPicture.
        shadowOf(activity).receiveResult(shot, Activity.RESULT_CANCELED, null)
        idle()
        assertTrue(view<View>(R.id.browse_photo_bt).isEnabled)
        assertTrue(posted("User/UpdateUserPicture").isEmpty())
    }

    @Test
    fun loggingOutClearsTheStoredUser() {
        logIn("ana.silva@example.com", "ana12345")
        waitUntil { loggedIn() }
        click(R.id.logout)
        assertEquals(activity.getString(R.string.logout_efetuado), toast())
        assertFalse(loggedIn())
        // contains checks that the keys were removed, not merely set to a blank value.
        assertFalse(App.instance.preferences.contains("Username"))
        assertFalse(App.instance.preferences.contains("UserId"))
    }

    @Test
    fun aGoogleAccountHandedBackLogsInOnTheServer() {
        click(R.id.google_login)
        // With GoogleSignInApiImpl the sign-in Intent reaches no account picker; the account comes
        // back through the result's extras.
        val signIn = shadowOf(activity).nextStartedActivityForResult.intent
        val account = Intent()
                .putExtra(GoogleSignInApiImpl.EXTRA_EMAIL, "maria.pinto@example.com")
                .putExtra(GoogleSignInApiImpl.EXTRA_DISPLAY_NAME, "Maria Pinto")
                .putExtra(GoogleSignInApiImpl.EXTRA_PHOTO_URL, "https://photos.example/maria.jpg")
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, account)
        waitUntil { loggedIn() }
        assertEquals("Maria Pinto", text(R.id.username))
        val sent = posted("User/Login").single()
        // login_type "google+" tells the server where the account came from, and the account's
        // photo URL is sent along with it.
        assertEquals("google+", sent.get("login_type").asString)
        assertEquals("https://photos.example/maria.jpg", sent.get("picture").asString)
    }

    @Test
    fun facebookLoginHandsTheReadPermissionsToTheSdk() {
        click(R.id.fb_login)
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("com.facebook.FacebookActivity", started.component!!.className)
        // Reads the SDK's private permissions field by reflection, so a change to the SDK's bundle
        // keys or field name breaks this test even though the app is unchanged.
        val request = started.getBundleExtra("com.facebook.LoginFragment:Request")!!.getParcelable<Parcelable>("request")!!
        val permissions = request.javaClass.getDeclaredField("permissions").apply { isAccessible = true }.get(request)
        assertEquals(setOf("public_profile", "email"), permissions)
    }

    @Test
    fun aFailedFacebookProfileRequestIsALoginError() {
        click(R.id.fb_login)
        // The SDK's answer to a sign-in; the profile request it leads to can't reach Facebook here.
        val profile = activity.supportFragmentManager.findFragmentById(R.id.main_container) as UserProfile
        // A token for user "1" with the SDK's own application id and nothing else filled in.
        val token = AccessToken("token", FacebookSdk.getApplicationId(), "1", null, null, null, null, null, null)
        // Calls the callback directly, as the SDK would after a sign-in.
        FacebookLoginCallback(profile).onSuccess(LoginResult(token, emptySet(), emptySet()))
        waitUntil { toast() == activity.getString(R.string.login_error) }
        // getLatestDialog must return a dialog, so one was shown during the attempt, and it has to
        // be closed once the error is reported.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }
}
