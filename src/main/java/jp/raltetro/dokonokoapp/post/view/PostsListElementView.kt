/*
 * Shows one post as a card in a list, with a header of book chips, a square photo or video, a
 * footer with user, date, like count and action buttons, and a comment list. `createView` builds
 * the view tree once, and the constructor then wires the touch and click handlers. `load` first
 * calls `reset` and then fills every part from a `Post`; `update` refreshes only the like state.
 * User actions go to `PostViewPresenter`, which calls back into the `open*`/`show*` methods; those
 * methods start activities through a weakly held `FragmentActivity`. The heart animations are
 * tracked in `heartAnimations` so that `reset` can cancel them when the view is reused.
 */
package jp.raltetro.dokonokoapp.post.view

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat
import android.support.v4.view.animation.PathInterpolatorCompat
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.ScaleAnimation
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import java.io.File
import java.lang.ref.WeakReference
import java.util.HashSet

import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.account.domain.BlockFilter
import jp.raltetro.dokonokoapp.account.view.AccountNavigationPopupActivity
import jp.raltetro.dokonokoapp.account.view.AccountNavigationView
import jp.raltetro.dokonokoapp.api.model.ScaleClass
import jp.raltetro.dokonokoapp.api.util.formatRelative
import jp.raltetro.dokonokoapp.api.util.scaleUrlBy
import jp.raltetro.dokonokoapp.book.view.BookActivity
import jp.raltetro.dokonokoapp.model.BookType
import jp.raltetro.dokonokoapp.model.Post
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.post.model.CommentRepresentation
import jp.raltetro.dokonokoapp.post.model.EditingPost
import jp.raltetro.dokonokoapp.post.presenter.PostViewPresenter
import jp.raltetro.dokonokoapp.user.view.UserActivity
import jp.raltetro.dokonokoapp.view.BottomSheet
import jp.raltetro.dokonokoapp.view.util.ImageLoader
import jp.raltetro.dokonokoapp.view.util.ScreenInfo
import jp.raltetro.dokonokoapp.view.util.addCircleRipple
import jp.raltetro.dokonokoapp.view.util.addHashTagLinks
import jp.raltetro.dokonokoapp.view.util.addLink
import jp.raltetro.dokonokoapp.view.util.addRipple
import jp.raltetro.dokonokoapp.view.util.progress
import jp.raltetro.dokonokoapp.view.util.toPixel

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.below
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.alignParentTop
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.imageButton
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.leftOf
import org.jetbrains.anko.margin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.toast
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent
import org.parceler.Parcels

class PostsListElementView : FrameLayout, AnkoComponent<PostsListElementView> {

    /**
     * Created with this view, so the presenter can call back into the navigation and feedback
     * methods below; it also receives the like, comment, more and attach/detach events.
     */
    internal val presenter: PostViewPresenter = PostViewPresenter(this)

    private lateinit var bookHeaderView: PostHeaderView
    private lateinit var postImageView: PostImageView
    private lateinit var postFooterView: ViewGroup
    private lateinit var commentListView: ViewGroup
    private lateinit var _contentView: ViewGroup

    internal lateinit var likeButton: ImageButton

    internal lateinit var likeButtonParent: FrameLayout

    /**
     * Held weakly so a list cell does not keep its activity alive; every method that goes through
     * `activity` does nothing once the reference is cleared.
     */
    private val refParent: WeakReference<FragmentActivity>
    internal val strings = Resource

    /**
     * Animation sets that are still running, added by both heart animations and cancelled and
     * cleared in `reset`.
     */
    internal var heartAnimations = HashSet<Animation>(0)

    /**
     * Book ids the host does not want shown in the header; if every book of a post is in this set,
     * the header is hidden.
     */
    var exclusionBookIdsInHeader: Set<Long> = emptySet()

