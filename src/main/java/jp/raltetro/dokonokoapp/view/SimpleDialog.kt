/*
 * Shows a two-button AlertDialog inside a DialogFragment. instance stores the title, the message
 * and the resolved button labels in the arguments Bundle, and onCreateDialog reads them back to
 * build the dialog. onOk and onCancel are plain properties outside that Bundle, so the caller sets
 * them after instance. They are null again when the system recreates the fragment.
 */
package jp.raltetro.dokonokoapp.view

import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle
import android.support.v7.app.AlertDialog
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.model.string.Resource

/**
 * はい/いいえ のダイアログ
 */
class SimpleDialog : DialogFragment() {
    /**
     * Run by the positive button. When null, the button only dismisses the dialog.
     */
    var onOk: (() -> Unit)? = null
    var onCancel: (() -> Unit)? = null

    companion object {
        private val ARG_TITLE = "title"
        private val ARG_MESSAGE = "message"
        private val ARG_POSITIVE_BUTTON_TITLE = "positiveButtonTitle"
        private val ARG_NEGATIVE_BUTTON_TITLE = "negativeButtonTitle"

        /**
         * インスタンス作成
         *
         * @param title ダイアログタイトル
         * @param message ダイアログメッセージ
         * @param positiveButtonTitle はいボタンタイトル
         * @param negativeButtonTitle いいえボタンタイトル
         */
        fun instance(title: String? = null, message: String, positiveButtonTitle: Int = R.string.ok, negativeButtonTitle: Int = R.string.cancel): SimpleDialog {
            val dialog = SimpleDialog()

            val args = Bundle()
            // A null title is stored as an empty string, so onCreateDialog can test for emptiness.
            // An explicitly empty title also yields a dialog without a title.
            args.putString(ARG_TITLE, title ?: "")
            args.putString(ARG_MESSAGE, message)
            // Resource IDs become strings here, when the dialog is created, so only text reaches
            // the Bundle.
            args.putString(ARG_POSITIVE_BUTTON_TITLE, Resource.loadString(positiveButtonTitle))
            args.putString(ARG_NEGATIVE_BUTTON_TITLE, Resource.loadString(negativeButtonTitle))

            dialog.arguments = args

            return dialog
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        val title = arguments.getString(ARG_TITLE)
        // When the title is empty, no title is set, so the dialog shows only the message and the
        // buttons.
        if (title.isNotEmpty()) {
            builder.setTitle(title)
        }
        builder.setMessage(arguments.getString(ARG_MESSAGE))
        builder.setPositiveButton(arguments.getString(ARG_POSITIVE_BUTTON_TITLE), { _, _ ->
            onOk?.invoke()
        })
        builder.setNegativeButton(arguments.getString(ARG_NEGATIVE_BUTTON_TITLE), { _, _ ->
            onCancel?.invoke()
        })

        return builder.create()
    }
}
