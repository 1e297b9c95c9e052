/*
 * Finishes a profile update for a UserProfile fragment, and does nothing unless that fragment is
 * still added. A null response counts as success: each pair of display and edit views goes back to
 * display mode, and the edited texts are copied into the display views. The EDITING_PROFILE flag
 * is then cleared, the vCard QR code is rebuilt and both photos are fetched again. Any non-null
 * response opens a dialog that cannot be cancelled. Its retry and cancel listeners both receive
 * this listener, so they can reach the same views.
 */
package pt.aldalor.encontrorenal2020.user_profile

import android.app.AlertDialog
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import com.google.zxing.WriterException

import pt.aldalor.backend.services.Listener
import pt.aldalor.encontrorenal2020.BuildConfig
import pt.aldalor.encontrorenal2020.R
import pt.aldalor.encontrorenal2020.Utils

internal class UpdateUserListener(val profile: UserProfile, val traceStatusLayout: LinearLayout, val traceEdit: Switch, val username: TextView, val usernameEdit: EditText, val empresa: TextView, val empresaEdit: EditText, val cargo: TextView, val cargoEdit: EditText, val email: TextView, val emailEdit: EditText, val phoneNumber: TextView, val phoneNumberEdit: EditText, val userPhoto: ImageView, val userPhotoEdit: ImageView, val logoutButton: Button, val editButton: Button, val traceStatus: TextView) : Listener<Any> {

    override fun onResponse(response: Any?) {

        // A reply can arrive after the fragment has been detached, and then profile.resources and
        // getString would throw, so the whole reply is ignored.
        if (profile.isAdded) {

            // The login buttons are enabled again before the branch, so both success and failure
            // unlock them.
            profile.enableDisableLoginsButton(profile.rootView, true)
            if (response == null) {
                // The edit switch is hidden in both builds; only the read-only trace status row
                // depends on HAS_NETWORKING.
                if (BuildConfig.HAS_NETWORKING) {
                    traceStatusLayout.visibility = LinearLayout.VISIBLE
                    traceEdit.visibility = Switch.GONE
                } else {
                    traceStatusLayout.visibility = LinearLayout.GONE
                    traceEdit.visibility = Switch.GONE
                }
                username.visibility = TextView.VISIBLE
                usernameEdit.visibility = EditText.GONE
                empresa.visibility = TextView.VISIBLE
                empresaEdit.visibility = EditText.GONE
                cargo.visibility = TextView.VISIBLE
                cargoEdit.visibility = EditText.GONE
                email.visibility = TextView.VISIBLE
                emailEdit.visibility = EditText.GONE
                phoneNumber.visibility = EditText.VISIBLE
                phoneNumberEdit.visibility = EditText.GONE
                userPhoto.visibility = ImageView.VISIBLE
                userPhotoEdit.visibility = ImageView.GONE
                logoutButton.text = profile.resources.getString(R.string.logout)
                editButton.text = profile.getString(R.string.edit_information)
                username.text = usernameEdit.text
                empresa.text = empresaEdit.text
                cargo.text = cargoEdit.text
                email.text = emailEdit.text
                phoneNumber.text = phoneNumberEdit.text
                // If IsPublic was never stored, it reads as true and the status shows "yes".
                if (profile.preferences!!.getBoolean("IsPublic", true)) {
                    traceStatus.text = profile.getString(R.string.yes)
                } else {
                    traceStatus.text = profile.getString(R.string.no)
                }
                Log.v("editInfo", "user posted sucessul")
                username.text = usernameEdit.text
                empresa.text = empresaEdit.text
                cargo.text = cargoEdit.text
                email.text = emailEdit.text
                phoneNumber.text = phoneNumberEdit.text

                val preferences = profile.preferences
                val editor = preferences!!.edit()
                editor.putBoolean("EDITING_PROFILE", false)
                editor.apply()

                // The display views were filled from the edit fields above, so the vCard carries
                // the new values. For example, name Ana and phone 912 give the lines N:Ana and
                // TEL:912.
                val vcard = "BEGIN:VCARD\nVERSION:3.0\n" +
                        "N:" + username.getText().toString() + "\n" +
                        "TEL:" + phoneNumber.getText().toString() + "\n" +
                        "EMAIL:" + email.getText().toString() + "\n" +
                        "TITLE:" + cargo.getText().toString() + "\n" +
                        "ORG:" + empresa.getText().toString() + "\n" +
                        "END:VCARD"
                // The QR view is looked up in the activity's views, not in the fragment's root
                // view.
                val qrCode = profile.activity!!.findViewById<View>(R.id.qr_code) as ImageView

                // If encoding fails, only the stack trace is printed and the QR image already
                // shown stays in place.
                try {
                    qrCode.setImageBitmap(Utils.createQRCode(vcard, profile.activity!!))
                } catch (e: WriterException) {
                    e.printStackTrace()
                }

                // Both photo views are fetched again so that display mode and edit mode show the
                // same picture.
                profile.fetchUserPicture(userPhoto)
                profile.fetchUserPicture(userPhotoEdit)
            } else {
                // Every non-null response lands here, whatever it contains.
                AlertDialog.Builder(profile.activity)
                        .setMessage(profile.getString(R.string.no_update))
                        .setTitle(profile.getString(R.string.warning))
                        .setPositiveButton(profile.getString(R.string.try_again), UpdateUserConfirmListener(this))
                        .setNegativeButton(profile.getString(R.string.cancelar), GoBackClickListener(this))
                        .setCancelable(false)
                        .show()
            }
        }
    }
}
