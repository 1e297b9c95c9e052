package pt.aldalor.encontrorenal2020.user_profile

import android.util.Log
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import org.json.JSONException
import org.json.JSONObject

internal class FacebookGraphCallback(private val callback: FacebookLoginCallback) : GraphRequest.GraphJSONObjectCallback
{
    override fun onCompleted(obj: JSONObject?, response: GraphResponse)
    {
        Log.d("FB Response", response.toString())

        // A failed request (a network error, an expired token) brings no object: it ends as a
        // login error.
        if (obj == null) {
            callback.onError(response.error?.exception ?: FacebookException(response.toString()))
            return
        }

        // A missing id or name throws JSONException, which is only printed, so no social login
        // follows.
        try {

            val id = obj.getString("id")
            val name = obj.getString("name")
            // Accounts without a shared e-mail get one derived from the Facebook id
            val email = if (!obj.has("email")) "${id.trim()}@facebook.com" else obj.getString("email")
            // Picture URL built from the id, requesting 500x500.
            val link = "https://graph.facebook.com/$id/picture?height=500&width=500"

            Log.d(UserProfile.TAG, "---- FACEBOOK ----")
            Log.d(UserProfile.TAG, "Nome: $name")
            Log.d(UserProfile.TAG, "Email: $email")
            Log.d(UserProfile.TAG, "Link: $link")

            with (callback.profile) {

                // Receives the e-mail, possibly the derived one, plus the name and picture link.
                loginSocial(email, UserProfile.FACEBOOK_LOGIN_TYPE, name, link)
            }
        }
        catch (e: JSONException) {

            e.printStackTrace()
        }
    }
}