    constructor(context: Context, parent: FragmentActivity): super(context) {
        refParent = WeakReference(parent)
        // `createView` must run first because it assigns every `lateinit` view used below,
        // including `likeButton` and `likeButtonParent` through `PostFooterUI`; touching them
        // earlier would throw `UninitializedPropertyAccessException`.
        addView(createView(AnkoContext.create(context, this)))
        // Touches on the photo go to `PostTouchListener`, which gets this view so it can reach the
        // presenter and the heart animation.
        postImageView.setOnTouchListener(PostTouchListener(this, context))
        postImageView.setIsRoundedCorner(false)

        // The selected state is not changed here; it comes only from `load` and `update`, so the
        // button flips once the presenter's result is applied.
        likeButton.setOnClickListener { view ->
            val button = view as ImageButton
            // Tapping an already liked post only replays the animation
            if (!button.isSelected) {
                presenter.onLikeAction(true)
            }
            startHeartButtonAnimation()
        }
        // Found by id because the footer buttons are descendants of this view, added through
        // `PostFooterUI` in `createView`.
        findViewById<ImageButton>(R.id.post_footer_comment_button).setOnClickListener {
            presenter.onClickComment()
        }
        findViewById<ImageButton>(R.id.post_footer_more_button).setOnClickListener {
            presenter.onClickMoreContext()
        }
    }

    /**
     * Bitmap currently shown by the image view, or null while nothing is loaded.
     */
    val postImage: Bitmap?
        get() = postImageView.bitmap

    private val activity: FragmentActivity?
        get() = refParent.get()

