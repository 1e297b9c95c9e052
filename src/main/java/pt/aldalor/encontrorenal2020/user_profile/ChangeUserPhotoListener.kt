/*
 * Handles the back-office reply to a photo upload started by ChangeUserPhotoTask. A null response
 * counts as success and reloads both photo views. Any other reply shows an error toast. Nothing
 * happens once the profile fragment is no longer added, and the toasts and view changes run on the
 * UI thread.
 */
package pt.aldalor.encontrorenal2020.user_profile

import android.widget.ImageView
import android.widget.Toast
import pt.aldalor.backend.services.Listener
import pt.aldalor.encontrorenal2020.R

class ChangeUserPhotoListener(private val task: ChangeUserPhotoTask) : Listener<Any>
{
    override fun onResponse(response: Any?)
    {
        task.profile.also { profile ->

            if (profile.isAdded)
            {
                profile.enableDisableLoginsButton(profile.rootView, true)

                val activity = profile.activity!!

                activity.runOnUiThread{

                    // A null response is the only success case; any non-null value, of any type,
                    // is treated as a failure, and the update button is re-enabled either way.
                    if (response == null)
                    {
                        profile.also{
                            it.fetchUserPicture(it.view!!.findViewById<ImageView>(R.id.userphoto))
                            it.fetchUserPicture(it.view!!.findViewById<ImageView>(R.id.userphoto_edit))
                        }

                        Toast.makeText(profile.activity, task.profile.getString(R.string.photo_updated), Toast.LENGTH_SHORT).show()
                    }
                    else
                        Toast.makeText(profile.activity, task.profile.getString(R.string.error), Toast.LENGTH_SHORT).show()

                    task.updatePhotoText.isEnabled = true
                }
            }
        }
    }
}
