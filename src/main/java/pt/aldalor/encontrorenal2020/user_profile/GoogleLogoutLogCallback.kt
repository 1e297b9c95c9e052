/*
 * Stateless callback for a Google API Status result that only logs the status at info level.
 */
package pt.aldalor.encontrorenal2020.user_profile

import android.util.Log
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.common.api.Status

internal object GoogleLogoutLogCallback : ResultCallback<Status> {

    override fun onResult(status: Status) {
        Log.i("google logout", status.toString())
    }
}
