/*
 * Sends the user to the store listing, through Utils.goToGoogleStore, when the update dialog's
 * positive button is pressed.
 */
package pt.aldalor.encontrorenal2020

import android.app.Activity
import android.content.DialogInterface

/**
 * "Update" of the update dialog: opens the app's page in the store.
 */
class UpdateDialogPositiveListener(private val activity: Activity) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        Utils.goToGoogleStore(activity)
    }
}
