/*
 * Builds a user profile header in code with Anko: a relative layout holding a blocking notice,
 * avatar, name, following count, place, place notice and introduction, each placed by rules that
 * name sibling view ids. Taps on the avatar, name, following count and place go to the presenter.
 * After construction, bindUser fills the views from a User, updateUser refreshes only the
 * following count, and setBlocked toggles the blocking notice. The mode given at construction
 * decides which User field supplies the place text and whether the place notice can appear.
 */
package jp.raltetro.dokonokoapp.user.view

import android.content.Context
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.model.User
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.user.presenter.UserHeaderPresenter
import jp.raltetro.dokonokoapp.view.URLImageView
import jp.raltetro.dokonokoapp.view.util.addRipple
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.lparams
import org.jetbrains.anko.margin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

/**
 * Any mode value other than MODE_ACCOUNT_USER takes the same path as MODE_USER, because only
 * MODE_ACCOUNT_USER is ever compared against.
 */
class UserHeaderView(context: Context,
                     val presenter: UserHeaderPresenter,
                     val mode: Int = MODE_USER) : FrameLayout(context) {

    /**
     * Every view field is assigned inside init, so all of them are set before bindUser, updateUser
     * or setBlocked can run.
     */
    private lateinit var blockingHeaderView: TextView
    private lateinit var avatarImageView: URLImageView
    private lateinit var userNameTextView: TextView
    private lateinit var followingCountTextView: TextView
    private lateinit var placeTextView: TextView
    private lateinit var placeNoticeTextView: TextView
    private lateinit var introduceTextView: TextView

    init {
        relativeLayout {
            padding = dip(8)
            // Starts hidden and is shown only through setBlocked; the avatar and name use its id
            // in their BELOW rules.
            blockingHeaderView = textView {
                id = R.id.home_user_blocking_header_view
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                setTextColor(ContextCompat.getColor(context, R.color.magenda))
                visibility = View.GONE
                setText(R.string.user_blocking)
            }.lparams(wrapContent, wrapContent) {
                addRule(RelativeLayout.CENTER_HORIZONTAL)
                setMargins(0, 0, 0, dip(8))
            }
            // ankoView is needed to add the custom URLImageView to the DSL; it shows the
            // placeholder until bindUser loads a URL.
            avatarImageView = ankoView({ URLImageView(it) }) {
                id = R.id.home_user_avatar_image_view
                setPlaceholder(R.drawable.raltetro_user_avatar_placeholder)
                setOnClickListener { presenter.onAvatarPressed() }
            }.lparams(dimen(R.dimen.home_user_avatar_size),
                    dimen(R.dimen.home_user_avatar_size)) {
                addRule(RelativeLayout.BELOW, R.id.home_user_blocking_header_view)
            }
            // Width is matchParent, but with RIGHT_OF the avatar and an 8dp left margin, so it
            // takes the rest of the row beside the avatar.
            userNameTextView = textView {
                id = R.id.home_user_name_text_view
                singleLine = true
                // The size uses COMPLEX_UNIT_PX because Anko's dimen already returns pixels;
                // passing SP here would scale the value a second time.
                setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.home_user_name_font).toFloat())
                setOnClickListener { presenter.onNamePressed() }
            }.lparams(matchParent, wrapContent) {
                setMargins(dip(8), 0, 0, 0)
                addRule(RelativeLayout.RIGHT_OF, R.id.home_user_avatar_image_view)
                addRule(RelativeLayout.BELOW, R.id.home_user_blocking_header_view)
            }
            followingCountTextView = textView {
                id = R.id.home_user_following_count_text_view
                singleLine = true
                setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font).toFloat())
                setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.raltetro_user_profile_header_book, 0, 0, 0)
                compoundDrawablePadding = dip(4)
                this.addRipple()
                setOnClickListener { presenter.onFollowingBooksPressed() }
            }.lparams(wrapContent, wrapContent) {
                margin = dip(8)
                addRule(RelativeLayout.RIGHT_OF, R.id.home_user_avatar_image_view)
                addRule(RelativeLayout.BELOW, R.id.home_user_name_text_view)
            }
            // RIGHT_OF the following count and BELOW the name keeps place on the same row as the
            // count.
            placeTextView = textView {
                id = R.id.home_user_place_text_view
                singleLine = true
                setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font).toFloat())
                setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.raltetro_user_profile_header_place, 0, 0, 0)
                compoundDrawablePadding = dip(4)
                setOnClickListener { presenter.onPlacePressed() }
            }.lparams(wrapContent, wrapContent) {
                margin = dip(8)
                addRule(RelativeLayout.RIGHT_OF, R.id.home_user_following_count_text_view)
                addRule(RelativeLayout.BELOW, R.id.home_user_name_text_view)
            }
            // Stays hidden unless bindUser runs in account mode and the user's region has a state.
            placeNoticeTextView = textView {
                id = R.id.home_user_place_notice_text_view
                singleLine = true
                setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font_min).toFloat())
                setTextColor(Color.LTGRAY)
                visibility = View.GONE
            }.lparams(wrapContent, wrapContent) {
                addRule(RelativeLayout.RIGHT_OF, R.id.home_user_avatar_image_view)
                addRule(RelativeLayout.BELOW, R.id.home_user_place_text_view)
            }
            // BELOW the avatar with matchParent width, so the introduction spans the full header
            // width under the avatar row.
            introduceTextView = textView {
                id = R.id.home_user_introduce_text_view
                setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font).toFloat())
                visibility = View.GONE
            }.lparams(matchParent, wrapContent) {
                setMargins(0, dip(14), 0, dip(8))
                addRule(RelativeLayout.BELOW, R.id.home_user_avatar_image_view)
            }
            // Sets the inner layout's params for its FrameLayout parent: full width, with height
            // wrapping the content.
            layoutParams = FrameLayout.LayoutParams(matchParent, wrapContent)
        }
    }

    fun bindUser(user: User) {
        avatarImageView.loadUrl(user.avatarUrl)
        userNameTextView.text = user.name
        followingCountTextView.text = user.latestFollowingCount.toString()

        // In account mode the text comes from user.place; otherwise it comes from
        // user.region?.state. A null result hides the place view.
        val place = placeTextGetter()(user)
        placeTextView.text = place
        placeTextView.visibility = if (place == null) View.GONE else View.VISIBLE
        // The notice needs both account mode and a non-null region state; that check is what the
        // double-bang reads on the next line rely on.
        if (mode == MODE_ACCOUNT_USER && user.region?.state != null) {
            placeNoticeTextView.visibility = View.VISIBLE
            placeNoticeTextView.text = Resource.loadString(R.string.user_place_notice_format,
                    user.region!!.state!!)
        }

        introduceTextView.text = user.introduction
        introduceTextView.visibility = if (user.introduction == null) View.GONE else View.VISIBLE

        // Ripples are added only when the user is the viewer's own, matching which views are meant
        // to react visibly to taps.
        if (user.isMine) {
            avatarImageView.addRipple()
            userNameTextView.addRipple(false)
            placeTextView.addRipple(false)
        }
    }

    /**
     * Refreshes just the count text, leaving the avatar, name, place and introduction untouched.
     */
    fun updateUser(user: User) {
        followingCountTextView.text = user.latestFollowingCount.toString()
    }

    fun setBlocked(blocked: Boolean) {
        blockingHeaderView.visibility = if (blocked) View.VISIBLE else View.GONE
    }

    /**
     * Returns a lambda rather than a value, so bindUser applies it to the user it receives.
     */
    private fun placeTextGetter(): (User) -> String? {
        if (mode == MODE_ACCOUNT_USER) {
            return { it.place }
        }else {
            return { it.region?.state }
        }
    }

    companion object {
        val MODE_ACCOUNT_USER = 0
        var MODE_USER = 1
            private set
    }
}
