/*
 * Shows either a login screen or the signed-in user's profile, chosen by whether a non-empty
 * "Username" is stored in the app's shared preferences. Google, Facebook and email/password logins
 * all build one JSON payload in getUserJson and send it to backOffice.loginUser. A null response
 * means success, and updateLayout then asks MainActivity to restart the profile fragment. On the
 * profile side, editInfo, updateUser and goBack switch each field between a read-only TextView and
 * an EditText, and a new photo from the camera or gallery goes to ChangeUserPhotoTask. The
 * fragment shares rootView, preferences, loadingBar, the camera uri and the cached location, and
 * mGoogleApiClient is connected only between onStart and onStop.
 */
package pt.aldalor.encontrorenal2020.user_profile

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.facebook.CallbackManager
import com.facebook.FacebookSdk
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices
import com.google.gson.JsonObject
import com.google.zxing.WriterException
import com.microsoft.appcenter.analytics.Analytics

import java.io.File
import java.io.FileNotFoundException
import java.util.Arrays

import pt.aldalor.backend.services.Listener
import pt.aldalor.encontrorenal2020.App
import pt.aldalor.encontrorenal2020.BuildConfig
import pt.aldalor.encontrorenal2020.MainActivity
import pt.aldalor.encontrorenal2020.R
import pt.aldalor.encontrorenal2020.Utils
import pt.aldalor.encontrorenal2020.lists.DetailedList

class UserProfile : Fragment(), GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {

    /**
     * App-wide preferences holding the profile keys (UserId, Username, Email, Phone, Option1,
     * Option2, IsPublic, ProfilePicture, Trace); they decide which layout is inflated and fill the
     * profile fields.
     */
    var preferences: SharedPreferences? = null

    /**
     * The inflated view of whichever layout is active; almost every method looks its widgets up
     * through it with !!, so they may only run after onCreateView has set it.
     */
    var rootView: View? = null

    /**
     * Created in onCreate by setFacebookCallback; onActivityResult forwards Facebook request codes
     * to it, so it must exist before any Facebook login result arrives.
     */
    private var callBack: CallbackManager? = null

    /**
     * One client serves the Google sign-in intent, Google sign-out and the fused last-location
     * query; onStart connects it and onStop disconnects it.
     */
    private var mGoogleApiClient: GoogleApiClient? = null
    /**
     * Cached location: goToRegisterScreen and putCoordinatesIfExists query only while this is
     * null, so the first non-null fix is reused for every later registration or login payload.
     */
    private var mLastLocation: Location? = null

    /**
     * Indeterminate, non-cancelable dialog created at the end of onCreateView;
     * enableDisableLoginsButton(false) shows it while a login, profile update or photo upload is
     * running.
     */
    private var loadingBar: ProgressDialog? = null

    /**
     * Content URI of the MediaStore row made by takeAPhoto; the camera writes the picture there,
     * onActivityResult decodes it and onDestroyView deletes the backing file.
     */
    private	var uri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Taken in onCreate so the Username check in onCreateView can read it.
        preferences = App.getInstance().preferences

        // Email is requested because handleGoogleSignInResult force-unwraps the account's email
        // when it builds the login payload.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build()

        // This fragment is registered for both connection callbacks and connection failures; only
        // onConnectionFailed does anything with them.
        mGoogleApiClient = GoogleApiClient.Builder(activity!!)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addApi(LocationServices.API)
                .build()

        // Registered once per fragment instance, before any login button can be pressed, so a
        // Facebook result always has a callback to reach.
        setFacebookCallback()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        Analytics.trackEvent(Utils.AnalyticsAppCenter.Login.name, Utils.getAnalyticsMap("Enter", "Login"))

        // A non-empty stored Username selects the signed-in layout. Logout removes that key and
        // calls updateLayout, so the rebuilt fragment falls into the else branch and shows the
        // login form.
        if (preferences!!.getString("Username", "") != "") {
            rootView = inflater.inflate(R.layout.userprofile_loggedin, container, false)

            setupSignedLayout(rootView!!)
            Utils.navigationBar(rootView!!, getString(R.string.perfil), activity!!)
        } else {
            rootView = inflater.inflate(R.layout.userprofile_login, container, false)
            // On first creation loadingBar is still null here, so this call only hides the
            // keyboard.
            enableDisableLoginsButton(rootView, true)

            rootView!!.findViewById<View>(R.id.google_login).setOnClickListener {
                Analytics.trackEvent(Utils.AnalyticsAppCenter.Login.name, Utils.getAnalyticsMap("LoginSubmission", GOOGLE_PLUS_LOGIN_TYPE))
                // Shows the blocking dialog; it is dismissed again on cancellation or failure in
                // onActivityResult, or after the backend response in loginSocial.
                enableDisableLoginsButton(rootView, false)
                val signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient)
                // The result comes back through onActivityResult under RC_SIGN_IN.
                startActivityForResult(signInIntent, RC_SIGN_IN)
            }
            rootView!!.findViewById<View>(R.id.fb_login).setOnClickListener {
                Analytics.trackEvent(Utils.AnalyticsAppCenter.Login.name, Utils.getAnalyticsMap("LoginSubmission", FACEBOOK_LOGIN_TYPE))
                enableDisableLoginsButton(rootView, false)
                // Passing the fragment routes the Facebook result into this fragment's
                // onActivityResult, which forwards it to callBack and from there to
                // FacebookLoginCallback.
                LoginManager.getInstance().logInWithReadPermissions(this@UserProfile, Arrays.asList("public_profile", "email"))
            }

