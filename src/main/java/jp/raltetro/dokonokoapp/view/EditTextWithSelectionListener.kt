/*
 * Passes each selection change of an EditText, as start and end offsets, to one optional listener
 * that setOnSelectionChangeListener replaces or clears with null.
 */
package jp.raltetro.dokonokoapp.view

import android.content.Context
import android.widget.EditText

class EditTextWithSelectionListener(context: Context) : EditText(context) {

    private var listener: ((selStart: Int, selEnd: Int) -> Unit)? = null

    fun setOnSelectionChangeListener(l: ((selStart: Int, selEnd: Int) -> Unit)?) {
        listener = l
    }

    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        listener?.invoke(selStart, selEnd)
    }
}