    fun load(data: Post) {
        // The view is reused for other posts, so the old headers, comments, video state and
        // animations are cleared before anything new is added.
        reset()
        presenter.post = data

        // The header is hidden when the post has no books or all of them are excluded
        val ommitBookHeader = data.books?.map { it.id }?.toSet()?.let { exclusionBookIdsInHeader.containsAll(it) } ?: true
        if (ommitBookHeader) {
            bookHeaderView.visibility = GONE
        }
        else {
            bookHeaderView.visibility = VISIBLE
            // One chip per book, with its name and icon, laid out in `PostHeaderView`; a tap opens
            // that book through `PostBookClickListener`.
            data.books?.forEach { book ->
                val headerElement = BookHeaderElement()
                val header = headerElement.createView(AnkoContext.create(context, Unit))
                header.findViewById<TextView>(R.id.book_header_text_view).text = book.name
                ImageLoader.load(book.iconUrl, header.findViewById<ImageView>(R.id.book_header_image_view))

                header.setPadding(0,
                        header.context.dimen(R.dimen.book_header_padding_top),
                        0,
                        header.context.dimen(R.dimen.book_header_padding_bottom)
                )
                val layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
                layoutParams.rightMargin = header.context.dimen(R.dimen.book_header_margin_item)
                header.layoutParams = layoutParams
                val listener = PostBookClickListener(book, this)
                header.setOnClickListener(listener)
                bookHeaderView.addView(header)
            }
        }

        // The video flag is set only when `videoUrl` is non-null; an empty string turns it off.
        // Otherwise the false value from `reset` stays.
        data.videoUrl?.let { videUrl ->
            postImageView.setIsVideo(videUrl.isNotEmpty())
            postImageView.getContentVideoView()?.videoUri = videUrl
        }

        // Requests the S720-scaled image URL and passes 720 as the target size; a null `imageUrl`
        // is passed on as null.
        postImageView.getContentView().loadUrlForSize(data.imageUrl?.scaleUrlBy(ScaleClass.S720), 720)

        val userText = postFooterView.findViewById<TextView>(R.id.post_footer_user_text_view)
        // Cleared first because `reset` does not touch the footer, so a post without a user would
        // otherwise keep the previous user's name and click handler.
        userText.text = null
        userText.setOnClickListener(null)
        data.user?.let { user ->
            userText.text = user.name
            val listener = PostUserClickListener(user, userText, this, data)
            userText.setOnClickListener(listener)
        }
        val dateText = postFooterView.findViewById<TextView>(R.id.post_footer_date_text_view)
        dateText.text = data.createdAt?.formatRelative()

        // The date and like texts start as INVISIBLE in `PostFooterUI` and are revealed here once
        // they have values.
        dateText.visibility = View.VISIBLE

        val likeText = postFooterView.findViewById<TextView>(R.id.post_footer_like_text_view)
        likeText.text = data.latestLikeCount.toString()
        likeText.visibility = View.VISIBLE

        likeButton.isSelected = data.latestLiked

        val commentView = commentListView

        // The post's own text is shown as the first comment row, prefixed with the poster's name.
        // For "alice" and "hi", the text is "alice hi", with "alice" linked to the user and any
        // hashtags linked to tag books.
        data.comment?.let { comment ->
            val commentElement = CommentCellUI().createView(AnkoContext.create(commentView.context, this))
            val commentText = commentElement.findViewById<TextView>(R.id.comment_text_view)
            commentText.text = StringBuilder().append(StringBuilder().append(data.user!!.name).append(" ").toString()).append(comment).toString()
            commentText.addLink(data.user!!.name!!,
                    PostUserSelectAction(comment, commentView, this, data))
            commentText.addHashTagLinks(PostTagSelectAction(comment, commentView, this, data))

            val params = LinearLayout.LayoutParams(wrapContent, wrapContent)
            params.topMargin = (commentElement.context.dimen(R.dimen.comment_margin))
            commentElement.layoutParams = params
            commentView.addView(commentElement)
        }

        // The "all comments" row appears only when the count is above 2, for example 3. It is 48dp
        // high, with a separator at the top and a top margin only when the post's own text row
        // exists above it, and it always has a separator at the bottom.
        if (2 < data.commentCount!!) {
            val hasOriginalComment = data.comment?.let { true } ?: false

            commentView.frameLayout {
                if (hasOriginalComment) {
                    view {
                        backgroundColor = ContextCompat.getColor(context, R.color.separator)
                    }.lparams(matchParent, dip(1), PostImageTopLayout)
                }

                textView {
                    addRipple(false)
                    text = strings.loadString(R.string.post_all_comments, data.commentCount!!)
                    setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
                    textColor = Color.GRAY
                    gravity = Gravity.CENTER

                    // Told whether the post's own text exists so it can be passed on when the
                    // comments screen opens.
                    val listener = PostCommentClickListener(hasOriginalComment, this@PostsListElementView, data)
                    setOnClickListener(listener)
                }.lparams(matchParent, matchParent)

                view {
                    backgroundColor = ContextCompat.getColor(context, R.color.separator)
                }.lparams(matchParent, dip(1), PostImageBottomLayout)

                layoutParams = LinearLayout.LayoutParams(matchParent, context.dip(48)).apply {
                    if (hasOriginalComment) topMargin = context.dimen(R.dimen.comment_margin)
                }
            }

        }

        // Latest comments from users removed by `BlockFilter`, matched through
        // `PostCommentUserIdSelector`, are not shown. Each remaining comment becomes a "name text"
        // row with the name and hashtags linked.
        data.latestComments?.let { comments ->
            for (comment in BlockFilter().exec(comments, PostCommentUserIdSelector)) {
                val commentElement = CommentCellUI().createView(AnkoContext.create(commentView.context, this))
                val commentText = commentElement.findViewById<TextView>(R.id.comment_text_view)
                commentText.text = comment.user.name + " " + comment.text
                commentText.addLink(comment.user.name!!, PostCommentUserSelectAction(comment, commentView, this, data))
                commentText.addHashTagLinks(PostCommentTagSelectAction(comment, commentView, this, data))

                val params = LinearLayout.LayoutParams(wrapContent, wrapContent)
                params.topMargin = (commentElement.context.dimen(R.dimen.comment_margin))
                commentElement.layoutParams = params
                commentView.addView(commentElement)
            }

            // Counts every row added so far, including the post's own text and the "all comments"
            // row, so the divider is inserted at index 0 above all of them. This check runs only
            // when `latestComments` is non-null.
            if (commentView.childCount > 0) {
                val divider = View(commentView.context)
                val paramsDivider = LinearLayout.LayoutParams(matchParent, 1.toPixel())

                divider.backgroundColor = ContextCompat.getColor(divider.context, R.color.separator)
                divider.layoutParams = paramsDivider

                commentView.addView(divider, 0)
            }
        }
    }

