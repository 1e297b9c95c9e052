/*
 * Handles the send button of the forgot-password dialog. It reads and trims the typed e-mail, and
 * only a valid address is posted to the back office. The login buttons stay disabled until
 * ForgotPasswordResponseListener gets the reply.
 */
package pt.aldalor.encontrorenal2020.user_profile

import android.view.View
import android.widget.EditText
import android.widget.Toast
import pt.aldalor.encontrorenal2020.App
import pt.aldalor.encontrorenal2020.R
import pt.aldalor.encontrorenal2020.Utils

internal class ForgotPasswordSubmitListener(val owner: ForgotPasswordDialogShowListener) : View.OnClickListener
{
    override fun onClick(view: View)
    {
        val editText = owner.input.findViewById<EditText>(R.id.edit_text)
        val email = editText.text.toString().trim()

        if (Utils.validEmail(email))
        {
            owner.owner.profile.also { profile ->

                profile.enableDisableLoginsButton(profile.rootView, false)
                App.instance.backOffice.postForgotPassword(email, ForgotPasswordResponseListener(this))
            }
        }
        else
        {
            // An invalid address only shows a toast and leaves the dialog open, so the user can
            // correct it.
            owner.owner.profile.also { profile ->

                val activity = profile.activity!!
                Toast.makeText(activity, profile.getString(R.string.invalid_email), Toast.LENGTH_SHORT).show()
            }
        }
    }
}
