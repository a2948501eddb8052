/*
 * Lets the user write a comment of at most TEXT_LIMIT_COUNT code points and hands it back to the
 * calling activity. Each text change updates the remaining-count label and calls validate, which
 * invalidates the options menu so that onCreateOptionsMenu runs again and re-enables or disables
 * the send item. Choosing send puts the text under RESULT_EXTRA_TEXT, sets RESULT_OK and finishes.
 */
package jp.raltetro.dokonokoapp.missing.view

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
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
import jp.raltetro.dokonokoapp.view.ModalActivity
import org.jetbrains.anko.*

class MissingCommentComposeActivity : ModalActivity() {

  companion object {

    /**
     * Limit measured with countCodePoints, not with String.length.
     */
    private val TEXT_LIMIT_COUNT = 250

    val RESULT_EXTRA_TEXT = "resultText"
  }

  private val strings = Resource

  private lateinit var commentEditText: EditText

  private lateinit var countTextView: TextView

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    frameLayout {
      backgroundColor = Color.WHITE

      scrollView {
        verticalLayout {
          commentEditText = editText {
            backgroundColor = Color.TRANSPARENT
            setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font).toFloat())
            padding = dip(8)
            gravity = Gravity.TOP
          }.lparams(matchParent, matchParent)
          countTextView = textView {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font_min).toFloat())
            textColor = Color.GRAY
            // The field starts empty, so the label starts at the full limit.
            text = TEXT_LIMIT_COUNT.toString()
          }.lparams(wrapContent, wrapContent) {
            margin = dip(8)
            gravity = Gravity.BOTTOM or Gravity.RIGHT
          }
        }.lparams(matchParent, wrapContent)
      }.lparams(matchParent, matchParent)
    }

    title = strings.loadString(R.string.missing_message_title)

    commentEditText.addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
      }

      override fun afterTextChanged(s: Editable) {
        // The remaining count can go below zero: 260 code points shows -10, and the text is not
        // cut off.
        countTextView.text = (TEXT_LIMIT_COUNT - s.toString().countCodePoints()).toString()

        validate()
      }

      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
      }
    })
  }

  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    menuInflater.inflate(R.menu.menu_missing_comment, menu)

    val menuItem = menu.findItem(R.id.missing_comment_send)

    val count = commentEditText.text.toString().countCodePoints()
    // Send is enabled only for 1 to 250 code points: empty text (0) or 251 leaves it disabled.
    menuItem.isEnabled = count in 1..TEXT_LIMIT_COUNT

    return true
  }

  override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
    R.id.missing_comment_send -> {

      val data = Intent().apply {
        // The text is returned exactly as typed, without trimming.
        putExtra(RESULT_EXTRA_TEXT, commentEditText.text.toString())
      }

      setResult(AppCompatActivity.RESULT_OK, data)
      finish()

      true
    }
    else -> super.onOptionsItemSelected(item)
  }

  private fun validate() {
    // Makes the system call onCreateOptionsMenu again, where the send item's enabled state is
    // recomputed.
    invalidateOptionsMenu()
  }
}
