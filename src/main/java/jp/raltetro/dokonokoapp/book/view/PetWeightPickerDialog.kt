/*
 * Shows a dialog in which the user picks a weight in kilograms using two number pickers: one for
 * the whole part (0–200) and one for a single decimal digit. The pickers start from the weight
 * that `instance()` stores in the fragment arguments. When OK is pressed, the two picker values
 * are joined as text, parsed to a Float and passed to `callback`. Callers must create the dialog
 * through `instance()` and assign `callback`.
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
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.model.string.Resource
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.numberPicker
import org.jetbrains.anko.support.v4.UI
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent
import kotlin.math.floor

class PetWeightPickerDialog: DialogFragment() {
    companion object {
        private val ARGS_DEFAULT_WEIGHT = "defaultWeight"

        /**
         * A null weight is stored as 0f, so the pickers then start at 0.0.
         */
        fun instance(weight: Float?) = PetWeightPickerDialog().apply {
            val bundle = Bundle()
            bundle.putFloat(ARGS_DEFAULT_WEIGHT, weight ?: 0f)
            arguments = bundle
        }
    }

    private val strings = Resource
    private lateinit var integerPicker: NumberPicker
    private lateinit var decimalPicker: NumberPicker

    /**
     * This is read only when OK is pressed; if it is still null at that point, the chosen weight
     * is dropped.
     */
    var callback: ((Float) -> Unit)? = null

    // Create Dialog
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // The `!!` throws if the fragment was created without `instance()`, because the arguments
        // are then null.
        val defValue = arguments!!.getFloat(ARGS_DEFAULT_WEIGHT)

        // The layout places the integer picker, ".", the decimal picker and "kg" in one row.
        // Building it assigns the lateinit pickers that the OK handler reads later.
        val view = UI() {
            linearLayout {
                gravity = Gravity.CENTER
                layoutParams = ViewGroup.LayoutParams(matchParent, matchParent)

                integerPicker = numberPicker {
                    wrapSelectorWheel = false
                    minValue = 0
                    maxValue = 200
                    // `floor` keeps only the whole part, so 70.7 becomes 70.
                    val int = floor(defValue.toDouble()).toInt()
                    value = int
                }.lparams(wrapContent, wrapContent){
                    setMargins(dip(20), 0, 0, 0)
                }

                textView {
                    text = "."
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font_min).toFloat())
                }.lparams(wrapContent, wrapContent){
                    setMargins(dip(8), 0, dip(8), 0)
                }

                decimalPicker = numberPicker {
                    wrapSelectorWheel = false
                    minValue = 0
                    maxValue = 9
                    // This is the fractional part times ten; for 70.25 it is 2.5, which the next
                    // line rounds to 3, so the default keeps only one decimal digit.
                    val int = (defValue - floor(defValue.toDouble()).toFloat()) * 10.0
                    // Rounded so that float error (e.g. 70.7f -> 6.99997) keeps the intended digit
                    value = Math.round(int).toInt()
                }.lparams(wrapContent, wrapContent){

                }

                textView {
                    text = "kg"
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font_min).toFloat())
                }.lparams(wrapContent, wrapContent){
                    setMargins(dip(8), 0, dip(8), 0)
                }
            }
        }.view

        // Cancel does nothing, so `callback` runs only on OK.
        val dialog = AlertDialog.Builder(activity)
                .setTitle(strings.loadString(R.string.book_edit_weight))
                .setPositiveButton(strings.loadString(R.string.ok), { _, _ ->
                    val value = "${integerPicker.value}.${decimalPicker.value}"
                    // For example, pickers at 70 and 7 give "70.7", which parses to 70.7f.
                    callback?.invoke(value.toFloat())
                })
                .setNegativeButton(strings.loadString(R.string.cancel), { _, _ ->

                })
                .setView(view)
                .create()

        return dialog
    }
}
