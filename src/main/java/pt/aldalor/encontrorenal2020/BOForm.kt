/*
 * Builds the survey screen from the locally stored quiz questions and posts all answers together
 * as one JSON body: {user_id, answers:[{question_id, question, answer}]}. The answer boxes are
 * kept in a list in the same order as the questions, and the send handler pairs them by index. The
 * send button stays disabled while a post is in flight. The reply enables it again and, on
 * success, also clears the boxes.
 */
package pt.aldalor.encontrorenal2020

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import pt.aldalor.backend.services.Listener
import pt.aldalor.encontrorenal2020.main_menu.QUIZ_THEME

/**
 * The survey (More's quiz_bt; the toolbar shows INFO_THEME): one question per stored info of the
 * quiz theme, each with an answer box. The answers are posted to the server under the quiz theme
 * once every question is answered.
 */
class BOForm : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.bo_form, container, false)
        Utils.navigationBar(v, arguments!!.getString("INFO_THEME")!!, activity!!)
        // Questions come sorted by orderValue, and that order fixes both the rows shown and the
        // order of the posted answers.
        val questions = App.instance.database.getInfoItemsFiltered("category", QUIZ_THEME, -1, "orderValue", true)
        val questionsLayout = v.findViewById<LinearLayout>(R.id.questions)
        // Index i holds the box for questions[i]; the loop below and the send handler rely on that
        // pairing.
        val answers = ArrayList<EditText>()
        for (question in questions) {
            val row = inflater.inflate(R.layout.bo_form_question, questionsLayout, false)
            row.findViewById<TextView>(R.id.question).text = question.title
            answers.add(row.findViewById(R.id.answer))
            questionsLayout.addView(row)
        }
        val send = v.findViewById<View>(R.id.form_send)
        // With no stored questions the button is hidden and a notice is shown instead, so an empty
        // survey is never posted.
        if (questions.isEmpty()) {
            send.visibility = View.GONE
            v.findViewById<View>(R.id.no_questions).visibility = View.VISIBLE
        }
        send.setOnClickListener {
            // Whitespace-only answers count as empty, so the survey is sent only when every box
            // has text.
            if (answers.any { it.text.toString().trim().isEmpty() }) {
                Toast.makeText(activity, getString(R.string.info_form_empty), Toast.LENGTH_SHORT).show()
            } else if (!Utils.isOnline(activity!!)) {
                Toast.makeText(activity, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
            } else {
                val list = JsonArray()
                for (i in questions.indices) {
                    val answer = JsonObject()
                    answer.addProperty("question_id", questions[i].id)
                    answer.addProperty("question", questions[i].title)
                    answer.addProperty("answer", answers[i].text.toString().trim())
                    list.add(answer)
                }
                val json = JsonObject()
                // -1 when no UserId is stored.
                json.addProperty("user_id", App.instance.preferences.getInt("UserId", -1))
                json.add("answers", list)
                send.isEnabled = false
                App.instance.backOffice.postInfo(object : Listener<Any> {
                    override fun onResponse(response: Any?) {
                        // The reply can come after the user has left; a detached fragment has no
                        // activity, and getString would throw.
                        if (!isAdded) return
                        send.isEnabled = true
                        // A null reply is success.
                        if (response == null) {
                            for (answer in answers) answer.setText("")
                            Toast.makeText(activity, getString(R.string.info_form_sent), Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(activity, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                        }
                    }
                }, QUIZ_THEME, json)
            }
        }
        return v
    }
}
