/*
 * Closes the app from the update dialog's negative button.
 */
package pt.aldalor.encontrorenal2020

import android.app.Activity
import android.content.DialogInterface

/**
 * "Exit" of the forced-update dialog: closes the app.
 */
class UpdateDialogNegativeListener(private val activity: Activity) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Finishes this activity and all those below it in its task, not only the current screen.
        activity.finishAffinity()
    }
}