    /**
     * Only the like count and button state change, so the list can refresh after a like without
     * rebuilding headers, image or comments.
     */
    fun update(data: Post) {
        val likeText = postFooterView.findViewById<TextView>(R.id.post_footer_like_text_view)
        likeText.text = data.latestLikeCount.toString()
        likeText.visibility = View.VISIBLE

        likeButton.isSelected = data.latestLiked
    }

    fun runVideo() {
        postImageView.playVideo()
    }

    fun pauseVideo() {
        postImageView.pauseVideo()
    }

    /**
     * Removes the dynamic rows and clears the video URI. Cancelling the running heart animations
     * stops animations left over from the previous post on a reused view.
     */
    fun reset() {
        bookHeaderView.removeAllViews()
        postImageView.reset()
        commentListView.removeAllViews()

        postImageView.setIsVideo(false)
        postImageView.getContentVideoView()?.apply {
            videoUri = null
        }

        for (animation in heartAnimations) {
            animation.cancel()
        }
        heartAnimations.clear()
    }

    /**
     * Finishes the host only when it is a single-post screen (`PostActivity` or
     * `PostsPagerActivity`); in any other host this does nothing.
     */
    fun close() {
        if (activity is PostActivity || activity is PostsPagerActivity) {
            activity?.finish()
        }
    }

