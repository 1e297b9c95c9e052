/*
 * Registration screen: it checks the name, email and password locally and sends a JSON user
 * request to App.instance.backOffice.registerUser. On success it shows a toast and opens the user
 * profile. Otherwise the server error appears in the same error view that shows validation
 * messages. A ProgressDialog, which cannot be cancelled and is created in onCreateView, covers the
 * screen while a request is pending. enableDisableRegisterButton shows and hides it. The companion
 * builds the device and version text sent in App_Version.
 */
package pt.aldalor.encontrorenal2020.user_profile

import android.Manifest
import android.app.ProgressDialog
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.google.gson.JsonObject
import com.microsoft.appcenter.analytics.Analytics

import org.json.JSONException

import pt.aldalor.backend.services.Listener
import pt.aldalor.encontrorenal2020.App
import pt.aldalor.encontrorenal2020.MainActivity
import pt.aldalor.encontrorenal2020.R
import pt.aldalor.encontrorenal2020.Utils
import pt.aldalor.encontrorenal2020.lists.DetailedList

class UserRegister : Fragment() {

    private var loadingBar: ProgressDialog? = null

    companion object {

        /**
         * Gives, for example, "Code version 42"; if the package lookup fails it returns the
         * literal text "null".
         */
        fun getVersionCode(context: Context): String {
            try {
                val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                return "Code version " + pInfo.versionCode
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
                return "null"
            }
        }

        /**
         * These getters read Build values again on each access, and nothing is cached.
         */
        val device: String
            get() = Build.MANUFACTURER + " " + Build.MODEL + " " + Build.PRODUCT

        val androidVersion: String
            get() = "API " + Build.VERSION.SDK_INT
    }

    override fun onDestroyView() {
        Analytics.trackEvent(Utils.AnalyticsAppCenter.Login.name, Utils.getAnalyticsMap("Exit", "Registry"))
        // A request still pending leaves the dialog shown; it goes with the view.
        enableDisableRegisterButton(true)
        super.onDestroyView()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.userprofile_register, container, false)

        Analytics.trackEvent(Utils.AnalyticsAppCenter.Login.name, Utils.getAnalyticsMap("Enter", "Registry"))

        Utils.navigationBar(rootView, getString(R.string.register_label), activity!!)

        rootView.findViewById<View>(R.id.submit).setOnClickListener {
            Analytics.trackEvent(Utils.AnalyticsAppCenter.Login.name, Utils.getAnalyticsMap("RegistrySubmission"))

            val name = (rootView.findViewById<View>(R.id.form_username) as TextView)
                    .text.toString()
            val email = (rootView.findViewById<View>(R.id.form_email) as TextView)
                    .text.toString()
            val password = (rootView.findViewById<View>(R.id.form_password) as TextView)
                    .text.toString()

            val validEmail = Utils.validEmail(email)
            // A password needs at least 6 characters and a name at least 3, so "ab" fails the name
            // check.
            val validPassword = password.length >= 6
            val validName = name.length >= 3

            val error = rootView.findViewById<View>(R.id.error) as TextView

            // Only one message is shown, checked in this order: offline, name, email, password. An
            // offline user with a short name sees only no_internet.
            if (Utils.isOnline(activity!!) && validEmail && validPassword && validName) {
                // The image is passed as null, so Gson stores Picture as JSON null.
                registerUser(email, name, password, null, rootView)
                // The error view is hidden as soon as the request is sent; a failed response shows
                // it again.
                error.visibility = TextView.GONE
            } else {
                error.visibility = TextView.VISIBLE
                if (!Utils.isOnline(activity!!))
                    error.text = getString(R.string.no_internet)
                else if (!validName)
                    error.text = getString(R.string.name_minimum)
                else if (!validEmail)
                    error.text = getString(R.string.invalid_email)
                else
                    error.text = getString(R.string.password_minimum)
            }
        }

        val formPass = rootView.findViewById<View>(R.id.form_password) as EditText

        rootView.findViewById<View>(R.id.show_hide_pw).setOnTouchListener(PasswordVisibilityTouchListener(formPass))

