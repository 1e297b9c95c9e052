package pt.aldalor.encontrorenal2020.user_profile

import android.text.Selection
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.MotionEvent
import android.view.View
import android.widget.EditText

/**
 * Press-and-hold reveal: the password is readable only while the finger is down.
 */
internal class PasswordVisibilityTouchListener(private val formPass: EditText) : View.OnTouchListener {

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_UP -> {
                // The cursor position is saved and put back after the transformation method is
                // swapped.
                val pos = formPass.selectionStart
                formPass.transformationMethod = PasswordTransformationMethod.getInstance()
                Selection.setSelection(formPass.text, pos)
                return true
            }
            MotionEvent.ACTION_DOWN -> {
                val pos2 = formPass.selectionStart
                formPass.transformationMethod = HideReturnsTransformationMethod.getInstance()
                Selection.setSelection(formPass.text, pos2)
                return true
            }
            else -> return false
        }
    }
}
