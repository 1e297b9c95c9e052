/*
 * Handles the back-office reply to a forgot-password request, reaching the fragment through the
 * submit, show and button listeners. A String containing "User not found" shows the no-account
 * message, and any other non-null reply shows a generic error. Null means success, which also
 * closes the dialog. Nothing happens once the fragment is detached.
 */
package pt.aldalor.encontrorenal2020.user_profile

import android.widget.Toast
import pt.aldalor.backend.services.Listener
import pt.aldalor.encontrorenal2020.R

internal class ForgotPasswordResponseListener(private val submit: ForgotPasswordSubmitListener) : Listener<Any>
{
    override fun onResponse(response: Any?)
    {
        submit.owner.owner.profile.also { profile ->

            if (profile.isAdded)
            {
                profile.enableDisableLoginsButton(profile.rootView, true)

                if (response is String && response.contains("User not found"))
                    Toast.makeText(profile.activity!!, profile.getString(R.string.forgot_password_no_account), Toast.LENGTH_SHORT).show()

                else if (response != null)
                    Toast.makeText(profile.activity!!, profile.getString(R.string.forgot_password_error), Toast.LENGTH_SHORT).show()

                else
                {
                    Toast.makeText(profile.activity!!, profile.getString(R.string.forgot_password_success), Toast.LENGTH_SHORT).show()
                    submit.owner.dialog.dismiss()
                }
            }
        }
    }
}
