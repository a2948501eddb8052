/*
 * Builds a book's profile header entirely in code, stacking views vertically in a RelativeLayout
 * through BELOW rules keyed on view ids. It has a name line, a row with gender icon, age and
 * follower count, a description, a missing-state button, and either a follow button or a grid/list
 * segment. The constructor creates every child with defaults, mostly hidden, and bindBook later
 * fills and reveals them from a Book. Taps on followers, missing, follow and the segment buttons
 * are forwarded to the BookPresenter. The follow and segment selection states are kept as the
 * buttons' isSelected flags.
 */
package jp.raltetro.dokonokoapp.book.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.api.util.ageFromBirthDate
import jp.raltetro.dokonokoapp.book.presenter.BookPresenter
import jp.raltetro.dokonokoapp.model.Book
import jp.raltetro.dokonokoapp.model.BookType
import jp.raltetro.dokonokoapp.model.PetGender
import jp.raltetro.dokonokoapp.model.PetState
import jp.raltetro.dokonokoapp.view.util.addRipple
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip

/**
 * The presenter receives every user action from this header; the follow action also decides
 * whether the follow button's selected state changes.
 */
class BookHeaderView(context: Context, val presenter: BookPresenter) : RelativeLayout(context) {

    private lateinit var nameTextView: TextView
    private lateinit var genderImageView: ImageView
    private lateinit var ageTextView: TextView
    private lateinit var followerCountTextView: TextView
    private lateinit var descriptionTextView: TextView
    private lateinit var missingButton: ImageButton
    private lateinit var followButton: ImageButton
    private lateinit var segment: LinearLayout
    private lateinit var gridSegmentButton: ImageButton
    private lateinit var listSegmentButton: ImageButton

    /**
     * Children are created in top-to-bottom order, and each anchor gets its id before any BELOW
     * rule names it, so the RelativeLayout can resolve the chain.
     */
    init {
        setPadding(context.dip(8), context.dip(8), context.dip(8), context.dip(8))
        setBackgroundColor(Color.WHITE)

        nameTextView = TextView(context).apply {
            id = R.id.book_header_name_text_view
            textSize = 24f
            isSingleLine = true
            ellipsize = TextUtils.TruncateAt.END
            gravity = Gravity.CENTER
            // The top padding is half of book_icon_size_large, so if that dimen were 80px the name
            // text would start 40px below its own top edge.
            setPadding(0, dimen(R.dimen.book_icon_size_large) / 2, 0, 0)
        }.let {
            it.layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                setMargins(context.dip(8), context.dip(8), context.dip(8), context.dip(8))
                addRule(CENTER_HORIZONTAL)
            }
            addView(it)
            it
        }

        // A LinearLayout is horizontal by default, so gender icon, age and follower count sit side
        // by side; the id lets the description be placed BELOW this row.
        val profileContainer = LinearLayout(context).apply {
            id = R.id.book_header_profile_container
        }

