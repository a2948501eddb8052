/*
 * Builds a vertical card for one picked-up pet on the report screen with Anko helpers. It shows a
 * caption image between two tiled separator strips, then an icon beside name and region text, then
 * a description and a button. The constructor creates every child view once and keeps references
 * in nullable fields. bindPickupPet later fills those views from a PickupPet and routes the button
 * press to the presenter with that pet's id.
 */
package jp.raltetro.dokonokoapp.usecase.report.view

import android.content.Context
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.model.PickupPet
import jp.raltetro.dokonokoapp.usecase.report.presenter.ReportPresenter
import jp.raltetro.dokonokoapp.view.RoundedButton
import jp.raltetro.dokonokoapp.view.URLImageView
import jp.raltetro.dokonokoapp.view.util.ScreenInfo
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent

class FeaturedBookView(context: Context, val presenter: ReportPresenter): LinearLayout(context) {
    private var iconImageView: URLImageView? = null
    private var nameText: TextView? = null
    private var placeText: TextView? = null
    private var descriptionText: TextView? = null
    private var openButton: Button? = null

    init {
        orientation = LinearLayout.VERTICAL

        // caption
        frameLayout() {
            // Width left on each side of a 190dp centre band, so the two separators reach from the
            // screen edges to the caption. For example, with ScreenInfo.width 1080 and dip(190)
            // 570 at density 3, each side gets (1080 - 570) / 2 = 255.
            val captionSideMargin = (ScreenInfo.width - dip(190)) / 2

            imageView(R.drawable.raltetro_report_featured_book_caption).lparams {
                gravity = android.view.Gravity.CENTER_HORIZONTAL
            }

            view {
                backgroundResource = R.drawable.raltetro_report_featured_book_separator_left_tile
            }.lparams(width = captionSideMargin, height = dip(14)) {
                // Both separators sit at the frame's bottom, raised 2dp, so they line up under the
                // centred caption image.
                gravity = android.view.Gravity.BOTTOM
                setMargins(0, 0, 0, dip(2))
            }

            view {
                backgroundResource = R.drawable.raltetro_report_featured_book_separator_right_tile
            }.lparams(width = captionSideMargin, height = dip(14)) {
                // RIGHT gravity pins this strip to the right edge, mirroring the left strip.
                gravity = android.view.Gravity.BOTTOM or android.view.Gravity.RIGHT
                setMargins(0, 0, 0, dip(2))
            }

            layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
        }

        // pickup pet info
        linearLayout {
            padding = dip(8)

            // The custom URLImageView is created by hand and added with AnkoInternals.addView so
            // it joins this row like the DSL-built children. lparams returns the view itself, so
            // the field holds the icon.
            val iconView = URLImageView(AnkoInternals.getContext(this))
            iconView.imageResource = R.drawable.raltetro_book_icon_placeholder_medium
            AnkoInternals.addView(this, iconView)
            iconImageView = iconView.lparams(width = dip(80), height = dip(80)) {
                    gravity = Gravity.CENTER_HORIZONTAL
                }

            verticalLayout {
                nameText = textView {
                    setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
                    textColor = Color.BLACK
                    ellipsize = TextUtils.TruncateAt.END
                    // Name and region stay on one line and end in an ellipsis, so long values
                    // cannot push the row taller.
                    singleLine = true
                }.lparams(width = matchParent) {
                    setMargins(0, 0, 0, 0)
                }

                placeText = textView {
                    setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
                    textColor = Color.BLACK
                    ellipsize = TextUtils.TruncateAt.END
                    singleLine = true
                    setCompoundDrawablesWithIntrinsicBounds(R.drawable.raltetro_report_featured_book_flag, 0, 0, 0)
                    compoundDrawablePadding = dip(4)
                }.lparams(width = matchParent) {
                    setMargins(0, dip(10), 0, 0)
                }
            }.lparams(width = matchParent, height = wrapContent) {
                // Leaves a 20dp gap after the 80dp icon and centres the text block against it
                // vertically.
                setMargins(dip(20), 0, 0, 0)
                gravity = Gravity.CENTER_VERTICAL
            }

            layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
        }

        descriptionText = textView {
            padding = dip(8)
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
            textColor = Color.BLACK
            layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
        }

        // Added by hand with the same AnkoInternals pattern as the icon, as the last child, below
        // the description.
        val roundedButton = RoundedButton(AnkoInternals.getContext(this), RoundedButton.TYPE_BORDERLESS)
        roundedButton.apply {
            textColor = ContextCompat.getColor(context, R.color.orange)
            layoutParams = LinearLayout.LayoutParams(dip(200), wrapContent).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                setMargins(0, dip(8), 0, dip(30))
            }
            setText(R.string.report_featured_book_button)
        }
        AnkoInternals.addView(this, roundedButton)
        // Kept so bindPickupPet can attach the click listener after construction.
        openButton = roundedButton
    }

    /**
     * Fills the views from pet. On null nothing changes, so earlier text, image and listener
     * remain.
     */
    fun bindPickupPet(pet: PickupPet?) {
        if (pet != null) {
            iconImageView?.loadUrl(pet.iconUrl)
            nameText?.text = pet.name
            // If user or region is null, the safe-call chain yields null and the place text is
            // cleared.
            placeText?.text = pet.user?.region?.state
            descriptionText?.text = pet.description
            // Each bind replaces the listener, and the closure captures this pet, so a press
            // reports the id from the latest non-null bind.
            openButton?.setOnClickListener {
                presenter.onPickupPetPressed(pet.id)
            }
        }
    }
}
