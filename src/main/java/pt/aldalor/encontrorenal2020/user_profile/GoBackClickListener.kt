/*
 * Dialog click handler that calls goBack on the profile held by its UpdateUserListener owner.
 */
package pt.aldalor.encontrorenal2020.user_profile

import android.content.DialogInterface

internal class GoBackClickListener(private val owner: UpdateUserListener) : DialogInterface.OnClickListener
{
    override fun onClick(dialog: DialogInterface, which: Int) =
        owner.profile.goBack()
}
