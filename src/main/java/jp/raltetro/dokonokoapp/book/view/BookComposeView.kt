/*
 * Builds a form for entering a notebook name and introduction and picking an icon, and hands the
 * confirm action to the presenter. The init block first builds the Anko layout, which assigns the
 * lateinit view fields through ui.owner, and only then wires listeners onto them. Each text change
 * refreshes a remaining-character counter and re-runs validate(), which enables the done button
 * only when both fields are non-empty and setIcon has been called. Pressing the button runs
 * validateLength() and then calls onPressNext or onPressCreateBookButton depending on
 * presenter.needsRegistrationShelter.
 */
package jp.raltetro.dokonokoapp.book.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.RippleDrawable
import android.net.Uri
import android.os.Build
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.api.util.countCodePoints
import jp.raltetro.dokonokoapp.book.presenter.BookComposePresenter
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.model.validation.Validator
import jp.raltetro.dokonokoapp.view.RoundedButton
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.editText
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.imageButton
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.margin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

/** ノートブック名・紹介文入力View */
class BookComposeView(context: Context,
                      val presenter: BookComposePresenter)
  : FrameLayout(context) {

  // <editor-fold desc="View">
  private var hasIcon = false
  /**
   * These fields are assigned inside ViewComponent.createView via ui.owner, so they are usable
   * only after the first line of init has run.
   */
  private lateinit var nameEditText: EditText
  private lateinit var nameCounterTextView: TextView
  private lateinit var introductionEditText: EditText
  private lateinit var introductionCounterTextView: TextView
  private lateinit var iconImageButton: ImageButton
  private lateinit var doneButton: RoundedButton
  // </editor-fold>

  init {
    // <editor-fold desc="UI 初期設定">
    val view = ViewComponent().createView(AnkoContext.create(context, this))
    // The AnkoContext is created with this view as owner, and the returned root is attached here
    // so it becomes the child of this FrameLayout.
    addView(view)

    val popupColor = ContextCompat.getColor(context, R.color.popup)
    backgroundColor = popupColor

    // The counter is shown only while its field has focus and stays hidden otherwise.
    nameEditText.setOnFocusChangeListener { _, hasFocus ->
      nameCounterTextView.visibility = if (hasFocus) VISIBLE else INVISIBLE
    }

    nameEditText.addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
      }

      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
      }

      override fun afterTextChanged(s: Editable?) {
        // Remaining count is the limit minus code points, so an emoji built from a surrogate pair
        // counts as one; with a limit of 20, "abc" shows 17. No input filter is set, so longer
        // text makes the number negative.
        nameCounterTextView.text =
          (Validator.Target.NotebookName.max - s.toString().countCodePoints()).toString()
        // Re-checking after every edit keeps the done button in step with whether the fields are
        // empty.
        validate()
      }
    })

    introductionEditText.setOnFocusChangeListener { _, hasFocus ->
      introductionCounterTextView.visibility = if (hasFocus) VISIBLE else INVISIBLE
    }

    introductionEditText.addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
      }

      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
      }

      override fun afterTextChanged(s: Editable?) {
        // Same counter rule as the name field, using the description limit.
        introductionCounterTextView.text =
          (Validator.Target.NotebookDescription.max - s.toString().countCodePoints()).toString()
        validate()
      }
    })

    // Choosing the image is left to the presenter, which is expected to report back through
    // setIcon.
    iconImageButton.setOnClickListener {
      presenter.onPressIconImage()
    }

    doneButton.setOnClickListener {
      // Length checks run only on press; if either fails, errors appear on the fields and the
      // presenter is not called.
      if (validateLength()) {
        if (presenter.needsRegistrationShelter) {
          presenter.onPressNext()
        } else {
          presenter.onPressCreateBookButton()
        }
      }
    }

    // The label is chosen from the presenter's state at construction; call updateDoneButton again
    // whenever needsRegistrationShelter changes.
    updateDoneButton()

    // At start both fields are empty and hasIcon is false, so this leaves the button disabled.
    validate()
    // </editor-fold>
  }

  fun setIcon(uri: Uri) {
    iconImageButton.setImageURI(uri)
    // Setting the flag before validate() lets the button enable once both texts are filled.
    hasIcon = true
    validate()
  }

  fun getNameText() = nameEditText.text.toString()
  fun getDescriptionText() = introductionEditText.text.toString()

  /** 完了ボタンUI更新 */
  fun updateDoneButton() {
    doneButton.text = if (presenter.needsRegistrationShelter) {
      Resource.loadString(R.string.book_compose_next_button)
    } else {
      Resource.loadString(R.string.book_compose_done_button)
    }
  }

  /** UI層バリデーション */
  fun validate() {
    // Only emptiness is checked here; a name of 500 characters still enables the button, and
    // validateLength catches it on press.
    doneButton.isEnabled =
      nameEditText.text.toString().isNotEmpty()
        && introductionEditText.text.toString().isNotEmpty()
        && hasIcon
  }

  /** 入力内容のバリデーション */
  fun validateLength(): Boolean {
    // Both checks run without short-circuiting, so a failing name does not stop the description
    // from also getting its error shown.
    var pass = true
    // The lambda puts the message Validator passes it onto the field's error.
    if (!Validator.isValidLength(getNameText(), Validator.Target.NotebookName) {
          nameEditText.error = it
        }
      ) {
      pass = false
    }

    if (!Validator.isValidLength(getDescriptionText(), Validator.Target.NotebookDescription) {
          introductionEditText.error = it
        }
      ) {
      pass = false
    }

    return pass
  }

  private class ViewComponent : AnkoComponent<BookComposeView> {
    override fun createView(ui: AnkoContext<BookComposeView>) = with(ui) {
      // Vertical stack: name field, introduction field, icon button, then done button, all centred
      // horizontally.
      verticalLayout {
        gravity = Gravity.CENTER_HORIZONTAL

        frameLayout {
          ui.owner.nameEditText = editText {
            hint = ctx.getString(R.string.book_compose_book_name_hint)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, context.dimen(R.dimen.app_font).toFloat())
            singleLine = true
            // NEXT moves focus from the name to the introduction field; the introduction uses DONE
            // to close the keyboard.
            imeOptions = EditorInfo.IME_ACTION_NEXT
            gravity = Gravity.CENTER_HORIZONTAL
          }.lparams(width = matchParent, height = wrapContent) {
            setMargins(dip(32), dip(48), dip(32), 0)
          }
          ui.owner.nameCounterTextView = textView {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, context.dimen(R.dimen.app_font_min).toFloat())
            textColor = Color.GRAY
            visibility = INVISIBLE
            // Before any typing the counter shows the full limit.
            text = "${Validator.Target.NotebookName.max}"
          }.lparams(width = wrapContent, height = wrapContent) {
            // Inside the FrameLayout the counter overlays the bottom-right corner of the edit
            // text.
            gravity = Gravity.BOTTOM or Gravity.RIGHT
            setMargins(0, 0, dip(18), dip(8))
          }
        }.lparams(width = matchParent, height = wrapContent)

        frameLayout {
          ui.owner.introductionEditText = editText {
            hint = ctx.getString(R.string.book_compose_book_introduction_hint)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, context.dimen(R.dimen.app_font).toFloat())
            singleLine = true
            imeOptions = EditorInfo.IME_ACTION_DONE
            gravity = Gravity.CENTER_HORIZONTAL
          }.lparams(width = matchParent, height = wrapContent) {
            setMargins(dip(32), dip(16), dip(32), 0)
          }
          ui.owner.introductionCounterTextView = textView {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, context.dimen(R.dimen.app_font_min).toFloat())
            textColor = Color.GRAY
            visibility = INVISIBLE
            text = "${Validator.Target.NotebookDescription.max}"
          }.lparams(width = wrapContent, height = wrapContent) {
            gravity = Gravity.BOTTOM or Gravity.RIGHT
            setMargins(0, 0, dip(18), dip(8))
          }
        }.lparams(width = matchParent, height = wrapContent)

        ui.owner.iconImageButton = imageButton {
          // RippleDrawable exists only from Lollipop onward, so older versions get the plain image
          // without touch feedback.
          if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
            setImageDrawable(RippleDrawable(
              ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorPrimaryDark)),
              ContextCompat.getDrawable(context, R.drawable.raltetro_select_icon),
              null))
          } else {
            imageResource = R.drawable.raltetro_select_icon
          }
          backgroundColor = Color.TRANSPARENT
          scaleType = ImageView.ScaleType.FIT_CENTER
        }.lparams(width = context.dimen(R.dimen.book_compose_icon_size),
          height = context.dimen(R.dimen.book_compose_icon_size)) {
          margin = dip(32)
        }

        // The label set here is replaced right away by updateDoneButton in init.
        ui.owner.doneButton = ankoView({ RoundedButton(it) }, theme = 0) {
          setText(R.string.book_compose_done_button)
        }.lparams(width = matchParent, height = wrapContent) {
          setMargins(dip(32), 0, dip(32), 0)
        }
      }
    }
  }
}