            val editPassword = rootView!!.findViewById<EditText>(R.id.form_password)
            // The touch listener on the eye control switches how the password field is shown.
            rootView!!.findViewById<View>(R.id.show_hide_pw).setOnTouchListener(PasswordVisibilityTouchListener(editPassword))

            rootView!!.findViewById<View>(R.id.submit).setOnClickListener {
                Analytics.trackEvent(Utils.AnalyticsAppCenter.Login.name, Utils.getAnalyticsMap("LoginSubmission", CUSTOM_LOGIN_TYPE))
                checkLoginInput()
            }
            rootView!!.findViewById<View>(R.id.register).setOnClickListener { goToRegisterScreen() }
            rootView!!.findViewById<View>(R.id.forgot_password).setOnClickListener(ForgotPasswordButtonListener(this))
            rootView!!.findViewById<View>(R.id.policy).setOnClickListener {
                val newFragment = DetailedList()
                val arguments = Bundle()
                // DetailedList reads INFO_THEME from its arguments to choose which content to
                // display.
                arguments.putString("INFO_THEME", "PoliticaPrivacidade")
                newFragment.arguments = arguments
                (activity as MainActivity)
                        .performTransaction(newFragment)
            }
            Utils.navigationBar(rootView!!, getString(R.string.login_label), activity!!)
        }

        // FIRST_TIME is cleared every time the view is built, whichever layout was chosen.
        preferences!!.edit().putBoolean("FIRST_TIME", false).apply()

        // Created after the click listeners are set up, but clicks can only happen after this
        // method returns, so the dialog exists by the time any button uses it.
        loadingBar = ProgressDialog(activity)
        loadingBar!!.isIndeterminate = true
        loadingBar!!.setCancelable(false)

        return rootView
    }

    /**
     * Despite its name, this switches the busy dialog rather than buttons: false shows the dialog
     * with the wait layout, true dismisses it if it is showing. The keyboard is hidden either way,
     * and nothing happens to the dialog while it is null.
     */
    internal fun enableDisableLoginsButton(rootView: View?, enable: Boolean) {
        Utils.hideKeyboard(activity!!)
        if (this.loadingBar != null) {
            if (!enable) {
                loadingBar!!.show()
                loadingBar!!.setContentView(R.layout.wait)
            } else {
                if (loadingBar!!.isShowing) {
                    loadingBar!!.dismiss()
                }
            }
        }
    }

    /**
     * Checks run in a fixed order (connectivity, email format, non-empty password) and only the
     * first failure is reported. For example, offline with a malformed email shows only
     * no_internet.
     */
    private fun checkLoginInput() {
        val email = (rootView!!.findViewById<View>(R.id.form_email) as TextView).text.toString()
        val password = (rootView!!.findViewById<View>(R.id.form_password) as TextView).text.toString()
        val errorMessage = rootView!!.findViewById<TextView>(R.id.error)

        if (!Utils.isOnline(activity!!) ||
                !Utils.validEmail(email) ||
                password.isEmpty()) {

            if (!Utils.isOnline(activity!!))
                errorMessage.text = getString(R.string.no_internet)
            else if (!Utils.validEmail(email))
                errorMessage.text = getString(R.string.invalid_email)
            else if (password.isEmpty())
                errorMessage.text = getString(R.string.no_password)

            errorMessage.visibility = View.VISIBLE
        }
        else loginCustom(email, password, errorMessage, rootView!!)
    }

    private fun goToRegisterScreen() {
        if (mLastLocation == null)
            // Without the fine-location permission no lookup is made and the register screen opens
            // without coordinates.
            if (ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient)
            }
        val register = UserRegister()
        if (mLastLocation != null) {
            val arguments = Bundle()
            // Coordinates are passed as strings under Lat and Long; with no location, UserRegister
            // gets no arguments at all.
            arguments.putString("Lat", mLastLocation!!.latitude.toString())
            arguments.putString("Long", mLastLocation!!.longitude.toString())
            register.arguments = arguments
        }
        Utils.createFragment(this, register)
    }

    /**
     * Builds the login payload. Device_Token and picture may be null, and social_network is true
     * for any type other than custom, so "facebook" gives true and "custom" gives false.
     * app_version concatenates three parts, e.g. "<manufacturer> <model> <product> | API 28 | Code
     * version 7".
     */
    private fun getUserJson(email: String, password: String, socialType: String?, name: String, picPath: String?): JsonObject {
        val user = JsonObject()

        try {
            user.addProperty("name", name)
            user.addProperty("email", email)
            user.addProperty("password", password)
            user.addProperty("Device_Token", preferences!!.getString("NotificationCode", null))
            user.addProperty("picture", picPath)
            user.addProperty("device_type", "android")
            user.addProperty("Employee_ID", 120)
            user.addProperty("event_id", 33)
            user.addProperty("social_network", socialType != CUSTOM_LOGIN_TYPE)
            user.addProperty("login_type", socialType)
            user.addProperty("app_version", "${device} | ${androidVersion} | ${getVersionCode(activity!!)}")
            putCoordinatesIfExists(user)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return user
    }

    /**
     * Social logins send the fixed PASSWORD constant instead of user input. The error text is
     * preset but kept invisible; a failed response is reported only with a toast.
     */
    internal fun loginSocial(email: String, type: String, name: String, picturePath: String?) {
        val errorMessage = rootView!!.findViewById<TextView>(R.id.error)
        errorMessage.visibility = View.INVISIBLE
        errorMessage.text = getString(R.string.dados_invalidos)

        val user = getUserJson(email, PASSWORD, type, name, picturePath)
        App.getInstance().backOffice.loginUser(object : Listener<Any> {
            override fun onResponse(response: Any?) {
                // The response can arrive after the fragment is detached; without this guard
                // getString and activity would fail.
                if (isAdded) {
                    // Null means the backend accepted the login; updateLayout then dismisses the
                    // dialog and asks MainActivity to restart the profile fragment.
                    if (response == null) {
                        Toast.makeText(activity, getString(R.string.login_efetuado), Toast.LENGTH_SHORT).show()
                        updateLayout()
                    } else {
                        Toast.makeText(activity, getString(R.string.error), Toast.LENGTH_SHORT).show()
                        enableDisableLoginsButton(rootView, true)
                    }
                }
            }
        }, user)
    }

    /**
     * Custom logins always send "android" as the name and an empty picture path.
     */
    private fun loginCustom(email: String, password: String, errorMessage: TextView, rootView: View) {
        enableDisableLoginsButton(rootView, false)
        errorMessage.visibility = View.INVISIBLE

        val user = getUserJson(email, password, CUSTOM_LOGIN_TYPE, "android", "")

        App.getInstance().backOffice.loginUser(object : Listener<Any?> {
            override fun onResponse(response: Any?) {
                if (isAdded) {
                    // The dialog is dismissed first so every outcome, error or success, leaves the
                    // form usable.
                    if (loadingBar != null && loadingBar!!.isShowing)
                        loadingBar!!.dismiss()

                    if (response == null) {
                        Toast.makeText(activity, getString(R.string.login_efetuado), Toast.LENGTH_SHORT).show()
                        updateLayout()
                    } else if (response == "{\"Message\":\"Invalid Password\"}") {
                        errorMessage.text = getString(R.string.invalid_password)
                        errorMessage.visibility = View.VISIBLE
                        enableDisableLoginsButton(rootView, true)
                    } else if (response == "not found") {
                        errorMessage.text = getString(R.string.dados_invalidos)
                        errorMessage.visibility = View.VISIBLE
                        enableDisableLoginsButton(rootView, true)
                    } else {
                        errorMessage.text = getString(R.string.error)
                        errorMessage.visibility = View.VISIBLE
                        enableDisableLoginsButton(rootView, true)
                    }
                }
            }
        }, user)
    }

    /**
     * The permission result is only logged; the location query itself is gated by its own check.
     * Latitude and longitude are added as numbers, unlike the strings passed to UserRegister.
     */
    private fun putCoordinatesIfExists(user: JsonObject) {
        val locationPermissionCheck = ContextCompat.checkSelfPermission(activity!!, Manifest.permission.ACCESS_FINE_LOCATION)

        Log.d(TAG, "Permissao de localização: " + (locationPermissionCheck == PackageManager.PERMISSION_GRANTED))
        if (mLastLocation == null)
            if (ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient)
            }
        if (mLastLocation != null) {
            user.addProperty("latitude", mLastLocation!!.latitude)
            user.addProperty("longitude", mLastLocation!!.longitude)
            Log.d(TAG, "Added last location ")
        }
    }

    /**
     * Every profile field has a read-only TextView and an EditText, and both are filled from the
     * same preference key. An empty stored value leaves the layout's own text in place.
     */
    private fun setupSignedLayout(view: View) {
        val logout = rootView!!.findViewById<Button>(R.id.logout)
        logout.setOnClickListener {
            // The two buttons change role with their labels: during editing, logout reads
            // "concluir" and saves through editInfo(false). Otherwise it logs out. editInfo either
            // enters edit mode or, as "cancelar", discards edits through goBack.
            if (logout.text == getString(R.string.concluir)) editInfo(false) else Logout()
        }
        val editInfo = view.findViewById<Button>(R.id.editInfo)
        editInfo.setOnClickListener {
            if (editInfo.text == getString(R.string.edit_information)) editInfo(true) else goBack()
        }

        val Username = view.findViewById<TextView>(R.id.username)
        val Username_Edit = view.findViewById<TextView>(R.id.usernameEdit)
        val user = preferences!!.getString("Username", "")
        if (!user.isEmpty()) {
            Username.text = user
            Username_Edit.text = user
        }

        val Email = view.findViewById<TextView>(R.id.email)
        val Email_Edit = view.findViewById<TextView>(R.id.emailEdit)
        val email = preferences!!.getString("Email", "")
        if (!email.isEmpty()) {
            Email.text = email
            Email_Edit.text = email
        }

        val phoneNumber = view.findViewById<TextView>(R.id.phoneNumber)
        val phoneNumber_Edit = view.findViewById<TextView>(R.id.phoneNumberEdit)
        val phone = preferences!!.getString("Phone", "")
        if (!phone.isEmpty()) {
            phoneNumber.text = phone
            phoneNumber_Edit.text = phone
        }

        val empresa = view.findViewById<TextView>(R.id.empresa)
        val empresa_Edit = view.findViewById<TextView>(R.id.empresaEdit)
        val company = preferences!!.getString("Option1", "")
        if (!company.isEmpty()) {
            empresa.text = company
            empresa_Edit.text = company
        }

        val cargo = view.findViewById<TextView>(R.id.cargo)
        val cargo_Edit = view.findViewById<TextView>(R.id.cargoEdit)
        val jobTitle = preferences!!.getString("Option2", "")
        if (!jobTitle.isEmpty()) {
            cargo.text = jobTitle
            cargo_Edit.text = jobTitle
        }

        val traceStatusLayout = rootView!!.findViewById<LinearLayout>(R.id.traceStatusLayout)
        val traceEdit = rootView!!.findViewById<Switch>(R.id.traceSwitchEdit)

        // HAS_NETWORKING is a build flag. With it, the stored IsPublic flag is shown as yes or no,
        // and a missing IsPublic counts as true. Without it, both the status row and the switch
        // stay hidden.
        if (BuildConfig.HAS_NETWORKING) {
            val traceStatus = rootView!!.findViewById<TextView>(R.id.traceStatus)
            traceStatus.text = if (preferences!!.getBoolean("IsPublic", true)) {
                getString(R.string.yes)
            } else getString(R.string.no)

            traceStatusLayout.visibility = View.VISIBLE
            traceEdit.visibility = View.GONE
        } else {
            traceStatusLayout.visibility = View.GONE
            traceEdit.visibility = View.GONE
        }

        val userPhoto = view.findViewById<ImageView>(R.id.userphoto)
        val userPhoto_Edit = view.findViewById<ImageView>(R.id.userphoto_edit)
        // The default image is set first so it stays when fetchUserPicture loads nothing.
        userPhoto.setImageResource(R.drawable.login_template)

        fetchUserPicture(userPhoto)
        fetchUserPicture(userPhoto_Edit)

        rootView!!.findViewById<View>(R.id.browse_photo).setOnClickListener { photoPickMethodDialog() }

        // The vCard 3.0 text is built from the values now displayed, so an empty field yields an
        // empty line such as "TEL:". The QR code encodes the whole text.
        val vcard = "BEGIN:VCARD" +
                "\nVERSION:3.0" +
                "\nN:" + Username.text.toString() +
                "\nTEL:" + phoneNumber.text.toString() +
                "\nEMAIL:" + Email.text.toString() +
                "\nTITLE:" + cargo.text.toString() +
                "\nORG:" + empresa.text.toString() +
                "\nEND:VCARD"

        val qrCode = view.findViewById<ImageView>(R.id.qr_code)
        try {
            qrCode.setImageBitmap(Utils.createQRCode(vcard, activity!!))
        } catch (e: WriterException) {
            e.printStackTrace()
        }
    }

    private fun photoPickMethodDialog() {
        // Item 0 is the camera and item 1 the gallery. The request codes 11 and 12 match
        // onRequestPermissionsResult, which starts the same action once the permissions are
        // granted.
        val onClickListener = DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                0 ->
                    if (Utils.checkPhotoPermissions(this, 11))
                        takeAPhoto()
                1 ->
                    if (Utils.checkPhotoPermissions(this, 12))
                        chooseFromGallery()
            }
            dialog.dismiss()
        }

        AlertDialog.Builder(activity!!)
            .setItems(arrayOf(
                getString(R.string.take_photo),
                getString(R.string.choose_from_gallery)), onClickListener)
            .show()
    }

    private fun chooseFromGallery() {
        val photoPickerIntent = Intent(Intent.ACTION_PICK)
        photoPickerIntent.type = "image/*"
        // The picked image returns through onActivityResult under IMAGE_FROM_GALLERY.
        startActivityForResult(photoPickerIntent, IMAGE_FROM_GALLERY)
    }

    // Editing Profile - Guarda as edições provisóriamente para ser confirmado posteriormente
    private fun editInfo(isEditting: Boolean) {
        val editInfo = rootView!!.findViewById<Button>(R.id.editInfo)
        val logout = rootView!!.findViewById<Button>(R.id.logout)

        val userPhoto = rootView!!.findViewById<ImageView>(R.id.userphoto)
        val userPhotoEdit = rootView!!.findViewById<ImageView>(R.id.userphoto_edit)

        val UserName = rootView!!.findViewById<TextView>(R.id.username)
        val UserName_Edit = rootView!!.findViewById<EditText>(R.id.usernameEdit)

        val empresa = rootView!!.findViewById<TextView>(R.id.empresa)
        val empresa_Edit = rootView!!.findViewById<EditText>(R.id.empresaEdit)

        val cargo = rootView!!.findViewById<TextView>(R.id.cargo)
        val cargo_Edit = rootView!!.findViewById<EditText>(R.id.cargoEdit)

        val email = rootView!!.findViewById<TextView>(R.id.email)
        val email_Edit = rootView!!.findViewById<EditText>(R.id.emailEdit)

        val phoneNumber = rootView!!.findViewById<TextView>(R.id.phoneNumber)
        val phoneNumber_Edit = rootView!!.findViewById<EditText>(R.id.phoneNumberEdit)

        val traceStatus = rootView!!.findViewById<TextView>(R.id.traceStatus)
        val traceStatusLayout = rootView!!.findViewById<LinearLayout>(R.id.traceStatusLayout)
        val traceEdit = rootView!!.findViewById<Switch>(R.id.traceSwitchEdit)

        // Entering edit mode seeds the switch from the stored IsPublic and swaps each TextView for
        // its EditText. It relabels the buttons so setupSignedLayout's listeners route to save or
        // cancel, and stores EDITING_PROFILE as true.
        if (isEditting) {
            traceEdit.isChecked = preferences!!.getBoolean("IsPublic", true)
            if (BuildConfig.HAS_NETWORKING) {
                traceStatusLayout.visibility = View.GONE
                traceEdit.visibility = View.VISIBLE
            } else {
                traceStatusLayout.visibility = View.GONE
                traceEdit.visibility = View.GONE
            }
            UserName.visibility = View.GONE
            UserName_Edit.visibility = View.VISIBLE

            empresa.visibility = View.GONE
            empresa_Edit.visibility = View.VISIBLE

            cargo.visibility = View.GONE
            cargo_Edit.visibility = View.VISIBLE

            email.visibility = View.GONE
            email_Edit.visibility = View.VISIBLE

            UserName.visibility = View.GONE
            UserName_Edit.visibility = View.VISIBLE

            phoneNumber.visibility = View.GONE
            phoneNumber_Edit.visibility = View.VISIBLE

            userPhoto.visibility = View.GONE
            userPhotoEdit.visibility = View.VISIBLE

            editInfo.text = resources.getString(R.string.cancelar)
            logout.text = resources.getString(R.string.concluir)

            preferences!!.edit ().putBoolean("EDITING_PROFILE", true).apply();

        } else {
            // Confirming sends the edits through updateUser, which receives every view involved.
            updateUser(editInfo, logout, userPhoto, userPhotoEdit, UserName, UserName_Edit, empresa, empresa_Edit,
                    cargo, cargo_Edit, email, email_Edit, phoneNumber, phoneNumber_Edit, traceStatus, traceStatusLayout, traceEdit)
        }
    }

    internal fun updateUser(editInfo: Button, logout: Button, userPhoto: ImageView, userPhoto_Edit: ImageView, username: TextView, username_Edit: EditText,
                            empresa: TextView, empresa_Edit: EditText, cargo: TextView, cargo_Edit: EditText, email: TextView, email_Edit: EditText,
                            phoneNumber: TextView, phoneNumber_Edit: EditText, traceStatus: TextView, traceStatusLayout: LinearLayout, traceStatusEdit: Switch) {
        // The busy dialog is shown before the request is sent.
        enableDisableLoginsButton(rootView, false)
        val user = JsonObject()
        try {
            user.addProperty("Email", email_Edit.text.toString())
            user.addProperty("Name", username_Edit.text.toString())
            user.addProperty("Employee_ID", 120)
            // The picture is not edited here; the stored ProfilePicture value is sent as it is.
            user.addProperty("PICTURE", preferences!!.getString("ProfilePicture", null))
            user.addProperty("PHONE", phoneNumber_Edit.text.toString())
            user.addProperty("OPT1", empresa_Edit.text.toString())
            user.addProperty("OPT2", cargo_Edit.text.toString())
            user.addProperty("IS_PUBLIC", traceStatusEdit.isChecked)

            // UpdateUserListener gets the fragment and all field views so it can act on both
            // display and edit widgets once the backend answers.
            App.getInstance().backOffice.updateUser(user, UpdateUserListener(this, traceStatusLayout, traceStatusEdit, username, username_Edit,
                    empresa, empresa_Edit, cargo, cargo_Edit, email, email_Edit,
                    phoneNumber, phoneNumber_Edit, userPhoto, userPhoto_Edit,
                    logout, editInfo, traceStatus))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Cancels editing: it copies the displayed values back into the EditTexts, which throws away
     * anything typed, and resets the switch to the stored IsPublic. It then restores the button
     * labels and visibilities and stores EDITING_PROFILE as false.
     */
    fun goBack() {
        val editInfo = rootView!!.findViewById<Button>(R.id.editInfo)
        val logout = rootView!!.findViewById<Button>(R.id.logout)

        val UserName = rootView!!.findViewById<TextView>(R.id.username)
        val UserName_Edit = rootView!!.findViewById<EditText>(R.id.usernameEdit)

        val email = rootView!!.findViewById<TextView>(R.id.email)
        val email_Edit = rootView!!.findViewById<EditText>(R.id.emailEdit)

        val phoneNumber = rootView!!.findViewById<TextView>(R.id.phoneNumber)
        val phoneNumber_Edit = rootView!!.findViewById<EditText>(R.id.phoneNumberEdit)

        val cargo = rootView!!.findViewById<TextView>(R.id.cargo)
        val cargo_Edit = rootView!!.findViewById<EditText>(R.id.cargoEdit)

        val empresa = rootView!!.findViewById<TextView>(R.id.empresa)
        val empresa_Edit = rootView!!.findViewById<EditText>(R.id.empresaEdit)

        val traceStatusEdit = rootView!!.findViewById<Switch>(R.id.traceSwitchEdit)
        val traceStatusLayout = rootView!!.findViewById<LinearLayout>(R.id.traceStatusLayout)

        traceStatusEdit.isChecked = preferences!!.getBoolean("IsPublic", true)

        UserName_Edit.setText(UserName.text)
        email_Edit.setText(email.text)
        phoneNumber_Edit.setText(phoneNumber.text)
        cargo_Edit.setText(cargo.text)
        empresa_Edit.setText(empresa.text)

        editInfo.text = resources.getString(R.string.edit_information)
        logout.setText(R.string.logout)

        if (BuildConfig.HAS_NETWORKING) {
            traceStatusEdit.visibility = View.GONE
            traceStatusLayout.visibility = View.VISIBLE
        } else {
            traceStatusEdit.visibility = View.GONE
            traceStatusLayout.visibility = View.GONE
        }
        UserName.visibility = View.VISIBLE
        UserName_Edit.visibility = View.GONE

        rootView!!.findViewById<ImageView>(R.id.userphoto).visibility = View.VISIBLE
        rootView!!.findViewById<ImageView>(R.id.userphoto_edit).visibility = View.GONE

        email.visibility = View.VISIBLE
        email_Edit.visibility = View.GONE

        phoneNumber.visibility = View.VISIBLE
        phoneNumber_Edit.visibility = View.GONE

        cargo.visibility = View.VISIBLE
        cargo_Edit.visibility = View.GONE

        empresa.visibility = View.VISIBLE
        empresa_Edit.visibility = View.GONE

        preferences!!.edit().putBoolean("EDITING_PROFILE", false).apply()
    }

    internal fun fetchUserPicture(userPhoto: ImageView?) {
        // The stored value is a path or URL that Glide loads straight into the view.
        val sPath = preferences!!.getString("ProfilePicture", "")
        if (sPath != "https://files.example/filesevent/2036_photo.jpg") { // caso não tenha foto fica a imagem por defeito
            // Glide is tied to this fragment's lifecycle, and the placeholder shows while the
            // image loads. userPhoto must not be null.
            Glide.with(this).load(sPath)
                    .apply(RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.ALL) // caso tenha guarda em cache
                            .placeholder(R.drawable.login_template)
                            .circleCrop())
                    .into(userPhoto!!)
        }
    }

    /**
     * Results are told apart by request code. The gallery branch does not check resultCode, so a
     * cancelled pick, which returns no data, does nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == IMAGE_FROM_GALLERY) {
            if (data != null && data.data != null) {
                val uri = data.data
                try {
                    // use closes the stream after decoding; decodeStream returns null for content
                    // that is not an image, which shows an error toast.
                    val bitmap = activity!!.contentResolver.openInputStream(uri!!).use { BitmapFactory.decodeStream(it) }
                    if (bitmap != null) changeUserPhoto(bitmap)
                    else Toast.makeText(activity, getString(R.string.error), Toast.LENGTH_SHORT).show()
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                }

            }
        } else if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            try {
                // The camera wrote to the uri saved by takeAPhoto; it is resolved to a file path
                // and decoded from there.
                val bitmap = BitmapFactory.decodeFile(Utils.getRealPathFromURI(uri!!, activity!!))
                changeUserPhoto(bitmap)
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            }
        } else if (requestCode == RC_SIGN_IN && isGooglePlayServicesAvailable(activity)) {

            val result = Auth.GoogleSignInApi.getSignInResultFromIntent(data)

            if (result != null && result.isSuccess) {
                handleGoogleSignInResult(result.signInAccount)
            } else {
                // A user cancellation (SIGN_IN_CANCELLED) only restores the form, with no error
                // toast.
                if (result != null && result.status.statusCode == SIGN_IN_CANCELLED) {
                    enableDisableLoginsButton(rootView, true)
                    return
                }

                Toast.makeText(activity, getString(R.string.login_error), Toast.LENGTH_SHORT).show()
                enableDisableLoginsButton(rootView, true)
                // Any other failure also signs the client out of Google, and
                // GoogleLogoutLogCallback receives the outcome.
                Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(GoogleLogoutLogCallback)
            }
        } else if (FacebookSdk.isFacebookRequestCode(requestCode)) {
            // FacebookSdk recognises its own request codes; callBack passes the result on to
            // FacebookLoginCallback.
            callBack!!.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Codes 11 and 12 come from photoPickMethodDialog. A denial, or any other request code, shows
     * the permission_needed toast.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == 11 && Utils.checkGrantedPermissions(grantResults)) {
            takeAPhoto()
        } else if (requestCode == 12 && Utils.checkGrantedPermissions(grantResults)) {
            chooseFromGallery()
        } else {
            Toast.makeText(activity, getString(R.string.permission_needed), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Inserts a MediaStore row titled "<app name>_Photo_<millis>" and passes its URI as
     * EXTRA_OUTPUT, so the camera writes the full image there. The URI is kept in the uri field
     * for onActivityResult and onDestroyView.
     */
    fun takeAPhoto() {
        val photoIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val values = ContentValues()
        values.put(MediaStore.Images.Media.TITLE, getString(R.string.app_name) + "_Photo_" + System.currentTimeMillis())

        uri = activity!!.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri)

        // The camera is started only when some app can handle the intent.
        if (photoIntent.resolveActivity(activity!!.packageManager) != null) {
            startActivityForResult(photoIntent, REQUEST_IMAGE_CAPTURE)
        }
    }

    @SuppressLint("All")
    private fun changeUserPhoto(selectedImage: Bitmap) {
        val photoButton = rootView!!.findViewById<Button>(R.id.browse_photo_bt)
        photoButton.isEnabled = false

        enableDisableLoginsButton(rootView, false)
        ChangeUserPhotoTask(this, photoButton, selectedImage).execute()
    }

    override fun onSaveInstanceState(outState: Bundle) {
    }

    /**
     * Returns true only for SUCCESS; for an error the user can resolve, Google's error dialog is
     * shown with request code 2404, and the result is still false.
     */
    private fun isGooglePlayServicesAvailable(activity: Activity?): Boolean {
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        val status = googleApiAvailability.isGooglePlayServicesAvailable(activity!!)
        if (status != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(status)) {
                googleApiAvailability.getErrorDialog(activity, status, 2404).show()
            }
            return false
        }
        Log.i("GoogleServices version:", "" + GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE)
        return true
    }

    /**
     * A null account does nothing. Email and name are force-unwrapped, while the photo URL may be
     * absent and is then sent as null.
     */
    private fun handleGoogleSignInResult(acct: GoogleSignInAccount?) {
        // Signed in successfully
        if (acct != null) {
            val name = acct.displayName
            val email = acct.email
            val picture = if (acct.photoUrl != null) acct.photoUrl!!.toString() else null

            Log.d(TAG, "---- GOOGLE ----")
            Log.d(TAG, "Nome: $name")
            Log.d(TAG, "Email: $email")

            loginSocial(email!!, GOOGLE_PLUS_LOGIN_TYPE, name!!, picture)
        }
    }

    private fun setFacebookCallback() {
        callBack = CallbackManager.Factory.create()
        LoginManager.getInstance().registerCallback(callBack, FacebookLoginCallback(this))
    }

    /**
     * Removes every stored profile key, then signs out of Facebook and Google;
     * LogoutResultCallback receives the Google sign-out result. With Username gone, updateLayout
     * rebuilds the fragment showing the login form.
     */
    private fun Logout() {
        preferences!!.edit().let {
            it.remove("UserId")
            it.remove("Username")
            it.remove("Email")
            it.remove("ProfilePicture")
            it.remove("Phone")
            it.remove("Option1")
            it.remove("Option2")
            it.remove("IsPublic")
            it.remove("Trace")
            it.apply()
        }

        if (LoginManager.getInstance() != null) {
            LoginManager.getInstance().logOut()
        }

        Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(LogoutResultCallback)

        Toast.makeText(activity, getString(R.string.logout_efetuado), Toast.LENGTH_SHORT).show()

        updateLayout()
    }

    /**
     * The isAdded guard keeps late backend callbacks from touching a detached fragment; the dialog
     * is dismissed before MainActivity replaces the fragment.
     */
    fun updateLayout() {
        if (isAdded) {
            enableDisableLoginsButton(rootView, true)
            (activity as MainActivity).startUserProfileFrag()
        }
    }

    /**
     * If takeAPhoto created a MediaStore entry, its backing file is deleted here; activity is
     * needed to resolve the path.
     */
    override fun onDestroyView() {
        Log.d("ondestroy", "userprofile")
        Analytics.trackEvent(Utils.AnalyticsAppCenter.Login.name, Utils.getAnalyticsMap("Exit", "Login"))

        if (uri != null) {
            val realPath = Utils.getRealPathFromURI(uri!!, activity!!)
            File(realPath).delete()
        }

        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        // The client must be connected for getLastLocation and for Google sign-out.
        mGoogleApiClient!!.connect()
    }

    override fun onStop() {
        super.onStop()
        // Paired with connect in onStart so the client is connected only while the fragment is
        // started.
        mGoogleApiClient!!.disconnect()
    }

    override fun onConnected(bundle: Bundle?) {

    }

    override fun onConnectionSuspended(i: Int) {

    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        // Only error code 16 is acted on, with an error toast and back navigation; every other
        // connection failure is ignored.
        if (connectionResult.errorCode == 16) {
            Toast.makeText(activity, getString(R.string.error), Toast.LENGTH_SHORT).show()
            activity!!.onBackPressed()
        }
    }

    /**
     * IMAGE_FROM_GALLERY and REQUEST_IMAGE_CAPTURE (1 and 2) must differ from RC_SIGN_IN and from
     * Facebook's request codes, since onActivityResult dispatches on them.
     */
    companion object {
        val TAG = "UserProfile"

        private val IMAGE_FROM_GALLERY = 1
        private val REQUEST_IMAGE_CAPTURE = 2
        val FACEBOOK_LOGIN_TYPE = "facebook"
        private val GOOGLE_PLUS_LOGIN_TYPE = "google+"
        private val CUSTOM_LOGIN_TYPE = "custom"
        private val PASSWORD = "password"

        private val RC_SIGN_IN = 9001
        private val SIGN_IN_CANCELLED = 12501

        /**
         * Manufacturer, model and product joined by single spaces for the app_version field.
         */
        val device: String
            get() {
                val manufacturer = Build.MANUFACTURER
                val model = Build.MODEL
                val product = Build.PRODUCT
                return "$manufacturer $model $product"
            }

        val androidVersion: String
            get() {
                val sdk = Build.VERSION.SDK_INT
                return "API $sdk"
            }

        /**
         * Gives "Code version N" from the installed package info, or the literal text "null" if
         * the package cannot be found.
         */
        fun getVersionCode(context: Context): String {
            return try {
                val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                return "Code version " + pInfo.versionCode
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
                "null"
            }
        }
    }
}