        // The gender icon has no id, because nothing is positioned relative to it.
        genderImageView = ImageView(context).let {
            profileContainer.addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                setMargins(0, 0, context.dip(8), 0)
            })
            it
        }
        ageTextView = TextView(context).apply {
            id = R.id.book_header_age_text_view
            setTextSize(TypedValue.COMPLEX_UNIT_PX, context.dimen(R.dimen.app_font_min).toFloat())
            isSingleLine = true
        }.let {
            profileContainer.addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                setMargins(0, 0, context.dip(8), 0)
            })
            it
        }

        followerCountTextView = TextView(context).apply {
            id = R.id.book_header_follower_count_text_view
            setTextSize(TypedValue.COMPLEX_UNIT_PX, context.dimen(R.dimen.app_font_min).toFloat())
            // INVISIBLE rather than GONE keeps the row's width stable until bindBook shows the
            // count.
            visibility = View.INVISIBLE
            setCompoundDrawablesWithIntrinsicBounds(R.drawable.raltetro_book_follower_mini,0, 0, 0)
            compoundDrawablePadding = context.dip(4)
            addRipple()
            setOnClickListener {
                presenter.onFollowersTapped()
            }
        }.let {
            profileContainer.addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            it
        }

        profileContainer.let {
            it.layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                addRule(CENTER_HORIZONTAL)
                setMargins(context.dip(8), context.dip(8), context.dip(8), context.dip(8))
                addRule(RelativeLayout.BELOW, nameTextView.id)
            }
            addView(it)
        }

        descriptionTextView = TextView(context).apply {
            id = R.id.book_header_description_text_view
            visibility = View.GONE
            setTextSize(TypedValue.COMPLEX_UNIT_PX, context.dimen(R.dimen.app_font).toFloat())
        }.let {
            it.layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                addRule(CENTER_HORIZONTAL)
                setMargins(context.dip(8), context.dip(8), context.dip(8), context.dip(8))
                addRule(RelativeLayout.BELOW, R.id.book_header_profile_container)
            }
            addView(it)
            it
        }

        missingButton = ImageButton(context).apply {
            // From Lollipop on, the icon is wrapped in a RippleDrawable tinted colorPrimaryDark
            // with no mask; earlier versions get the plain image without touch feedback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setImageDrawable(RippleDrawable(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorPrimaryDark)),
                        ContextCompat.getDrawable(context, R.drawable.raltetro_book_missing), null))
            } else {
                setImageResource(R.drawable.raltetro_book_missing)
            }
            id = R.id.book_header_missing_button
            // INVISIBLE keeps this button's space, so the follow button and segment anchored BELOW
            // it do not move before bindBook sets it VISIBLE or GONE.
            visibility = View.INVISIBLE // default
            setBackgroundColor(Color.TRANSPARENT)
        }.let {
            it.layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                addRule(CENTER_HORIZONTAL)
                setMargins(context.dip(8), context.dip(8), context.dip(8), context.dip(8))
                addRule(RelativeLayout.BELOW, descriptionTextView.id)
            }
            it.setOnClickListener {
                presenter.onMissingTapped()
            }
            addView(it)
            it
        }

        // The follow button has no image yet; bindBook picks the drawable by book type, and its
        // isSelected flag stands for "currently followed".
        followButton = ImageButton(context).apply {
            id = R.id.book_header_follow_button
            visibility = View.INVISIBLE
            setBackgroundColor(Color.TRANSPARENT)
        }.let {
            it.layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                addRule(CENTER_HORIZONTAL)
                setMargins(context.dip(8), context.dip(8), context.dip(8), context.dip(8))
                addRule(RelativeLayout.BELOW, missingButton.id)
            }
            it.setOnClickListener {
                onFollowAction()
            }
            addView(it)
            it
        }

        // Both segment buttons route through toggleSegment, which keeps exactly one of them
        // selected after each tap.
        gridSegmentButton = ImageButton(context).apply {
            setBackgroundColor(Color.TRANSPARENT)
            setPadding(0, 0, 0, 0)
            setOnClickListener {
                toggleSegment(it as ImageButton)
            }
            setImageResource(R.drawable.raltetro_book_segment_tile_1)
        }
        listSegmentButton = ImageButton(context).apply {
            setBackgroundColor(Color.TRANSPARENT)
            setPadding(0,0,0,0)
            // The list button starts selected, so list mode is the initial visual state until
            // updateViewModeState or a tap changes it.
            isSelected = true
            setOnClickListener {
                toggleSegment(it as ImageButton)
            }
            setImageResource(R.drawable.raltetro_book_segment_list_1)
        }

        // The segment and follow button are both centred BELOW missingButton and so share one
        // spot; bindBook makes at most one of them visible, depending on isMine.
        segment = LinearLayout(context).apply {
            visibility = View.INVISIBLE
            addView(gridSegmentButton, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))

            addView(listSegmentButton, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }.let {
            it.layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                addRule(CENTER_HORIZONTAL)
                setMargins(context.dip(8), context.dip(8), context.dip(8), context.dip(8))
                addRule(RelativeLayout.BELOW, missingButton.id)
            }
            addView(it)
            it
        }
    }

    /**
     * bindBook only makes views visible or sets their content. The description stays GONE when the
     * book has none, and the segment and follow button stay INVISIBLE until this call chooses one
     * of them.
     */
    fun bindBook(book: Book) {
        nameTextView.text = book.name?.let {
            // Tag books get a "#" prefix unless the name already starts with an ASCII or
            // full-width hash; "cats" becomes "#cats", while "＃cats" is kept as is. A null name
            // leaves the text null.
            if (book.type == BookType.TAG && !it.startsWith("#") && !it.startsWith("＃")) {
                "#${it}"
            } else {
                it
            }
        }
        // With no gender, the icon is GONE, so the age moves to the start of the row.
        if (book.gender != null) {
            genderImageView.setImageDrawable(PetGender.drawable(book.gender))
        } else {
            genderImageView.visibility = View.GONE
        }
        // For a dead pet, the memorial comment replaces the age; otherwise the age is derived from
        // birthDate, and the view is hidden when no birth date exists.
        if (book.petState == PetState.DEAD) {
            ageTextView.visibility = View.VISIBLE
            ageTextView.text = book.memorialComment
        } else {
            book.birthDate?.let {
                ageTextView.visibility = View.VISIBLE
                ageTextView.text = it.ageFromBirthDate()
            } ?: run {
                ageTextView.visibility = View.GONE
            }
        }
        followerCountTextView.visibility = View.VISIBLE
        // The follower count is shown for every book, as the plain number converted to text.
        followerCountTextView.text = book.latestFollowersCount.toString()
        book.description?.let {
            descriptionTextView.visibility = View.VISIBLE
            descriptionTextView.text = it
        }

        // GONE, unlike the INVISIBLE default, removes the button's space, so the views anchored
        // below it move up.
        if (book.petState == PetState.MISSING) {
            missingButton.visibility = View.VISIBLE
        } else {
            missingButton.visibility = View.GONE
        }

        // For the user's own book, the view-mode segment replaces the follow button; books of any
        // type other than PET use the "_2" variant images for both segment buttons.
        if (book.isMine) {
            segment.visibility = View.VISIBLE
            if (book.type != BookType.PET) {
                gridSegmentButton.setImageResource(R.drawable.raltetro_book_segment_tile_2)
                listSegmentButton.setImageResource(R.drawable.raltetro_book_segment_list_2)
            }
        } else {
            followButton.visibility = View.VISIBLE
            // The follow drawable differs for PET books and other books; on Lollipop and later it
            // gets the same ripple wrapping as the missing button.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val drawableRes = if (book.type == BookType.PET) R.drawable.raltetro_petbook_follow_button else R.drawable.raltetro_book_follow_button
                followButton.setImageDrawable(RippleDrawable(ColorStateList.valueOf(ContextCompat.getColor(followButton.context, R.color.colorPrimaryDark)),
                        ContextCompat.getDrawable(followButton.context, drawableRes), null))
            } else {
            if (book.type == BookType.PET) {
                    followButton.setImageResource(R.drawable.raltetro_petbook_follow_button)
                } else {
                    followButton.setImageResource(R.drawable.raltetro_book_follow_button)
                }
            }
            // The selected state mirrors whether the user already follows the book, and
            // onFollowAction reads it to decide the next request.
            followButton.isSelected = book.latestFollowed
        }
    }

    /**
     * Mode changes are ignored while the segment is not VISIBLE, so calls before bindBook, or for
     * someone else's book, leave the buttons untouched. Values other than the grid and list
     * constants also change nothing.
     */
    fun updateViewModeState(mode: Int) {
        if (segment.visibility == View.VISIBLE) {
            if (mode == BookPresenter.VIEWMODE_GRID) {
                listSegmentButton.isSelected = false
                gridSegmentButton.isSelected = true
            } else if (mode == BookPresenter.VIEWMODE_LIST) {
                listSegmentButton.isSelected = true
                gridSegmentButton.isSelected = false
            }
        }
    }

    /**
     * The other button is deselected and the presenter is notified before the tapped button is
     * marked selected. Tapping the already selected button still calls the presenter again.
     */
    private fun toggleSegment(button: ImageButton) {
        if (button == gridSegmentButton) {
            listSegmentButton.isSelected = false
            presenter.onSelectGridViewMode()
        } else if (button == listSegmentButton) {
            gridSegmentButton.isSelected = false
            presenter.onSelectListViewMode()
        }
        button.isSelected = true
    }

    /**
     * The request is the opposite of the current state: an unselected button asks to follow
     * (true). The flag flips only if the presenter returns true; a false result leaves the button
     * as it was.
     */
    private fun onFollowAction() {
        val follow = !followButton.isSelected
        if (presenter.onFollowAction(follow)) {
            followButton.isSelected = follow
        }
    }
}
