package pt.aldalor.encontrorenal2020.user_profile

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View

// The positive button's listener is set here so the dialog stays open until the request succeeds
internal class ForgotPasswordDialogShowListener(val owner: ForgotPasswordButtonListener, val dialog: AlertDialog, val input: View) : DialogInterface.OnShowListener
{
    override fun onShow(dialogInterface: DialogInterface)
    {
        with(dialog.getButton(AlertDialog.BUTTON_POSITIVE)) {

            // Replaces the default handler, which would dismiss the dialog even on an invalid
            // e-mail.
            setOnClickListener(ForgotPasswordSubmitListener(this@ForgotPasswordDialogShowListener))
        }
    }
}
