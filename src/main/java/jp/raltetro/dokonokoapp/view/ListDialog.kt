/*
 * A DialogFragment that shows a list of strings in an AlertDialog, with an optional title and
 * message and a Cancel button. instance() packs the list and texts into the fragment arguments,
 * and onCreateDialog reads them back with !!, so the dialog must be created through instance().
 * Tapping a row passes its index to callback and dismisses. callback is not stored in the
 * arguments, so a recreated fragment has it null until it is assigned again.
 */
package jp.raltetro.dokonokoapp.view

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.model.string.Resource
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.wrapContent

class ListDialog : DialogFragment() {

    companion object {
        fun instance(list: List<String>, title: String? = null, message: String? = null): ListDialog {
            val dialog = ListDialog()
            val bundle = Bundle()
            // Copied into an ArrayList because Bundle.putStringArrayList accepts only ArrayList.
            bundle.putStringArrayList(ARGS_LIST, ArrayList(list))
            bundle.putString(ARGS_TITLE, title ?: "")
            bundle.putString(ARGS_MESSAGE, message ?: "")
            dialog.arguments = bundle
            return dialog
        }

        private const val ARGS_LIST = "list"
        private const val ARGS_TITLE = "title"
        private const val ARGS_MESSAGE = "message"
    }

    /**
     * If this is left null, a tap just dismisses without reporting.
     */
    var callback: ((position: Int) -> Unit)? = null

    private val strings = Resource

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val data = arguments!!.getStringArrayList(ARGS_LIST)!!
        val title = arguments!!.getString(ARGS_TITLE)!!
        val message = arguments!!.getString(ARGS_MESSAGE)!!
        val listView = ListView(activity).apply {
            divider = null
            // getView is overridden below, so the resource id 0 is never inflated.
            adapter = ListAdapter(this@ListDialog.context!!, 0, data)
            setOnItemClickListener { _, _, position, _ ->
                callback?.invoke(position)
                dismiss()
            }
        }
        val builder = AlertDialog.Builder(activity!!).apply {
            // An empty string means absent, since instance() stored "" for null; for example,
            // title = null gives no title bar.
            if (title.isNotEmpty()) {
                setTitle(title)
            }
            if (message.isNotEmpty()) {
                setMessage(message)
            }
            // The empty handler means Cancel only dismisses, which AlertDialog buttons do by
            // default.
            setNegativeButton(strings.loadString(R.string.cancel), { _, _ -> })
            setView(listView)
        }
        return builder.create()
    }

    private class ListAdapter(context: Context, resource: Int, objects: List<String>)
        : ArrayAdapter<String>(context, resource, objects) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // Reuses convertView when given; otherwise it builds a 16sp black row. The later
            // setPadding call sets the final padding to 32dp horizontal and 16dp vertical.
            val textView = (convertView ?: TextView(parent!!.context).apply {
                textSize = 16f
                padding = dip(16)
                setPadding(dip(32), dip(16), dip(32), dip(16))
                setTextColor(Color.BLACK)
                layoutParams = AbsListView.LayoutParams(matchParent, wrapContent)
            }) as TextView
            textView.text = getItem(position)
            return textView
        }
    }
}