        rootView.findViewById<View>(R.id.policy).setOnClickListener {
            val bundle = Bundle()
            bundle.putString("INFO_THEME", "PoliticaPrivacidade")

            val clickFrag = DetailedList()
            clickFrag.arguments = bundle

            (activity as MainActivity).performTransaction(clickFrag)
        }

        // The dialog is created with each view; enableDisableRegisterButton does nothing while it
        // is null.
        loadingBar = ProgressDialog(activity)
        loadingBar!!.isIndeterminate = true
        loadingBar!!.setCancelable(false)

        return rootView
    }

    private fun registerUser(email: String, name: String, password: String, image: String?, rootView: View) {
        // Shows the blocking dialog before the request, so the user cannot submit twice.
        enableDisableRegisterButton(false)

        val user = JsonObject()
        try {
            user.addProperty("Email", email)
            user.addProperty("Name", name)
            user.addProperty("Password", password)
            user.addProperty("Event_ID", 33)
            user.addProperty("Picture", image)
            user.addProperty("Device_Type", "android")
            // If no NotificationCode was stored, Device_Token is sent as JSON null.
            user.addProperty("Device_Token", App.instance.preferences.getString("NotificationCode", null))
            user.addProperty("Employee_ID", 120)
            user.addProperty("Login_Type", "custom")
            user.addProperty("App_Version", device + " | " + androidVersion + " | "
                    + UserRegister.getVersionCode(activity!!))
            putCoordinatesIfExists(user)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // Log the request without the password
        val loggedUser = JsonObject()
        // Every property except Password is copied, so the password never reaches the log.
        for ((key, value) in user.entrySet()) {
            if (key != "Password") loggedUser.add(key, value)
        }
        Log.d("UserRegister", "Register " + loggedUser)

        App.instance.backOffice.registerUser(object : Listener<Any> {

            override fun onResponse(response: Any?) {
                // The same guard as in the profile update: a reply after detach touches no views
                // or resources.
                if (isAdded) {
                    // The dialog is dismissed before the branch, so it closes on success and on
                    // failure.
                    enableDisableRegisterButton(true)

                    if (response == null) {
                        Toast.makeText(activity, getString(R.string.login_registado), Toast.LENGTH_SHORT).show()
                        (activity as MainActivity).startUserProfileFrag()
                    } else {
                        var error: String
                        // This compares the whole response text exactly; any other non-null text,
                        // even with different spacing, gets the generic error.
                        if (response == "{\"Message\":\"Email already in use.\"}")
                            error = getString(R.string.email_already_exists)
                        else
                            error = getString(R.string.error)

                        // rootView is the fragment's root view, so server errors appear in the same
                        // field as the validation errors.
                        val textView = rootView.findViewById<TextView>(R.id.error)
                        textView.text = error
                        textView.visibility = TextView.VISIBLE
                    }
                }
            }

        }, user)
    }

    /**
     * false shows the dialog and then replaces its content with the wait layout; true dismisses it
     * only while it is showing.
     */
    private fun enableDisableRegisterButton(enable: Boolean) {

        if (loadingBar != null)
            if (!enable) {
                loadingBar!!.show()
                // setContentView is called after show, once the dialog window exists.
                loadingBar!!.setContentView(R.layout.wait)
            } else {
                if (loadingBar!!.isShowing)
                    loadingBar!!.dismiss()
            }
    }

    private fun putCoordinatesIfExists(user: JsonObject) {
        // The permission result is only written to the log; the coordinates added below come from
        // the arguments either way.
        val mPermission = ContextCompat.checkSelfPermission(activity!!, Manifest.permission.ACCESS_FINE_LOCATION)
        Log.d("UserRegister", "Permissao de localização: " + (mPermission == PackageManager.PERMISSION_GRANTED))

        // Both values come from the fragment arguments "Lat" and "Long"; a missing key is sent as
        // JSON null.
        if (arguments != null) {
            user.addProperty("latitude", arguments!!.getString("Lat"))
            user.addProperty("longitude", arguments!!.getString("Long"))
        }
    }
}
