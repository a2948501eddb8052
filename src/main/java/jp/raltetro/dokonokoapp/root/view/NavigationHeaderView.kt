/*
 * Shows the navigation drawer header, rebuilding its content for either a signed-in account or a
 * visitor, and forwards taps to the presenter. updateWithAccount clears the frame and adds one of
 * two Anko layouts at a fixed height. For an account, bindAccount then finds views by the ids the
 * user layout assigned and fills them, so it must run only after that layout is attached. The
 * frame intercepts every touch, so its own click listener handles taps anywhere on the header.
 */
package jp.raltetro.dokonokoapp.root.view

import android.content.Context
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.account.model.UserAccountData
import jp.raltetro.dokonokoapp.root.presenter.MainPresenter
import jp.raltetro.dokonokoapp.view.URLImageView
import jp.raltetro.dokonokoapp.view.util.addRipple
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.margin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

/**
 * The presenter is the only receiver of header taps and is kept for the lifetime of the view.
 */
class NavigationHeaderView(context: Context,
                           val presenter: MainPresenter): FrameLayout(context) {

    init {
        addRipple()

        // Because onInterceptTouchEvent always returns true, this listener fires for taps on any
        // child in either layout.
        setOnClickListener {
            presenter.navigationHeaderTapped()
        }
    }

    // Keep touches from reaching the children so the whole header acts as one button
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return true
    }

    /**
     * A null account selects the visitor layout; each call replaces whatever layout was shown
     * before.
     */
    fun updateWithAccount(account: UserAccountData?) {
        // Without clearing first, repeated calls would stack layouts inside the frame, and the id
        // lookups in bindAccount could hit an older copy.
        removeAllViews()

        // Both layouts get the same parameters, so the header keeps one height whether or not
        // someone is signed in.
        val lp = FrameLayout.LayoutParams(matchParent, context.dimen(R.dimen.navigation_header_height))

        if (account != null) {
            val userProfileHeaderComponent = UserHeaderComponent()
            // The built view is added explicitly here; AnkoContext is used only to construct it.
            addView(userProfileHeaderComponent.createView(AnkoContext.create(context, this)), lp)

            // Must follow addView, because findViewById searches this frame's current children.
            bindAccount(account)

        } else {
            val visitorHeaderComponent = VisitorHeaderComponent()
            addView(visitorHeaderComponent.createView(AnkoContext.create(context, this)), lp)
        }
    }

    private fun bindAccount(account: UserAccountData) {
        val user = account.user

        // These casts throw if the ids are absent, which is why this is only called after the user
        // layout is added.
        val avatarImageView = findViewById(R.id.home_user_avatar_image_view) as URLImageView
        avatarImageView.loadUrl(user.avatarUrl)

        val userNameView = findViewById(R.id.home_user_name_text_view) as TextView
        userNameView.text = user.name

        val followingCountView = findViewById(R.id.home_user_following_count_text_view) as TextView
        // A null count leaves the text empty; otherwise the count is shown as a whole number via
        // toLong.
        followingCountView.text = user.followingCount?.toLong()?.toString()

        val placeView = findViewById(R.id.home_user_place_text_view) as TextView
        if (user.place != null) {
            placeView.visibility = View.VISIBLE
            placeView.text = user.place
        } else {
            // GONE frees the space, and since this view sits to the right of the following count,
            // nothing else shifts.
            placeView.visibility = View.GONE
        }
    }

    /**
     * Promotion layout for visitors, with a centered image and a sign-up message pinned to the
     * bottom; it assigns no ids.
     */
    private class VisitorHeaderComponent: AnkoComponent<NavigationHeaderView> {
        override fun createView(ui: AnkoContext<NavigationHeaderView>): View = with(ui) {
            relativeLayout {
                backgroundColor = ContextCompat.getColor(ctx, R.color.blue)
                padding = dip(8)

                imageView {
                    imageResource = R.drawable.raltetro_touroku_dog_cat
                }.lparams(wrapContent, wrapContent) {
                    addRule(RelativeLayout.CENTER_IN_PARENT)
                }

                textView {
                    // dimen returns pixels, so the size is set in PX units to avoid scaling it a
                    // second time.
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font).toFloat())
                    textColor = Color.WHITE
                    gravity = Gravity.CENTER
                    setText(R.string.signup_promotion)
                }.lparams(wrapContent, wrapContent) {
                    addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                    addRule(RelativeLayout.CENTER_HORIZONTAL)
                }
            }
        }
    }

    /**
     * Built from the bottom up: the following count is pinned to the bottom, the name sits above
     * it, the avatar above the name, and the place to the right of the count.
     */
    private class UserHeaderComponent: AnkoComponent<NavigationHeaderView> {
        override fun createView(ui: AnkoContext<NavigationHeaderView>): View = with(ui) {
            relativeLayout {
                backgroundColor = ContextCompat.getColor(ctx, R.color.blue)
                padding = dip(8)

                // The image view is created, given its id and placeholder, added, and then
                // receives RelativeLayout parameters.
                URLImageView(context).let {
                    it.id = R.id.home_user_avatar_image_view
                    it.setPlaceholder(R.drawable.raltetro_user_avatar_placeholder)
                    addView(it)
                    it.lparams(dimen(R.dimen.home_user_avatar_size), dimen(R.dimen.home_user_avatar_size)) {
                        setMargins(0, 0, 0, dip(8))
                        // This points at a view declared later; RelativeLayout resolves rules by
                        // id at layout time, so declaration order does not matter.
                        addRule(RelativeLayout.ABOVE, R.id.home_user_name_text_view)
                    }
                }

                textView {
                    id = R.id.home_user_name_text_view
                    textColor = Color.WHITE
                    singleLine = true
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.home_user_name_font).toFloat())
                }.lparams(matchParent, wrapContent) {
                    setMargins(dip(8), 0, 0, 0)
                    addRule(RelativeLayout.ABOVE, R.id.home_user_following_count_text_view)
                }

                textView {
                    id = R.id.home_user_following_count_text_view
                    singleLine = true
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font).toFloat())
                    setCompoundDrawablesWithIntrinsicBounds(R.drawable.raltetro_user_profile_header_book, 0, 0, 0)
                    compoundDrawablePadding = dip(4)
                }.lparams(wrapContent, wrapContent) {
                    margin = dip(8)
                    addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                }

                textView {
                    id = R.id.home_user_place_text_view
                    singleLine = true
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font).toFloat())
                    setCompoundDrawablesWithIntrinsicBounds(R.drawable.raltetro_user_profile_header_place, 0, 0, 0)
                    compoundDrawablePadding = dip(4)
                }.lparams(wrapContent, wrapContent) {
                    margin = dip(8)
                    addRule(RelativeLayout.RIGHT_OF, R.id.home_user_following_count_text_view)
                    addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                }
            }
        }
    }
}
