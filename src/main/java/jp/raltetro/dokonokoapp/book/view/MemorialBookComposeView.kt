/*
 * Builds and runs a form for composing a memorial book: a pet name, a pet kind, a memorial word,
 * an icon and a done button. The layout is built by the nested ViewComponent, which fills the
 * lateinit view fields of its owner, and then init wires listeners onto those fields. Every text
 * change, a new kind from setPetKind and a new icon from setIcon run validate, which enables the
 * button only when all three fields are filled and an icon is set. A click on the button also
 * checks lengths through validateLength, then hands off to the presenter.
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
import org.jetbrains.anko.*

class MemorialBookComposeView(context: Context, val presenter: BookComposePresenter
) : FrameLayout(context) {
    // Assigned by ViewComponent through owner, so none of these may be read before init has built
    // the layout.
    private lateinit var nameEditText: EditText
    private lateinit var wordEditText: EditText
    private lateinit var kindEditText: EditText
    private lateinit var iconImageButton: ImageButton
    private lateinit var doneButton: RoundedButton

    // Set only by setIcon and never reset here; validate needs it to be true before the done
    // button is enabled.
    private var hasIcon = false

    private lateinit var nameCounterTextView: TextView
    private lateinit var wordCounterTextView: TextView

    init {
        // Must run first in init: every with block below reads a lateinit field that only this
        // call assigns, and reading one earlier would throw.
        ViewComponent().createView(AnkoContext.create(context, this)).let {
            addView(it)
        }

        backgroundColor = ContextCompat.getColor(context, R.color.popup)

        with (nameEditText) {
            // The remaining-length counter shows only while the name field has focus; INVISIBLE
            // rather than GONE keeps its layout space.
            setOnFocusChangeListener { v, hasFocus ->
                nameCounterTextView.visibility = if (hasFocus) View.VISIBLE else View.INVISIBLE
            }
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                    // The counter is the target's max minus countCodePoints() of the text; for
                    // example, a max of 20 and a result of 5 shows 15. It can go negative, and
                    // that is left for validateLength to reject.
                    nameCounterTextView.text = (Validator.Target.PetBookNameForComposer.max - s.toString().countCodePoints()).toString()
                    validate()
                }
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })
            // Returning false leaves the action unconsumed, so the default handling of
            // IME_ACTION_DONE still runs.
            setOnEditorActionListener { v, actionId, event -> false }
        }

        with (kindEditText) {
            // The text here changes only through setPetKind, because the field is not focusable;
            // this watcher lets that change re-run validate.
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    validate()
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })
            // Because the field cannot take focus, a tap reaches this click listener, and the
            // presenter supplies the kind.
            setOnClickListener {
                presenter.onPressPetKind()
            }
        }

        with (wordEditText) {
            setOnFocusChangeListener { v, hasFocus ->
                wordCounterTextView.visibility = if (hasFocus) View.VISIBLE else View.INVISIBLE
            }
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                    wordCounterTextView.text = (Validator.Target.MemorialComment.max - s.toString().countCodePoints()).toString()
                    validate()
                }
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })
            setOnEditorActionListener { v, actionId, event -> false }
        }

        iconImageButton.setOnClickListener {
            presenter.onPressIconImage()
        }

        // Enabled state only proves that the fields are non-empty and an icon is set. Lengths are
        // checked here on click, and a failure sets field errors and calls no presenter method.
        doneButton.setOnClickListener {
            if (validateLength()) {
                if (presenter.needsRegistrationShelter) {
                    presenter.onPressNext()
                } else {
                    presenter.onPressCreateMemorialBookButton()
                }
            }
        }

        // Replaces the fixed label that ViewComponent gave the button with one that depends on
        // presenter.needsRegistrationShelter.
        updateDoneButton()

        // With empty fields and hasIcon false, this call leaves the button disabled when the view
        // first appears.
        validate()
    }

    fun getNameText() = nameEditText.text.toString()

    fun getWordText() = wordEditText.text.toString()

    // setText fires the kind field's watcher, so validate runs again. A null name clears the field
    // and disables the button.
    fun setPetKind(name: String?) {
        kindEditText.setText(name, TextView.BufferType.NORMAL)
    }

    fun setIcon(uri: Uri) {
        iconImageButton.setImageURI(uri)
        hasIcon = true
        validate()
    }

    // Public, so it can be called again if needsRegistrationShelter changes after construction.
    // Its choice matches the branch taken in the done button's click listener.
    fun updateDoneButton() {
        doneButton.text = Resource.loadString(if (presenter.needsRegistrationShelter) {
            R.string.book_compose_next_button
        } else {
            R.string.book_compose_done_button
        })
    }

    // Checks emptiness only; length limits are left to validateLength.
    fun validate() {
        doneButton.isEnabled = nameEditText.text.toString().isNotEmpty()
                && wordEditText.text.toString().isNotEmpty()
                && kindEditText.text.toString().isNotEmpty()
                && hasIcon
    }

    // Both checks always run, with no early return, so the name and the word can each show an
    // error at once. Each lambda sets its field's error to the value it is passed.
    fun validateLength(): Boolean {
        var pass = true
        if (!Validator.isValidLength(getNameText(), Validator.Target.PetBookNameForComposer) {
            nameEditText.error = it
        }) {
            pass = false
        }
        if (!Validator.isValidLength(getWordText(), Validator.Target.MemorialComment) {
            wordEditText.error = it
        }) {
            pass = false
        }

        return pass
    }

    private class ViewComponent: AnkoComponent<MemorialBookComposeView> {
        override fun createView(ui: AnkoContext<MemorialBookComposeView>) = with(ui) {
            verticalLayout {
                gravity = Gravity.CENTER_HORIZONTAL

                // A FrameLayout lets the counter sit on top of the name field's bottom-right
                // corner.
                frameLayout {
                    owner.nameEditText = editText {
                        hint = ctx.getString(R.string.book_compose_name_hint)
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, ctx.dimen(R.dimen.app_font).toFloat())
                        singleLine = true
                        imeOptions = EditorInfo.IME_ACTION_DONE
                        gravity = Gravity.CENTER_HORIZONTAL
                    }.lparams(width = matchParent, height = wrapContent) {
                        setMargins(ctx.dip(32), ctx.dip(16), ctx.dip(32), 0)
                    }

                    owner.nameCounterTextView = textView {
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, ctx.dimen(R.dimen.app_font_min).toFloat())
                        textColor = Color.GRAY
                        visibility = View.INVISIBLE
                        // Starts at the full max, which matches the value the watcher shows for
                        // empty text.
                        text = Validator.Target.PetBookNameForComposer.max.toString()
                    }.lparams(width = wrapContent, height = wrapContent) {
                        gravity = Gravity.RIGHT.or(Gravity.BOTTOM)
                        setMargins(0, 0, ctx.dip(18), ctx.dip(8))
                    }
                }.lparams(width = matchParent, height = wrapContent)

                owner.kindEditText = editText {
                    hint = ctx.getString(R.string.book_compose_kind_hint)
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, ctx.dimen(R.dimen.app_font).toFloat())
                    gravity = Gravity.CENTER_HORIZONTAL
                    // Not focusable and no cursor, so no keyboard opens; a tap reaches the click
                    // listener set in init.
                    isFocusable = false
                    isCursorVisible = false
                }.lparams(width = matchParent, height = wrapContent) {
                    setMargins(ctx.dip(32), ctx.dip(16), ctx.dip(32), 0)
                }

                frameLayout {
                    owner.wordEditText = editText {
                        hint = ctx.getString(R.string.memorial_edit_placeholder)
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, ctx.dimen(R.dimen.app_font).toFloat())
                        singleLine = true
                        imeOptions = EditorInfo.IME_ACTION_DONE
                        gravity = Gravity.CENTER_HORIZONTAL
                    }.lparams(width = matchParent, height = wrapContent) {
                        setMargins(ctx.dip(32), ctx.dip(16), ctx.dip(32), 0)
                    }

                    owner.wordCounterTextView = textView {
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, ctx.dimen(R.dimen.app_font_min).toFloat())
                        textColor = Color.GRAY
                        visibility = View.INVISIBLE
                        text = Validator.Target.MemorialComment.max.toString()
                    }.lparams(width = wrapContent, height = wrapContent) {
                        gravity = Gravity.RIGHT.or(Gravity.BOTTOM)
                        setMargins(0, 0, ctx.dip(18), ctx.dip(8))
                    }
                }.lparams(width = matchParent, height = wrapContent)

                textView {
                    setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f)
                    singleLine = true
                    setText(R.string.book_compose_memorial_book_word_description)
                }.lparams {
                    setMargins(0, ctx.dip(4), 0, 0)
                }

                owner.iconImageButton = imageButton {
                    // RippleDrawable exists only from Lollipop on, so older devices show the plain
                    // icon drawable with no ripple.
                    if (Build.VERSION_CODES.LOLLIPOP <= android.os.Build.VERSION.SDK_INT) {
                        // With a null mask, the ripple in the primary dark color is drawn over the
                        // select-icon drawable.
                        setImageDrawable(RippleDrawable(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorPrimaryDark)),
                                ContextCompat.getDrawable(context, R.drawable.raltetro_select_icon),
                                null))
                    } else {
                        imageResource = R.drawable.raltetro_select_icon
                    }
                    backgroundColor = Color.TRANSPARENT
                    scaleType = ImageView.ScaleType.FIT_CENTER
                }.lparams(width = ctx.dimen(R.dimen.book_compose_icon_size), height = ctx.dimen(R.dimen.book_compose_icon_size)) {
                    setMargin(ctx.dip(16))
                }

                // RoundedButton has no Anko builder, so it is made directly and added with addView
                // before lparams applies its margins. Its label is replaced by updateDoneButton in
                // init.
                owner.doneButton = RoundedButton(ctx).apply {
                    setText(R.string.book_compose_done_button)
                }.also { addView(it) }.lparams(width = matchParent, height = wrapContent) {
                    setMargins(ctx.dip(32), 0, ctx.dip(32), 0)
                }
            }
        }
    }
}
