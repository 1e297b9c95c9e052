/*
 * Runs the photo upload off the main thread: the selected bitmap is encoded as Base64 and sent to
 * the back office, and ChangeUserPhotoListener receives the reply.
 */
package pt.aldalor.encontrorenal2020.user_profile

import android.graphics.Bitmap
import android.os.AsyncTask
import android.widget.Button
import pt.aldalor.encontrorenal2020.App
import pt.aldalor.encontrorenal2020.Utils

class ChangeUserPhotoTask(

    val profile: UserProfile,
    val updatePhotoText: Button,
    val selectedImage: Bitmap

) : AsyncTask<Void, Void, Void>()
{
    override fun doInBackground(vararg voids: Void): Void?
    {
        App.instance.backOffice.updateUserPhoto(ChangeUserPhotoListener(this), Utils.getImageBase64(selectedImage))

        return null
    }
}
