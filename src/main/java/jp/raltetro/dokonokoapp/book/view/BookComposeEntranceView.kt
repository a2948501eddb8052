/*
 * Builds a panel with three compose choices, each a caption over a RoundedButton that forwards its
 * tap to a different presenter method. The nested ViewComponent lays out the views with Anko and
 * fills the three button fields on its owner while it builds them. The init block then attaches
 * the click listeners, so the layout must be built first or the lateinit fields throw on access.
 */
package jp.raltetro.dokonokoapp.book.view

import android.content.Context
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.book.presenter.BookComposePresenter
import jp.raltetro.dokonokoapp.view.RoundedButton
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

/**
 * ドコノコ帳登録分岐UI
 */
class BookComposeEntranceView(context: Context, presenter: BookComposePresenter) : FrameLayout(context) {

    /**
     * Assigned only inside ViewComponent.createView, so reading any of these three fields before
     * init's addView line throws UninitializedPropertyAccessException.
     */
    private lateinit var petBookButton: RoundedButton
    private lateinit var memorialBookButton: RoundedButton
    private lateinit var bookButton: RoundedButton

    init {
        // AnkoContext.create with this as owner makes owner inside createView refer to this
        // instance, so the button fields are filled here, before the listener lines below run.
        addView(ViewComponent().createView(AnkoContext.create(context, this)))
        setBackgroundColor(ContextCompat.getColor(context, R.color.popup))
        // Each button calls exactly one presenter callback; this view itself only forwards taps.
        petBookButton.setOnClickListener { presenter.onPressStartComposePetbookButton() }
        memorialBookButton.setOnClickListener { presenter.onPressStartComposeMemorialBookButton() }
        bookButton.setOnClickListener { presenter.onPressStartComposeBookButton() }
    }

    private class ViewComponent : AnkoComponent<BookComposeEntranceView> {
        override fun createView(ui: AnkoContext<BookComposeEntranceView>): View = with(ui) {
            // Stacks an image, then three caption-and-button pairs, centered horizontally.
            verticalLayout {
                gravity = Gravity.CENTER_HORIZONTAL

                imageView {
                    // dip turns 28 density-independent pixels into device pixels, for example 56
                    // px at a density of 2.0.
                    padding = dip(28)
                    setImageResource(R.drawable.raltetro_touroku_cat)
                }.lparams(width = wrapContent, height = wrapContent) {
                }
                textView {
                    setTextColor(Color.GRAY)
                    // dimen() is already in pixels
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font_min).toFloat())
                    gravity = Gravity.CENTER_HORIZONTAL
                    setText(R.string.book_compose_petbook_text)
                }.lparams(width = wrapContent, height = wrapContent) {
                }
                // ankoView adds the RoundedButton to this layout and returns it, so the same
                // reference is both placed on screen and stored on the owner.
                owner.petBookButton = ankoView({ RoundedButton(it) }) {
                    setText(R.string.book_compose_petbook_button)
                }.lparams(width = matchParent, height = wrapContent) {
                    // With matchParent width, the 32dp side margins make the button span the
                    // layout width minus 64dp.
                    setMargins(dip(32), dip(8), dip(32), dip(8))
                }
                textView {
                    setTextColor(Color.GRAY)
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font_min).toFloat())
                    gravity = Gravity.CENTER_HORIZONTAL
                    setText(R.string.book_compose_memorial_book_text)
                }.lparams(width = wrapContent, height = wrapContent) {
                    // This 12dp top margin adds to the previous button's 8dp bottom margin,
                    // because LinearLayout margins do not merge, giving 20dp between them.
                    setMargins(0, dip(12), 0, 0)
                }
                owner.memorialBookButton = ankoView({ RoundedButton(it) }) {
                    setText(R.string.book_compose_memorial_book_button)
                }.lparams(width = matchParent, height = wrapContent) {
                    setMargins(dip(32), dip(8), dip(32), dip(8))
                }
                textView {
                    setTextColor(Color.GRAY)
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font_min).toFloat())
                    gravity = Gravity.CENTER_HORIZONTAL
                    setText(R.string.book_compose_book_text)
                }.lparams(width = wrapContent, height = wrapContent) {
                    setMargins(0, dip(12), 0, 0)
                }
                // This third assignment fills the last field that init needs before it attaches
                // the listeners.
                owner.bookButton = ankoView({ RoundedButton(it) }) {
                    setText(R.string.book_compose_book_button)
                }.lparams(width = matchParent, height = wrapContent) {
                    setMargins(dip(32), dip(8), dip(32), dip(8))
                }
            }
        }
    }
}
