package jp.raltetro.dokonokoapp.book.view

import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.TypedValue
import android.view.Gravity
import android.widget.EditText
import android.widget.FrameLayout
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.book.presenter.MemorialBookSwitchPresenter
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.view.RoundedButton
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.editText
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

/**
 * メモリアルブック切り替え画面
 */
class MemorialBookSwitchView(context: Context, presenter: MemorialBookSwitchPresenter) : FrameLayout(context) {

    /**
     * Assigned while the layout is built in init, so it is always set before editingWord can be
     * read from outside the constructor.
     */
    private lateinit var wordEditText: EditText

    /**
     * Reads the field's current text on every access rather than caching it, so it returns an
     * empty string when nothing has been typed.
     */
    val editingWord: String?
        get () = wordEditText.text?.toString()

    /**
     * Builds one horizontally centred column, top to bottom: the description, the word input, the
     * switch button and the cancel button.
     */
    init {
        verticalLayout {
            gravity = Gravity.CENTER_HORIZONTAL
            textView {
                // dimen returns a pixel size, so the PX unit keeps the text from being scaled
                // again as sp.
                setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font_min).toFloat())
                setPadding(dip(16), dip(32), dip(16), dip(32))
                setText(R.string.memorial_book_description)
            }.lparams(matchParent, wrapContent)
            wordEditText = editText {
                hint = Resource.loadString(R.string.memorial_edit_placeholder)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font_min).toFloat())
                singleLine = true
            }.lparams(matchParent, wrapContent) {
                setMargins(dip(8), 0, dip(8), 0)
            }
            // RoundedButton is not an Anko builtin, so ankoView adds it with a factory. The click
            // only forwards to presenter.onExecute, which keeps the action's logic out of this
            // view.
            ankoView({ RoundedButton(it) }) {
                textColor = ContextCompat.getColor(context, R.color.magenda)
                setOnClickListener {
                    presenter.onExecute()
                }
                setText(R.string.memorial_book_switch)
            }.lparams(matchParent, wrapContent) {
                setMargins(dip(32), dip(32), dip(32), 0)
            }
            ankoView({ RoundedButton(it) }) {
                textColor = ContextCompat.getColor(context, R.color.blue)
                // Cancel likewise only forwards to the presenter, with no state change in the
                // view.
                setOnClickListener {
                    presenter.onCancel()
                }
                setText(R.string.cancel)
            }.lparams(matchParent, wrapContent) {
                setMargins(dip(32), dip(32), dip(32), 0)
            }
        }
    }
}
