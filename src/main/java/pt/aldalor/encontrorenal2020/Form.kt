/*
 * Posts a free-text suggestion as JSON {user_id, text} under the suggestions theme. On a null
 * reply it clears the box and confirms; any other reply is reported as an error. The send button
 * is disabled while the post is in flight, and the reply handler enables it again.
 */
package pt.aldalor.encontrorenal2020

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import com.google.gson.JsonObject
import pt.aldalor.backend.services.Listener

/**
 * The suggestion form (PreInfos' "sugest"): the typed text is posted to the server under the
 * suggestions theme. Empty text is refused.
 */
class Form : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.form, container, false)
        Utils.navigationBar(v, getString(R.string.info_suggestions), activity!!)
        val text = v.findViewById<EditText>(R.id.form_text)
        val send = v.findViewById<View>(R.id.form_send)
        send.setOnClickListener {
            // Trimmed first, so text made only of spaces is refused and surrounding spaces are
            // never sent.
            val suggestion = text.text.toString().trim()
            if (suggestion.isEmpty()) {
                Toast.makeText(activity, getString(R.string.info_form_empty), Toast.LENGTH_SHORT).show()
            } else if (!Utils.isOnline(activity!!)) {
                Toast.makeText(activity, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
            } else {
                val json = JsonObject()
                // -1 when no UserId is stored.
                json.addProperty("user_id", App.instance.preferences.getInt("UserId", -1))
                json.addProperty("text", suggestion)
                // Blocks a second post of the same text until the reply arrives.
                send.isEnabled = false
                App.instance.backOffice.postInfo(object : Listener<Any> {
                    override fun onResponse(response: Any?) {
                        // The reply can come after the user has left; getString on a detached
                        // fragment would throw.
                        if (!isAdded) return
                        send.isEnabled = true
                        // A null reply is success.
                        if (response == null) {
                            text.setText("")
                            Toast.makeText(activity, getString(R.string.info_form_sent), Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(activity, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                        }
                    }
                }, getString(R.string.info_suggestions_theme), json)
            }
        }
        return v
    }
}
