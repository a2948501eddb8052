/*
 * Builds a screen for sharing a post's photo with a comment to Facebook and Twitter. The views are
 * laid out in code with Anko, and toggle taps, the Share menu item, activity results and lifecycle
 * events are handed to a PostSharePresenter. The post id and photo URL are read from the launching
 * Intent on each access, and the comment is read live from the edit text. The presenter drives the
 * screen back through loadImage, updateFacebookState, updateTwitterState, updateShareEnabled and
 * showFacebookShareOption. The Share item's enabled state is kept in shareEnabled and only reaches
 * the menu when the options menu is rebuilt.
 */
package jp.raltetro.dokonokoapp.post.view

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView

import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.api.util.countCodePoints
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.module.facebook.FacebookInteractive
import jp.raltetro.dokonokoapp.post.presenter.PostSharePresenter
import jp.raltetro.dokonokoapp.view.ListDialog
import jp.raltetro.dokonokoapp.view.ModalActivity
import jp.raltetro.dokonokoapp.view.URLImageView
import jp.raltetro.dokonokoapp.view.util.ScreenInfo

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.editText
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.margin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.scrollView
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

class PostShareActivity : ModalActivity() {

    /**
     * One presenter lives with each activity instance; it receives this activity in viewCreated
     * and viewStarted.
     */
    internal val presenter = PostSharePresenter()

    val postId: Long
        get() {
            // Falls back to 0L when the extra is absent, so a missing id reads the same as an id
            // of 0.
            return intent.getLongExtra(EXTRA_POST_ID, 0L)
        }

    val imageURL: String
        get() {
            // Reads the extra on every access rather than caching it.
            return intent.getStringExtra(EXTRA_PHOTO_URL)
        }

    val comment: String
        get() {
            // Only usable after onCreate has assigned commentEditText; reading it earlier throws
            // because the field is lateinit.
            return commentEditText.text.toString()
        }

    /**
     * These lateinit views are all assigned inside the layout block in onCreate.
     */
    private lateinit var mediaImageView: URLImageView
    private lateinit var commentEditText: EditText
    private lateinit var commentCountTextView: TextView

    private lateinit var facebookTextView: TextView
    private lateinit var twitterTextView: TextView

    /**
     * Read by onCreateOptionsMenu; starting false keeps Share disabled until the presenter enables
     * it.
     */
    private var shareEnabled: Boolean = false

