/*
 * Shows a dialog with a scroll wheel for picking a length in centimetres from 10 to 200, and
 * passes the chosen value to a callback. The instance factory stores the starting length in the
 * fragment arguments. onCreateDialog reads it back, builds the picker with a "cm" label, and wraps
 * them in an AlertDialog. Only the OK button reports a value, and nothing is reported while
 * callback is null.
 */
package jp.raltetro.dokonokoapp.book.view

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.NumberPicker
import android.widget.TextView
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.model.string.Resource
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.numberPicker
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.support.v4.UI

class PetLengthPickerDialog : DialogFragment() {

    /**
     * Called only from the positive button, with the picker's current value; cancelling never
     * calls it.
     */
    var callback: ((Int) -> Unit)?=null

    private lateinit var picker: NumberPicker
    private val strings = Resource;

    companion object {
        fun instance(length:Int?):PetLengthPickerDialog {
            val dialog=PetLengthPickerDialog()
            val bundle=Bundle()
            // A null length falls back to 10, the minimum, so a new entry starts at the bottom of
            // the range.
            bundle.putInt(ARGS_DEFAULT_LENGTH,length?:LIMIT_MIN)
            dialog.arguments=bundle

            return dialog;
        }

        private val ARGS_DEFAULT_LENGTH = "defaultLength"

        private val LIMIT_MIN = 10
        private val LIMIT_MAX = 200
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Reads back the value stored by instance.
        val defValue=arguments.getInt(ARGS_DEFAULT_LENGTH)

        val view = UI {
            linearLayout {
                layoutParams = ViewGroup.LayoutParams(matchParent, matchParent)
                gravity = Gravity.CENTER

                picker=numberPicker{
                    // With wrapping off, scrolling stops at 10 and 200 instead of jumping from one
                    // end to the other.
                    wrapSelectorWheel=false
                    minValue= LIMIT_MIN
                    maxValue= LIMIT_MAX
                    // Set after the bounds so NumberPicker clamps it into 10–200, e.g. a stored
                    // 250 shows as 200.
                    value=defValue
                }.lparams(wrapContent, wrapContent) {
                    setMargins(dip(20), 0, 0, 0)
                }

                textView("cm"){
                    // the dimension resource is already in pixels
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font_min).toFloat())
                }.lparams(wrapContent, wrapContent) {
                    setMargins(dip(8), 0, dip(8), 0)
                }
            }
        }.view

        val dialog=AlertDialog.Builder(activity)
            .setTitle(strings.loadString(R.string.book_edit_length))
            .setPositiveButton(strings.loadString(R.string.ok)){_,_-> callback?.invoke(picker.value) }
            .setNegativeButton(strings.loadString(R.string.cancel)){_,_->}
            .setView(view)
            .create()

        return dialog
    }

}
