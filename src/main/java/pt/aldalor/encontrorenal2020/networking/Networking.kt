/*
 * Shows the networking menu with three buttons: one opens the user profile, one starts the QR
 * reader when Utils.checkPhotoPermissions(this) returns true, and one opens the networking list
 * only if a username is stored, otherwise showing the no-login dialog. If the permission check
 * fails, a later result for request code PHOTO_PERMISSIONS can still start the reader through
 * onRequestPermissionsResult.
 */
package pt.aldalor.encontrorenal2020.networking

import android.app.Activity
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import pt.aldalor.encontrorenal2020.App
import pt.aldalor.encontrorenal2020.MainActivity
import pt.aldalor.encontrorenal2020.PHOTO_PERMISSIONS
import pt.aldalor.encontrorenal2020.R
import pt.aldalor.encontrorenal2020.Utils
import pt.aldalor.encontrorenal2020.user_profile.UserProfile

class Networking : Fragment() {

    /**
     * Set in onCreateView, and the profile listener reads it, so the view must be created before
     * that button is clicked.
     */
    private var activity: Activity? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.networking_menu, container, false)
        Utils.navigationBar(view, "Meeting Zone", getActivity()!!)

        activity = getActivity()

        val profile: Button = view.findViewById(R.id.perfil)
        val qrcode: Button = view.findViewById(R.id.qrcode)
        val networking: Button = view.findViewById(R.id.rede)

        profile.setOnClickListener{
            (activity as MainActivity).performTransaction(UserProfile())
        }

        qrcode.setOnClickListener{
            if (Utils.checkPhotoPermissions(this))
                (getActivity() as MainActivity).startNewIntent(QRreader::class.java)
        }

        networking.setOnClickListener{
            // A missing key returns the default, so it is treated the same as no login.
            if (App.instance.preferences.getString("Username", "") != "")
                (getActivity() as MainActivity).performTransaction(NetworkingList())
            else
                Utils.showDialog(getActivity()!!, getString(R.string.no_login), -1)
        }

        return view
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>,
                                            grantResults: IntArray)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results for other request codes are ignored here.
        if(requestCode == PHOTO_PERMISSIONS)
        {
            // If Utils.checkGrantedPermissions rejects grantResults, nothing is started.
            if(Utils.checkGrantedPermissions(grantResults))
            {
                (getActivity() as MainActivity).startNewIntent(QRreader::class.java)
            }
        }
    }

}
