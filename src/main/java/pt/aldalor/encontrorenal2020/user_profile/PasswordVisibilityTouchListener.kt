/*
 * Touch handler for a password field's reveal control. It swaps the field's transformation method
 * on press and on release.
 */
package pt.aldalor.encontrorenal2020.user_profile

import android.text.Selection
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.MotionEvent
import android.view.View
import android.widget.EditText

// Shows the password while the touch is held and masks it again on release
internal class PasswordVisibilityTouchListener(val formPass: EditText) : View.OnTouchListener
{
    override fun onTouch(view: View?, motionEvent: MotionEvent?): Boolean
    {
        // Down and up are consumed by returning true; any other action, such as a move, returns
        // false and changes nothing.
        return when(motionEvent!!.action)
        {
            MotionEvent.ACTION_UP -> {

                // The cursor position is saved first because changing the transformation method
                // resets the selection; it is restored right after.
                val start = formPass.selectionStart
                formPass.transformationMethod = PasswordTransformationMethod.getInstance()
                Selection.setSelection(formPass.text, start)

                true
            }

            MotionEvent.ACTION_DOWN -> {

                val start = formPass.selectionStart
                formPass.transformationMethod = HideReturnsTransformationMethod.getInstance()
                Selection.setSelection(formPass.text, start)

                true
            }

            else -> false
        }
    }
}
