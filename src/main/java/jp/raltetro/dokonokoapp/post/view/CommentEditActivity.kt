/*
 * Lets the user edit a comment passed in through an intent extra and hands the edited text back to
 * the caller as the activity result. onCreate builds a white scrolling layout with the Anko DSL,
 * holding an edit box and a counter of remaining characters. A TextWatcher keeps that counter
 * current. Pressing the done menu item runs validate(), and only a valid comment is returned with
 * RESULT_OK before the screen closes.
 */
package jp.raltetro.dokonokoapp.post.view

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.TextView
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.api.util.countCodePoints
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.model.validation.Validator
import jp.raltetro.dokonokoapp.view.ModalActivity
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.dip
import org.jetbrains.anko.dimen
import org.jetbrains.anko.margin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.scrollView
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.toast
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.editText
import org.jetbrains.anko.wrapContent

/**
 * コメント編集Activity
 */
class CommentEditActivity : ModalActivity() {
    /**
     * Keys shared with callers: EXTRA_COMMENT carries the text in, and RESULT_EXTRA_EDITED_COMMENT
     * carries the edited text back out.
     */
    companion object {
        val EXTRA_COMMENT = "comment"
        val RESULT_EXTRA_EDITED_COMMENT = "editedComment"
    }

    /**
     * Both views are assigned inside onCreate, so touching them before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var commentEditText: EditText
    private lateinit var commentCountTextView: TextView
    private val strings = Resource

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = strings.loadString(R.string.comment_edit)
        scrollView {
            backgroundColor = Color.WHITE

            verticalLayout {
                commentEditText = editText {
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font).toFloat())
                    backgroundColor = Color.TRANSPARENT
                    padding = dip(8)
                }.lparams(matchParent, wrapContent)
                commentCountTextView = textView {
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font).toFloat())
                    textColor = Color.GRAY
                    // This starting text is only shown until setText below fires the watcher and
                    // replaces it.
                    text = "40"
                }.lparams(wrapContent, wrapContent) {
                    margin = dip(10)
                    gravity = Gravity.RIGHT or Gravity.BOTTOM
                }
            }.lparams(matchParent, wrapContent)
        }

        commentEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(editable: Editable) {
                // Subtracts code points, not UTF-16 chars, so an emoji made of a surrogate pair
                // counts once. The result goes negative past the limit: with a max of 40 and 45
                // code points, it shows -5.
                val commentCount = Validator.Target.Comment.max - editable.toString().countCodePoints()
                commentCountTextView.text = commentCount.toString()
            }
        })

        // The text is set after the watcher is attached so the counter already reflects the
        // prefilled comment.
        commentEditText.setText(intent.getStringExtra(EXTRA_COMMENT))
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_done, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.done -> {
                if (validate()) {
                    setResult(RESULT_OK, Intent().putExtra(RESULT_EXTRA_EDITED_COMMENT, commentEditText.text.toString()))
                    finish()
                }
                // The event counts as handled even when validation fails, so the screen stays open
                // for correction.
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun validate(): Boolean {
        var errorMessage: String? = null
        // errorMessage keeps the message from the callback. If the callback never runs, it stays
        // null.
        Validator.isValidLength(commentEditText.text.toString(), Validator.Target.Comment) {
            errorMessage = it
        }

        // A reported message is toasted, and the toast's non-null result maps to false. A null
        // message skips both lets and yields true.
        return errorMessage
                ?.let { toast(it) }
                ?.let { false } ?: true
    }
}
