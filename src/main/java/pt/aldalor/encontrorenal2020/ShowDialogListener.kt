/*
 * Sends the user to a home page after an info dialog's Ok. It sets the shared screen index and
 * then reinitialises MainActivity's pager.
 */
package pt.aldalor.encontrorenal2020

import android.app.Activity
import android.content.DialogInterface

/**
 * Ok of Utils.showDialog. The flag is the home page to go to after the message (as the toolbar
 * does, through MainMenuFragment.screenIndex); with -1 the dialog only closes.
 */
class ShowDialogListener(private val flag: Int, private val activity: Activity) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        if (flag != -1) {
            // The index is set before the pager call. From any other activity the as? cast gives
            // null, and only the index changes.
            MainMenuFragment.screenIndex = flag
            (activity as? MainActivity)?.checkViewPagerInit(true)
        }
    }
}