    /**
     * Attach and detach are forwarded so the presenter follows the view's time on screen.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        presenter.onViewAttached()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        presenter.onViewDetached()
    }

    /**
     * `imageFile` is passed as its path string, and both URLs are passed so the viewer gets the
     * post URL and the default URL.
     */
    fun openViewer(imageUrl: String, defaultUrl: String, imageFile: File) {
        val intent = Intent(context, PostImageViewerActivity::class.java)
                .putExtra(PostImageViewerActivity.EXTRA_POST_URL, imageUrl)
                .putExtra(PostImageViewerActivity.EXTRA_DEFAULT_URL, defaultUrl)
                .putExtra(PostImageViewerActivity.EXTRA_POST_FILE, imageFile.toString())
        // On API 21 and up, the image URL is used as the shared-element transition name. It is set
        // on `postImageView` and also passed to the viewer, so both screens use the same name for
        // the photo in the scene transition.
        if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
            val transitionName = imageUrl
            intent.putExtra(PostImageViewerActivity.EXTRA_TRANSITION_NAME, transitionName)
            postImageView.transitionName = transitionName
            activity?.apply {
                val options = ActivityOptions.makeSceneTransitionAnimation(this, postImageView, transitionName)
                startActivity(intent, options.toBundle())
            }
        } else {
            activity?.startActivity(intent)
        }
    }

    /**
     * Returns the result of `startActivity`, or null when the activity is gone.
     */
    fun openBookView(bookId: Long, bookType: String) = activity?.run {
        val intent = Intent(context, BookActivity::class.java)
                .putExtra(BookActivity.EXTRA_BOOK_ID, bookId)
                .putExtra(BookActivity.EXTRA_BOOK_TYPE, bookType)
        startActivity(intent)
    }

    /**
     * Opens a book by hashtag, marking the book type as `BookType.TAG`.
     */
    fun openBookView(tag: String) = activity?.run {
        val intent = Intent(context, BookActivity::class.java)
                .putExtra(BookActivity.EXTRA_BOOK_TAG, tag)
                .putExtra(BookActivity.EXTRA_BOOK_TYPE, BookType.TAG)
        startActivity(intent)
    }

    fun openUserView(userId: Long) = activity?.run {
        val intent = Intent(context, UserActivity::class.java)
                .putExtra(UserActivity.EXTRA_USER_ID, userId)
        startActivity(intent)
    }

    /**
     * `putExtra` returns a non-null Intent, so the `?: run` branch runs only when
     * `originalComment` is null. The boolean extra tells the receiver whether the Parceler-wrapped
     * comment is present.
     */
    fun openCommentsView(postId: Long, isMyPost: Boolean, originalComment: CommentRepresentation?) {
        val intent = Intent(context, PostCommentsActivity::class.java)
                .putExtra(PostCommentsActivity.EXTRA_POST_ID, postId)
                .putExtra(PostCommentsActivity.EXTRA_IS_MY_POST, isMyPost)

        originalComment?.let { comment ->
            intent.putExtra(PostCommentsActivity.EXTRA_HAS_ORIGINAL_COMMENT, true)
                    .putExtra(PostCommentsActivity.EXTRA_ORIGINAL_COMMENT, Parcels.wrap(comment))
        } ?: run {
            intent.putExtra(PostCommentsActivity.EXTRA_HAS_ORIGINAL_COMMENT, false)
        }
        activity?.startActivity(intent)
    }

    /**
     * The editing state is wrapped with Parceler, so `EditingPost` must be a Parceler-annotated
     * type.
     */
    fun showEditView(data: EditingPost) {
        activity?.startActivity(
                Intent(activity, PostComposeActivity::class.java)
                        .putExtra(PostComposeActivity.EXTRA_EDITING_POST, Parcels.wrap(data))
        )
    }

    fun showShareView(postId: Long, photoURL: String) {
        activity?.startActivity(
                Intent(activity, PostShareActivity::class.java)
                        .putExtra(PostShareActivity.EXTRA_POST_ID, postId)
                        .putExtra(PostShareActivity.EXTRA_PHOTO_URL, photoURL)
        )
    }

    /**
     * The sheet lists options built from the three flags through `MoreMenuAdapter`; the fragment
     * tag is empty.
     */
    fun showMoreMenu(isMyPost: Boolean, isFollowing: Boolean, isLiked: Boolean) {
        BottomSheet(MoreMenuAdapter(this, isMyPost, isFollowing, isLiked)).show(activity?.supportFragmentManager, "")
    }

    /**
     * Shares only the URL as plain text through the system chooser.
     */
    fun showShareMenu(shareURL: String) {
        activity?.startActivity(
                Intent.createChooser(Intent(Intent.ACTION_SEND)
                        .putExtra(Intent.EXTRA_TEXT, shareURL)
                        .setType("text/plain"),
                        strings.loadString(R.string.post_action_introduce))
        )
    }

    fun showShareMenu(media: File, text: String, mime: String) {
        val fileUri = Uri.fromFile(media)
        activity?.startActivity(
                Intent.createChooser(Intent(Intent.ACTION_SEND).setData(fileUri)
                        .setType(mime)
                        .putExtra(Intent.EXTRA_TEXT, text)
                        .putExtra(Intent.EXTRA_STREAM, fileUri),
                        strings.loadString(R.string.post_action_introduce_image))
        )
    }

    /**
     * `to` is parsed as the SENDTO target URI, and the subject and body are passed as standard
     * extras.
     */
    fun report(to: String, subject: String, body: String) {
        activity?.startActivity(
                Intent(Intent.ACTION_SENDTO, Uri.parse(to))
                        .putExtra(Intent.EXTRA_SUBJECT, subject)
                        .putExtra(Intent.EXTRA_TEXT, body)
        )
    }

    /**
     * The step is sent as its enum ordinal, so the popup must read it with the same enum order;
     * the result comes back to the host activity under `requestCode`.
     */
    fun showAccountNavigation(page: AccountNavigationView.Step, reason: String, requestCode: Int) {
        activity?.startActivityForResult(
                Intent(activity, AccountNavigationPopupActivity::class.java)
                        .putExtra(AccountNavigationPopupActivity.EXTRA_STEP, page.ordinal)
                        .putExtra(AccountNavigationPopupActivity.EXTRA_REASON, reason),
                requestCode
        )
    }

    /**
     * Forwards to the `progress` helper on the activity; this does nothing when the activity is
     * gone.
     */
    fun showProgress(show: Boolean) = activity?.run {
        progress(show)
    }

    fun showFeedBack(txt: String) {
        activity?.toast(txt)
    }

    /**
     * Builds the content tree once, in this order: header, photo, footer, comments. The rows
     * inside the header and comments are added later by `load`.
     */
    override fun createView(ui: AnkoContext<PostsListElementView>): View = with(ui) {
        verticalLayout {
            backgroundColor = Color.WHITE
            // The 40dp bottom padding leaves a gap between cards.
            setPadding(0, 0, 0, dip(40))
        }.also { _contentView = it }
        bookHeaderView = PostHeaderView(ctx)
        bookHeaderView.backgroundColor = ContextCompat.getColor(ctx, R.color.headerBackground)
        bookHeaderView.setPadding(
                bookHeaderView.context.dimen(R.dimen.book_header_margin_left),
                bookHeaderView.context.dimen(R.dimen.book_header_margin_top),
                bookHeaderView.context.dimen(R.dimen.book_header_margin_right),
                bookHeaderView.context.dimen(R.dimen.book_header_margin_bottom)
        )
        // Minimum header height is the icon size plus the outer margins and the chip's own top and
        // bottom padding, so an empty header still keeps the height of one chip row.
        val margin =
                bookHeaderView.context.dimen(R.dimen.book_header_margin_top) +
                        bookHeaderView.context.dimen(R.dimen.book_header_margin_bottom) +
                        bookHeaderView.context.dimen(R.dimen.book_header_padding_top) +
                        bookHeaderView.context.dimen(R.dimen.book_header_padding_bottom)
        bookHeaderView.minimumHeight = (bookHeaderView.context.dimen(R.dimen.book_header_image_size) + margin)
        bookHeaderView.layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)

        postImageView = PostImageView(ctx)
        // Height equals screen width, which makes the photo area square.
        postImageView.setLayoutParams(matchParent, ScreenInfo.width)


        // `PostFooterUI` also assigns `likeButton` and `likeButtonParent` on the owner, which is
        // why it needs this view as its owner.
        postFooterView = PostFooterUI().createView(AnkoContext.create(ctx, owner))
        postFooterView.layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent).also {
            it.margin = postFooterView.context.dimen(R.dimen.footer_margin)
        }

        commentListView = CommentListUI().createView(AnkoContext.create(ctx, owner))
        commentListView.layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent).apply {
            setMargins(
                    commentListView.context.dimen(R.dimen.comment_margin),
                    0,
                    commentListView.context.dimen(R.dimen.comment_margin),
                    commentListView.context.dimen(R.dimen.comment_margin)
            )
        }

        _contentView.addView(bookHeaderView)
        _contentView.addView(postImageView)
        _contentView.addView(postFooterView)
        _contentView.addView(commentListView)

        _contentView
    }

    /**
     * `point` is the touch position in this view's pixels. The heart is placed with its top-left
     * corner 88dp up and left of that point; at a density of 3, a tap at (300, 400) gives margins
     * of (36, 136).
     */
    internal fun startHeartAnimation(point: Pair<Int, Int>) {
        val heartAnimView = ImageView(context).also { view ->
            view.setImageResource(R.drawable.raltetro_heart_transparent)
        }
        heartAnimView.layoutParams = FrameLayout.LayoutParams(wrapContent, wrapContent).also {
            it.setMargins(point.first - context.dip(88), point.second - context.dip(88), 0, 0)
        }
        addView(heartAnimView)

        val duration = 700L
        // Grows from 1% to 85% around its own center while fading from opaque to transparent, each
        // with its own curve.
        val scaleAnimation = ScaleAnimation(0.01f, 0.85f, 0.01f, 0.85f,
                ScaleAnimation.RELATIVE_TO_SELF,
                0.5f,
                ScaleAnimation.RELATIVE_TO_SELF,
                0.5f).also {
            it.interpolator = PathInterpolatorCompat.create(0.5f, 0f, 0.2f, 1f)
        }
        val alphaAnimation = AlphaAnimation(1f, 0f).also {
            it.interpolator = PathInterpolatorCompat.create(1.0f, 0.13f, 0.59f, 1f)
        }
        // Passing `false` lets the scale and the alpha keep their own interpolators. The 700ms
        // duration set on the group applies to both, and `fillAfter` keeps the faded end state
        // until `StartHeartAnimationListener` acts on it.
        val animationSet = AnimationSet(false).also {
            it.fillBefore = true
            it.fillAfter = true
            it.duration = duration
            it.addAnimation(scaleAnimation)
            it.addAnimation(alphaAnimation)
            it.setAnimationListener(StartHeartAnimationListener(this, duration, scaleAnimation, alphaAnimation, heartAnimView))
        }
        heartAnimView.animation = animationSet
        animationSet.start()

        // Tracked so that `reset` can cancel the animation if the view is reused before it ends.
        heartAnimations.add(animationSet)
    }

    /**
     * Same heart as the tap animation, but placed at the center of the like button's frame at
     * button size. It scales to 125%, so it grows past the button's bounds.
     */
    private fun startHeartButtonAnimation() {
        val heartAnimView = ImageView(context).also { view ->
            view.setImageResource(R.drawable.raltetro_heart_transparent)
        }
        heartAnimView.layoutParams = FrameLayout.LayoutParams(
                heartAnimView.context.dimen(R.dimen.footer_button_size),
                heartAnimView.context.dimen(R.dimen.footer_button_size)
        ).also {
            it.gravity = Gravity.CENTER
        }
        heartAnimView.scaleType = ImageView.ScaleType.CENTER_INSIDE
        likeButtonParent.addView(heartAnimView)

        val duration = 700L
        val scaleAnimation = ScaleAnimation(0.01f, 1.25f, 0.01f, 1.25f,
                ScaleAnimation.RELATIVE_TO_SELF,
                0.5f,
                ScaleAnimation.RELATIVE_TO_SELF,
                0.5f).also {
            it.interpolator = PathInterpolatorCompat.create(0.5f, 0f, 0.2f, 1f)
        }
        val alphaAnimation = AlphaAnimation(1f, 0f).also {
            it.interpolator = PathInterpolatorCompat.create(1.0f, 0.13f, 0.59f, 1f)
        }
        val animationSet = AnimationSet(false).also {
            it.fillBefore = true
            it.fillAfter = true
            it.duration = duration
            it.addAnimation(scaleAnimation)
            it.addAnimation(alphaAnimation)
            // The listener gets the image view so it can act on it when the animation ends.
            it.setAnimationListener(StartHeartButtonAnimationListener(this, duration, scaleAnimation, alphaAnimation, heartAnimView))
        }
        heartAnimView.animation = animationSet
        animationSet.start()

        heartAnimations.add(animationSet)
    }

    /**
     * Builds the footer with `RelativeLayout` rules from right to left. The more button sits at
     * the top right, the comment button to its left, and the like button's frame to the left of
     * that. The date and like count sit in a row below the more button.
     */
    internal class PostFooterUI : AnkoComponent<PostsListElementView> {
        override fun createView(ui: AnkoContext<PostsListElementView>): ViewGroup = with(ui) {
            relativeLayout {
                textView {
                    addRipple(false)
                    id = R.id.post_footer_user_text_view
                    textColor = ContextCompat.getColor(ctx, R.color.blue)
                    // The size comes from a dimen in raw pixels, unlike the 13dip texts below.
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, context.dimen(R.dimen.footer_user_name_font_size).toFloat())
                }

                textView {
                    id = R.id.post_footer_date_text_view
                    setCompoundDrawablesWithIntrinsicBounds(R.drawable.raltetro_post_detail_date_mini, 0, 0, 0)
                    compoundDrawablePadding = dimen(R.dimen.footer_date_drawable_padding)
                    gravity = Gravity.CENTER_VERTICAL
                    // Hidden until `load` sets a value, so an empty date takes up space without
                    // showing anything.
                    visibility = View.INVISIBLE
                    setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
                }.lparams {
                    leftOf(R.id.post_footer_like_text_view)
                    below(R.id.post_footer_more_button)
                }
                textView {
                    id = R.id.post_footer_like_text_view
                    setCompoundDrawablesWithIntrinsicBounds(R.drawable.raltetro_post_detail_heart_mini, 0, 0, 0)
                    compoundDrawablePadding = dimen(R.dimen.footer_like_drawable_padding)
                    gravity = Gravity.CENTER_VERTICAL
                    visibility = View.INVISIBLE
                    setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
                }.lparams {
                    alignParentRight()
                    below(R.id.post_footer_more_button)
                }
                imageButton {
                    id = R.id.post_footer_more_button
                    imageResource = R.drawable.raltetro_post_detail_more
                    addCircleRipple()
                }.lparams(dimen(R.dimen.footer_button_size), dimen(R.dimen.footer_button_size)) {
                    alignParentRight()
                }
                imageButton {
                    id = R.id.post_footer_comment_button
                    imageResource = R.drawable.raltetro_post_detail_comment
                    addCircleRipple()
                }.lparams(dimen(R.dimen.footer_button_size), dimen(R.dimen.footer_button_size)) {
                    leftOf(R.id.post_footer_more_button)
                }

                // Wrapped in a frame so `startHeartButtonAnimation` can overlay the heart centered
                // on the button.
                ui.owner.likeButtonParent = frameLayout {

                    ui.owner.likeButton = imageButton {
                        id = R.id.post_footer_like_button
                        imageResource = R.drawable.raltetro_like_button
                        addCircleRipple()
                        this.isSelected = false
                    }.lparams(dimen(R.dimen.footer_button_size), dimen(R.dimen.footer_button_size)) {
                        gravity = Gravity.CENTER
                    }

                }.lparams {
                    leftOf(R.id.post_footer_comment_button)
                    alignParentTop()
                    // If the comment button is GONE, the frame is aligned to the parent instead of
                    // to it.
                    alignWithParent = true
                }
            }
        }
    }

    /**
     * An empty vertical container; `load` fills it with comment rows, the "all comments" row and
     * the divider, and `reset` empties it.
     */
    private class CommentListUI : AnkoComponent<PostsListElementView> {
        override fun createView(ui: AnkoContext<PostsListElementView>): ViewGroup {
            return ui.verticalLayout { }
        }
    }

    /**
     * One comment row: a single TextView with `comment_text_view` as its id, so `load` can find it
     * and set linked text. It uses the same pixel size as the footer user name.
     */
    private class CommentCellUI : AnkoComponent<PostsListElementView> {
        override fun createView(ui: AnkoContext<PostsListElementView>): View {
            return ui.textView {
                id = R.id.comment_text_view
                setTextSize(TypedValue.COMPLEX_UNIT_PX, context.dimen(R.dimen.footer_user_name_font_size).toFloat())
            }
        }
    }

}
