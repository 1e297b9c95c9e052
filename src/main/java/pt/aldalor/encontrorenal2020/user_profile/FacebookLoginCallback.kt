/*
 * Receives the Facebook SDK login outcome for UserProfile. On success it asks the Graph API for
 * the user's id, name and email, and FacebookGraphCallback turns that reply into a social login.
 * On cancel or error it re-enables the login buttons; errors also show a toast.
 */
package pt.aldalor.encontrorenal2020.user_profile

import android.os.Bundle
import android.util.Log
import android.widget.Toast
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginResult
import pt.aldalor.encontrorenal2020.R

class FacebookLoginCallback(val profile: UserProfile) : FacebookCallback<LoginResult>
{
    override fun onSuccess(loginResult: LoginResult)
    {
        Log.d("fb_login_sdk", "callback success")

        val graphRequest = GraphRequest.newMeRequest(loginResult.accessToken, FacebookGraphCallback(this))
        val parameters = Bundle()

        // Only these three fields are requested.
        parameters.putString("fields", "id,name,email")
        graphRequest.setParameters(parameters)
        graphRequest.executeAsync()
    }

    override fun onCancel() {
        Log.e("fb_login_sdk", "callback cancel").also{

            profile.enableDisableLoginsButton(profile.rootView, true)
        }
    }

    override fun onError(e: FacebookException)
    {
        Log.e("fb_login_sdk", "callback onError " + e.message)

        var errorMessage = profile.getString(R.string.login_error)

        // A disconnected or failed network gets the no-internet message; any other error message
        // keeps the generic login error.
        if (e.message == "net::ERR_INTERNET_DISCONNECTED" || e.message!!.contains("CONNECTION_FAILURE"))
            errorMessage = profile.getString(R.string.no_internet)

        profile.also {

            it.enableDisableLoginsButton(it.rootView, true)
            Toast.makeText(it.activity, errorMessage, Toast.LENGTH_SHORT).show()
        }
    }
}
