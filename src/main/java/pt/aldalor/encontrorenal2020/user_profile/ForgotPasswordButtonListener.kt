/*
 * Opens the forgot-password dialog with an inflated text field for the e-mail and send and cancel
 * buttons, and it cannot be dismissed by back or an outside touch. The send button gets its click
 * handler from ForgotPasswordDialogShowListener once the dialog is shown.
 */
package pt.aldalor.encontrorenal2020.user_profile

import android.app.AlertDialog
import android.view.View
import pt.aldalor.encontrorenal2020.R

internal class ForgotPasswordButtonListener(val profile: UserProfile) : View.OnClickListener
{
    override fun onClick(view: View)
    {
        val alertDialogBuilder = AlertDialog.Builder(profile.activity)
        val layoutInflater = profile.layoutInflater
        val input = layoutInflater.inflate(R.layout.layout_edit_text, null)

        val alert = alertDialogBuilder
            .setView(input)
            .setMessage(profile.getString(R.string.forgot_password_message))
            .setTitle(profile.getString(R.string.warning))
            .setPositiveButton(profile.getString(R.string.send), null)
            .setNegativeButton(profile.getString(R.string.cancelar), null)
            .setCancelable(false)
            .create()

        // Set before show() so the handler is attached as soon as the dialog first appears.
        alert.setOnShowListener(ForgotPasswordDialogShowListener(this, alert, input))
        alert.show()
    }
}
