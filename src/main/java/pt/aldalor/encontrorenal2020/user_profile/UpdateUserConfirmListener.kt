/*
 * Confirm button handler for a dialog owned by UpdateUserListener. When clicked, it hands the
 * display and edit views held by that listener to the profile's updateUser call.
 */
package pt.aldalor.encontrorenal2020.user_profile

import android.content.DialogInterface

internal class UpdateUserConfirmListener(private val owner: UpdateUserListener) : DialogInterface.OnClickListener
{
    // The dialog and which-button arguments are ignored, so any button this handler is set on
    // triggers the update.
    override fun onClick(dialog: DialogInterface, which: Int) {
        owner.also {

            with (it) {

                // Passes the views held by UpdateUserListener, display and edit views in
                // pairs, then the three trace views.
                profile.updateUser(

                    editButton,
                    logoutButton,
                    userPhoto,
                    userPhotoEdit,
                    username,
                    usernameEdit,
                    empresa,
                    empresaEdit,
                    cargo,
                    cargoEdit,
                    email,
                    emailEdit,

                    phoneNumber,
                    phoneNumberEdit,

                    traceStatus,
                    traceStatusLayout,
                    traceEdit
                )
            }
        }
    }
}
