/*
 * Builds a pet-book compose form in code with Anko: a name field with a remaining-character
 * counter, a kind field that cannot be typed into, an icon button and a done button. The
 * constructor first has the nested ViewComponent build the layout, which assigns the lateinit view
 * fields on the owner. Only then does init attach listeners, so that order must be kept. Name and
 * kind edits and setIcon all call validate(), which enables the done button only when both fields
 * are non-empty and an icon is set. Taps on kind, icon and done are passed to the presenter, and
 * done first checks the name length.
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
import android.view.View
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

class PetbookComposeView(context: Context, val presenter: BookComposePresenter) : FrameLayout(context) {
    private lateinit var nameEditText: EditText
    private lateinit var kindEditText: EditText
    private lateinit var iconImageButton: ImageButton
    private lateinit var doneButton: RoundedButton
    private lateinit var nameCounterTextView: TextView

    /**
     * Only setIcon sets this to true, and nothing here sets it back to false, so once an icon is
     * chosen the icon requirement in validate() stays met.
     */
    private var hasIcon = false

    val nameText: String
        get() = nameEditText.text.toString()

    /**
     * The kind field is not focusable, so text normally arrives through this method; setText fires
     * the kind TextWatcher, which runs validate() again.
     */
    fun setPetKind(name: String?) {
        kindEditText.setText(name, TextView.BufferType.NORMAL)
    }

    fun setIcon(uri: Uri) {
        iconImageButton.setImageURI(uri)
        hasIcon = true
        validate()
    }

    init {
        // Must run before any listener setup, because createView is what assigns the lateinit
        // fields; touching them earlier throws UninitializedPropertyAccessException.
        ViewComponent().createView(AnkoContext.create(context, this)).also {
            addView(it)
        }

        backgroundColor = ContextCompat.getColor(context, R.color.popup)

        // INVISIBLE rather than GONE keeps the counter's space, so the name field layout does not
        // shift on focus changes.
        nameEditText.setOnFocusChangeListener { _, hasFocus ->
            nameCounterTextView.visibility = if (hasFocus) View.VISIBLE else View.INVISIBLE
        }
        nameEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Shows remaining code points, so an emoji made of a surrogate pair counts as one;
                // if max were 20, typing two characters shows 18. No input filter is set, so this
                // can drop below zero.
                nameCounterTextView.text = (Validator.Target.PetBookNameForComposer.max - s.toString().countCodePoints()).toString()
                validate()
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        // Returning false leaves the IME done action to the default handling.
        nameEditText.setOnEditorActionListener { _, _, _ -> false }
        kindEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                validate()
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        kindEditText.setOnClickListener {
            presenter.onPressPetKind()
        }
        iconImageButton.setOnClickListener {
            presenter.onPressIconImage()
        }
        doneButton.setOnClickListener {
            // The length limit is enforced only here, on press; on failure the Validator callback
            // puts the error on the name field and nothing is sent to the presenter.
            if (!validateLength()) {
                return@setOnClickListener
            }
            // The same button either advances to a shelter registration step or creates the book,
            // depending on presenter state read at tap time.
            if (presenter.needsRegistrationShelter) {
                presenter.onPressNext()
            } else {
                presenter.onPressCreatePetBookButton()
            }
        }
        // Overwrites the label set in ViewComponent; it is public so the label can be refreshed if
        // needsRegistrationShelter changes later.
        updateDoneButton()
        // With empty fields and no icon, this starts the done button disabled.
        validate()
    }

    fun updateDoneButton() {
        doneButton.text = Resource.loadString(if (presenter.needsRegistrationShelter) {
            R.string.book_compose_next_button
        } else {
            R.string.book_compose_done_button
        })
    }

    fun validate() {
        // Only checks for non-empty text, so whitespace-only passes; the upper bound is left to
        // validateLength at press time.
        val isNameValid = nameEditText.text.toString().length > 0
        val isKindValid = kindEditText.text.toString().length > 0
        doneButton.isEnabled = isNameValid && isKindValid && hasIcon
    }

    fun validateLength(): Boolean {
        // The lambda sets whatever message Validator passes as the name field's error.
        return Validator.isValidLength(nameText, Validator.Target.PetBookNameForComposer, { nameEditText.error = it })
    }

    /**
     * Being nested, it can assign the owner's private lateinit fields through owner.
     */
    private class ViewComponent : AnkoComponent<PetbookComposeView> {
        override fun createView(ui: AnkoContext<PetbookComposeView>) = with(ui) {
            verticalLayout {
                gravity = Gravity.CENTER_HORIZONTAL

                frameLayout {
                    owner.nameEditText = editText {
                        hint = ctx.getString(R.string.book_compose_name_hint)
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font).toFloat())
                        singleLine = true
                        imeOptions = EditorInfo.IME_ACTION_DONE
                        gravity = Gravity.CENTER_HORIZONTAL
                    }.lparams(matchParent, wrapContent) {
                        setMargins(dip(32), dip(48), dip(32), 0)
                    }

                    // Placed in the same FrameLayout as the name field and aligned to the
                    // bottom-right, so it overlays the field's corner.
                    owner.nameCounterTextView = textView {
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font_min).toFloat())
                        textColor = Color.GRAY
                        visibility = View.INVISIBLE
                        // Starts at max, which matches the empty name field before any edit.
                        text = Validator.Target.PetBookNameForComposer.max.toString()
                    }.lparams(wrapContent, wrapContent) {
                        gravity = Gravity.BOTTOM or Gravity.RIGHT
                        setMargins(0, 0, dip(18), dip(8))
                    }
                }.lparams(matchParent, wrapContent)

                owner.kindEditText = editText {
                    hint = ctx.getString(R.string.book_compose_kind_hint)
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font).toFloat())
                    gravity = Gravity.CENTER_HORIZONTAL
                    // Without focus or cursor, a tap reaches the click listener instead of the
                    // keyboard, which is how the presenter's kind picker opens.
                    isFocusable = false
                    isCursorVisible = false
                }.lparams(matchParent, wrapContent) {
                    setMargins(dip(32), dip(16), dip(32), 0)
                }

                owner.iconImageButton = imageButton {
                    // RippleDrawable exists only from API 21; below that the plain drawable is
                    // shown with no touch feedback.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        setImageDrawable(RippleDrawable(
                                ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorPrimaryDark)),
                                ContextCompat.getDrawable(context, R.drawable.raltetro_select_icon),
                                null
                        ))
                    } else {
                        imageResource = R.drawable.raltetro_select_icon
                    }
                    backgroundColor = Color.TRANSPARENT
                    scaleType = ImageView.ScaleType.FIT_CENTER
                }.lparams(dimen(R.dimen.book_compose_icon_size), dimen(R.dimen.book_compose_icon_size)) {
                    margin = dip(32)
                }

                // A theme of 0 applies no extra theme to the RoundedButton.
                owner.doneButton = ankoView({ RoundedButton(it) }, 0) {
                    setText(R.string.book_compose_done_button)
                }.lparams(matchParent, wrapContent) {
                    setMargins(dip(32), 0, dip(32), 0)
                }
            }
        }
    }
}
