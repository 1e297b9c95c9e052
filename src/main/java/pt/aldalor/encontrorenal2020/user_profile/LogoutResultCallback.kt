/*
 * Stateless callback for a Google API Status result that ignores the result entirely.
 */
package pt.aldalor.encontrorenal2020.user_profile

import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.common.api.Status

internal object LogoutResultCallback : ResultCallback<Status> {

    override fun onResult(status: Status) =
        Unit
}