    // --- Lifecycle ---

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        scrollView {
            verticalLayout {

                // Making the container focusable in touch mode lets it hold focus itself, which
                // can keep the edit text from taking focus when the screen opens.
                setFocusable(true)
                setFocusableInTouchMode(true)

                relativeLayout {

                    backgroundColor = 0xffffffff.toInt()

                    // The image is square, with a side of 40% of the screen width; for example, a
                    // 1080 px screen gives 432 px.
                    val imageSize = (ScreenInfo.width * 0.4f).toInt()

                    mediaImageView = ankoView({ URLImageView(it) }) {
                        id = R.id.post_compose_image_view
                    }.lparams(imageSize, imageSize) {

                        margin = context.dip(10)
                    }

                    commentEditText = editText {

                        id = R.id.post_compose_edit_text
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font).toFloat())
                        hint = Resource.loadString(R.string.post_compose_comment_hint)
                        // A zero color replaces the edit text's default background with a
                        // transparent one.
                        backgroundColor = 0
                        gravity = Gravity.TOP
                    }.lparams(matchParent, matchParent) {
                        setMargins(0, context.dip(10), context.dip(10), context.dip(10))
                        // RIGHT_OF needs the image view's id, which is why that id is set when the
                        // image view is created.
                        addRule(RelativeLayout.RIGHT_OF, mediaImageView.id)
                    }

                    commentCountTextView = textView {
                        textColor = 0xff888888.toInt()
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font).toFloat())
                        // Starts at the full limit; afterTextChanged then replaces it with the
                        // remaining count.
                        text = LIMIT_COUNT_COMMENT.toString()
                    }.lparams(wrapContent, wrapContent) {
                        margin = context.dip(10)
                        addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                        addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                    }
                }.lparams(matchParent, context.dip(180))


                linearLayout {

                    frameLayout {

                        // -0x1 is 0xffffffff, the same opaque white used for the block above.
                        backgroundColor = -0x1

                        facebookTextView = textView(R.string.facebook) {

                            setOnClickListener {
                                // Selection flips locally first and the new state is passed on;
                                // the presenter can still overwrite it through
                                // updateFacebookState.
                                isSelected = !isSelected
                                presenter.onClickFacebook(isSelected)
                            }

                            setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font).toFloat())
                            setTextColor(ContextCompat.getColorStateList(this@PostShareActivity, R.color.raltetro_post_button_color))

                            setCompoundDrawablesWithIntrinsicBounds(R.drawable.raltetro_post_facebook_button_drawables,
                                                                    0, 0, 0)
                            compoundDrawablePadding = dip(8)
                        }.lparams(wrapContent, wrapContent) {
                            gravity = Gravity.CENTER
                            padding = dip(12)
                        }
                    }.lparams(width = 0, height = wrapContent) {
                        weight = 1f
                        // With width 0 and weight 1 on both cells, each takes half the row; this 1
                        // dp right margin leaves a thin gap between them.
                        setMargins(0, 0, dip(1), 0)
                    }

                    frameLayout {

                        backgroundColor = -0x1

                        twitterTextView = textView(R.string.twitter) {

                            setOnClickListener {
                                isSelected = !isSelected
                                // Same toggle pattern as Facebook; the presenter can reset it
                                // through updateTwitterState.
                                presenter.onClickTwitter(isSelected)
                            }

                            setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font).toFloat())
                            setTextColor(ContextCompat.getColorStateList(this@PostShareActivity, R.color.raltetro_post_button_color))

                            setCompoundDrawablesWithIntrinsicBounds(R.drawable.raltetro_post_twitter_button_drawables,
                                                                    0, 0, 0)
                            compoundDrawablePadding = dip(8)

                        }.lparams(wrapContent, wrapContent) {
                            gravity = Gravity.CENTER
                            padding = dip(12)
                        }
                    }.lparams(width = 0, height = wrapContent) {
                        weight = 1f
                    }
                }.lparams(matchParent, wrapContent) {
                    // The 1 dp top margin separates the toggle row from the comment block.
                    setMargins(0, dip(1), 0, 0)
                }
            }
        }

        commentEditText.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                // Shows the limit minus countCodePoints of the text, so the value goes negative
                // past the limit; for example, 120 gives -4.
                commentCountTextView.text = "${LIMIT_COUNT_COMMENT - countCodePoints(s.toString())}"
            }
        })


        title = Resource.loadString(R.string.post_share_photo)

        // Called only after every lateinit view is assigned, so the presenter can call back into
        // loadImage or the update methods right away.
        presenter.viewCreated(this)
    }

    override fun onStart() {
        super.onStart()
        // Unlike onResume and later, onStart passes the activity to the presenter again.
        presenter.viewStarted(this)
    }

    override fun onResume() {
        super.onResume()
        presenter.viewResumed()
    }

    override fun onPause() {
        super.onPause()
        presenter.viewPaused()
    }

    override fun onStop() {
        super.onStop()
        presenter.viewStopped()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_done, menu)

        val done = menu.findItem(R.id.done)
        done.title = Resource.loadString(R.string.share)
        // Applies the flag set by updateShareEnabled each time the menu is built.
        done.isEnabled = shareEnabled

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.done -> {

                // Returning true marks the tap as handled, so it does not fall through to the
                // superclass.
                presenter.onShare()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Every request code is passed through unfiltered, leaving the presenter to pick out its
        // own results.
        presenter.onActivityResult(requestCode, resultCode, data)
    }


    fun loadImage(url: String) {
        mediaImageView.loadUrl(url)
    }

    fun updateFacebookState(enabled: Boolean) {
        facebookTextView.isSelected = enabled
    }

    fun updateTwitterState(enable: Boolean) {
        twitterTextView.isSelected = enable
    }

    fun updateShareEnabled(enabled: Boolean) {
        shareEnabled = enabled
        // invalidateOptionsMenu causes onCreateOptionsMenu to run again, and that is the only
        // place where shareEnabled reaches the menu item.
        invalidateOptionsMenu()
    }

    fun showFacebookShareOption() {

        val dialog = ListDialog.instance(
                list = listOf(Resource.loadString(R.string.share_facebook_option_everyone),
                               Resource.loadString(R.string.share_facebook_option_friends),
                               Resource.loadString(R.string.share_facebook_option_me)),
                title = Resource.loadString(R.string.share_facebook_option_title),
                message = Resource.loadString(R.string.share_facebook_option))

        // which is the tapped list index, matching the list order above: 0 is everyone, 1 is
        // friends and 2 is me; any other index maps to DEFAULT.
        dialog.callback = { which ->

            val audience = when (which) {
                0 -> FacebookInteractive.PublishAudience.EVERYONE
                1 -> FacebookInteractive.PublishAudience.FRIENDS
                2 -> FacebookInteractive.PublishAudience.ME
                else -> FacebookInteractive.PublishAudience.DEFAULT
            }

            presenter.onSelectFacebookOption(audience)
        }

        dialog.show(supportFragmentManager, "")
    }

    companion object {

        /**
         * Used both for the counter's starting text and for computing the remaining count as the
         * comment changes.
         */
        val LIMIT_COUNT_COMMENT = 116
        /**
         * Intent extra keys read by postId and imageURL; the launching code has to put its values
         * under these names.
         */
        val EXTRA_POST_ID = "postId"
        val EXTRA_PHOTO_URL = "photoUrl"
    }
}
