/*
 * Shows one book as a screen: a collapsing app bar holding the cover and icon, and a swipe-refresh
 * list of the book's posts below it. Lifecycle, menu, refresh and paging events are handed to
 * BookPresenter, which gets this activity in viewCreated. The presenter's view surface is the set
 * of public setters plus the AdditionalLoadableView overrides, and these write into whichever
 * posts adapter is current. The app bar's scroll offset decides whether the large book icon or the
 * compact toolbar is shown. Two flags keep a second fade or slide from starting while one is still
 * running.
 */
package jp.raltetro.dokonokoapp.book.view

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.design.widget.CollapsingToolbarLayout
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.AnimationUtils
import android.view.animation.ScaleAnimation
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import android.widget.TextView

import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.api.model.ScaleClass
import jp.raltetro.dokonokoapp.api.util.scaleUrlBy
import jp.raltetro.dokonokoapp.book.presenter.BookPresenter
import jp.raltetro.dokonokoapp.missing.view.MissingBoardActivity
import jp.raltetro.dokonokoapp.model.Book
import jp.raltetro.dokonokoapp.model.BookType
import jp.raltetro.dokonokoapp.model.Post
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.post.view.PostsView
import jp.raltetro.dokonokoapp.usecase.allposts.presenter.AllPostsPresenter
import jp.raltetro.dokonokoapp.user.view.UsersListActivity
import jp.raltetro.dokonokoapp.view.AdditionalLoadableView
import jp.raltetro.dokonokoapp.view.URLImageView
import jp.raltetro.dokonokoapp.view.util.ScreenInfo
import jp.raltetro.dokonokoapp.view.util.scrollToBottomListener

import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.toast

/**
 * Paging is keyed by post id. lastQuery gives the id of the last shown post as the cursor, and the
 * other overrides forward to the current adapter or to PostsView.
 */
class BookActivity : AppCompatActivity(), AdditionalLoadableView<Long, List<Post>> {

    private lateinit var toolIconImageView: URLImageView
    private lateinit var toolTagTitleTextView: TextView
    private lateinit var toolTitleTextView: TextView
    private lateinit var toolSubtitleTextView: TextView
    private lateinit var collapsingToolbarLayout: CollapsingToolbarLayout
    private lateinit var coverImageView: URLImageView
    private lateinit var iconImageView: URLImageView
    private lateinit var toolbar: Toolbar
    private lateinit var iconView: View
    /**
     * Created with the activity. The same instance is given to the initial adapter and to every
     * adapter that changeViewMode builds later.
     */
    private val presenter = BookPresenter()

    private val strings = Resource

    private lateinit var listContainer: FrameLayout

    private lateinit var postsView: PostsView

    /**
     * Set when an icon fade starts and cleared only in that animation's onAnimationEnd. While it
     * is true, show/hide calls and the whole offset listener do nothing.
     */
    private var isAnimatingBookIcon: Boolean = false
    /**
     * Same guard for the toolbar transition. It is cleared only when the toolbar icon's animation
     * ends, not when the title's animation ends.
     */
    private var isAnimatingToolbar: Boolean = false

    /**
     * Starts in list mode. Property initializers run in declaration order, so presenter must stay
     * declared above this line or the adapter would receive it uninitialised. The interface type
     * is cast to RecyclerView.Adapter wherever it is attached.
     */
    private var adapter: BookPostsAdapter = BookPostsListAdapter(presenter, this)

    /**
     * Each getter reads the intent again on every access. bookId is 0 when the extra is absent.
     * bookType is declared non-null, so EXTRA_BOOK_TYPE must be supplied: a null from
     * getStringExtra fails when the getter is read.
     */
    val bookId: Long get() = intent.getLongExtra(EXTRA_BOOK_ID, 0)
    val bookIdentifier: String? get() = intent.getStringExtra(EXTRA_BOOK_IDENTIFIER)
    val bookType: String get() = intent.getStringExtra(EXTRA_BOOK_TYPE)
    val bookTag: String? get() = intent.getStringExtra(EXTRA_BOOK_TAG)

    /**
     * Reads the current adapter, so after a view-mode switch it returns the list copied into the
     * new adapter.
     */
    val posts: List<Post> get() = adapter.items

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_book)

        // Size the app bar so the cover keeps its original aspect ratio at full screen width
        val scale = dimen(R.dimen.book_cover_original_height).toFloat() / dimen(R.dimen.book_cover_original_width).toFloat()
        // For example, an original cover of 640×360 gives scale 0.5625. On a 1080 px wide screen
        // the bar becomes 607 px, because 607.5 is truncated by toInt.
        val coverSize = (ScreenInfo.width.toFloat() * scale).toInt()

        val appBarLayout = findViewById<AppBarLayout>(R.id.app_bar_layout)
        appBarLayout.layoutParams.height = coverSize
        appBarLayout.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
                if(!isAnimatingBookIcon){
                    // verticalOffset is 0 when the bar is fully expanded and grows more negative
                    // as it collapses; dip(-30) converts to pixels, so -90 at density 3. At -60 px
                    // the big icon and expanded toolbar are kept, and at -100 px they switch to
                    // the compact toolbar. While an icon fade runs, nothing is checked until the
                    // next offset callback.
                    if(dip(-30) <= verticalOffset){
                        showBookIcon()
                        expandToolbar()
                    } else if(verticalOffset < dip(-30)){
                        hideBookIcon()
                        collapseToolbar()
                    }
                }
            }
        })

        collapsingToolbarLayout = findViewById(R.id.collapsing_toolbar_layout)

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        // Clears the action bar's own title so only the custom title views are drawn.
        title = null

        toolIconImageView = findViewById<URLImageView>(R.id.book_icon_tool_image_view)
        // Starts GONE, not INVISIBLE. That lets expandToolbar in onCreate pass its visibility
        // check and run, leaving these views INVISIBLE and the title in its expanded position.
        toolIconImageView.visibility = View.GONE

        toolTitleTextView = findViewById(R.id.tool_title_text_view)
        toolSubtitleTextView = findViewById(R.id.tool_subtitle_text_view)
        toolTagTitleTextView = findViewById(R.id.tool_tag_title_text_view)

        // Sizes are set in sp here, so they scale with the user's font setting. The tag title is
        // the largest of the three.
        toolTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        toolSubtitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        toolTagTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)

        coverImageView = findViewById(R.id.cover_image_view)

        iconView = findViewById(R.id.book_icon_view)
        iconImageView = findViewById(R.id.book_icon_image_view)

        listContainer = findViewById(R.id.list_container)

        // PostsView gets its own AllPostsPresenter, but its list is wired to this activity's
        // adapter and presenter. Reaching the bottom asks for the next page, and a pull asks for a
        // refresh.
        postsView = PostsView(this, AllPostsPresenter()).apply {
            recyclerView.adapter = this@BookActivity.adapter as RecyclerView.Adapter<*>
            recyclerView.layoutManager = LinearLayoutManager(this@BookActivity)
            recyclerView.addOnScrollListener(recyclerView.scrollToBottomListener {
                this@BookActivity.presenter.onAdditionalLoad()
            })
            // The spinner's resting position is half the large icon size plus 8dp; with an 80dp
            // icon that is 40dp + 8dp = 48dp. The pull must travel 120dp to trigger a refresh.
            swipeRefreshLayout.setProgressViewOffset(false, 0, context.dimen(R.dimen.book_icon_size_large) / 2 + context.dip(8))
            swipeRefreshLayout.setDistanceToTriggerSync(context.dip(120))
            swipeRefreshLayout.setOnRefreshListener(object: SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    this@BookActivity.presenter.onRefresh()
                }
            })
        }

        listContainer.addView(postsView)

        // Runs before the presenter is told the view exists, so the toolbar is already in its
        // expanded state when the first data arrives.
        expandToolbar()
        presenter.viewCreated(this)
    }

    override fun onStart() {
        super.onStart()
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

    override fun onDestroy() {
        // The presenter is disposed before super.onDestroy, while the views it may touch still
        // exist.
        presenter.viewDisposed()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        presenter.onCreateOptionMenu(menu)
        // mutate() gives this toolbar its own copy of the overflow drawable, so the tint does not
        // spread to other users of the same drawable. updateMenu triggers this method again, which
        // reapplies the presenter's colour.
        toolbar.overflowIcon?.mutate()?.apply {
            setColorFilter(presenter.onPaintOptionMenu(), PorterDuff.Mode.SRC_IN)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId) {
            R.id.book_action_delete -> {
                presenter.onDeleteBookAction()
                true
            }
            // The home arrow simply finishes this activity rather than navigating to a parent. Ids
            // not matched here fall through to super.
            android.R.id.home -> {
                finish()
                true
            }
            R.id.book_action_qr_code -> {
                presenter.onGenerateQRCode()
                true
            }
            R.id.book_action_show_user -> {
                presenter.onUserTapped()
                true
            }
            R.id.book_action_missing_guide -> {
                presenter.onMissingGuideAction()
                true
            }
            R.id.book_action_create_missing_board -> {
                presenter.onCreateMissingBoardAction()
                true
            }
            R.id.book_action_edit_profile -> {
                presenter.onBookEditAction()
                true
            }
            R.id.book_action_revert_memorial_book -> {
                presenter.onRevertMemorialBookAction()
                true
            }
            R.id.book_action_share -> {
                presenter.onShareBook()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    fun setTitle(title: String) {
        toolTitleTextView.text = title
    }

    /**
     * Tag books show "#name" in the large tag title. Every other type shows the plain name in the
     * subtitle.
     */
    fun setBook(book: Book) {
        adapter.book = book
        if(book.type == BookType.TAG){
            toolTagTitleTextView.text = "#${book.name}"
        } else {
            toolSubtitleTextView.text = book.name
        }
    }

    /**
     * The replacement adapter takes over the old one's book, items and isEnded, so the list
     * content and the end-of-paging state survive the switch. Any mode other than grid or list
     * throws.
     */
    fun changeViewMode(mode: Int) {
        val current = adapter

        adapter = when(mode){
            BookPresenter.VIEWMODE_GRID -> BookPostsGridAdapter(presenter)
            BookPresenter.VIEWMODE_LIST -> BookPostsListAdapter(presenter, this)
            else -> throw IllegalStateException("")
        }
        adapter.book = current.book
        adapter.items = current.items
        adapter.isEnded = current.isEnded

        postsView.recyclerView.adapter = adapter as RecyclerView.Adapter<*>
    }

    /**
     * Null when the list is empty, which means there is no paging cursor yet.
     */
    override val lastQuery: Long? get() = adapter.items.lastOrNull()?.postId

    override fun setItems(items: List<Post>) {
        adapter.items = items
    }

    override fun addItems(items: List<Post>) {
        adapter.addItems(items)
    }

    override fun setIsEnded(ended: Boolean) {
        adapter.isEnded = ended
    }

    override fun reload() {
        adapter.reload()
    }

    override fun reset(){
        adapter.clear()
    }

    override fun refreshDidEnd() {
        postsView.endRefresh()
    }

    /**
     * Linear scan over the current items; it returns true at the first matching id.
     */
    fun hasPost(postId: Long): Boolean {
        adapter.items.forEach {
            if(it.postId == postId){
                return true
            }
        }
        return false
    }

    /**
     * Replaces the first post with the same id in a copy of the list, then reloads. If no post
     * matches, it does nothing and evaluates to null.
     */
    fun updatePost(post: Post) =
        adapter.items.find { it.postId == post.postId }?.let {
            adapter.items = ArrayList(adapter.items).apply {
                this[indexOf(it)] = post
            }.toList()
            reload()
        }

    fun setToolbarTint(color: Int) {
        // Both the collapsed toolbar and the status bar area take this colour once the bar has
        // scrolled up.
        collapsingToolbarLayout.setContentScrimColor(color)
        collapsingToolbarLayout.setStatusBarScrimColor(color)
    }

    fun setUpIndicator(resId: Int) {
        supportActionBar?.also {
            it.setDisplayHomeAsUpEnabled(true)

            // On Lollipop and newer, the indicator is wrapped in a RippleDrawable with a
            // colorPrimaryDark ripple and no mask. Older versions use the plain resource. Nothing
            // happens if there is no support action bar.
            if(Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT){
                it.setHomeAsUpIndicator(
                        RippleDrawable(
                                ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorPrimaryDark)),
                                ContextCompat.getDrawable(this, resId),
                                null))
            } else {
                it.setHomeAsUpIndicator(resId)
            }
        }
    }

    fun updateMenu() {
        invalidateOptionsMenu()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        presenter.onReceiveResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // When the presenter refuses, the back press is swallowed and the activity stays open.
        if(presenter.canBack()){
            super.onBackPressed()
        }
    }

    fun setCoverImage(resId: Int) {
        coverImageView.setImageResource(resId)
    }

    fun setCoverImage(url: String) {
        // Requests the S720 scaled variant of the cover through scaleUrlBy instead of the raw URL.
        coverImageView.loadUrl(url?.let { it.scaleUrlBy(ScaleClass.S720) })
    }

    /**
     * The big icon and the toolbar icon always load the same URL in the same shape, so the two
     * stay consistent across collapse and expand.
     */
    fun setIconImage(url: String, rounded: Boolean) {
        if(!rounded){
            iconImageView.loadUrl(url)
            toolIconImageView.loadUrl(url)
        } else {
            iconImageView.loadUrlAsRounded(url)
            toolIconImageView.loadUrlAsRounded(url)
        }
    }

    fun showError(text: String) {
        RaltetroApp.toast(text)
    }

    fun showFollowers(bookId: Long) {
        startActivity(Intent(this, UsersListActivity::class.java).apply {
            putExtra(UsersListActivity.EXTRA_BOOK_ID, bookId)
        })
    }

    fun showMissingBoard(bookId: Long) {
        startActivity(Intent(this, MissingBoardActivity::class.java).apply {
            putExtra(MissingBoardActivity.EXTRA_BOOK_ID, bookId)
        })
    }

    /**
     * Shares the URL as plain text through the system chooser, titled with the share action's
     * label.
     */
    fun showShareMenu(url: String) {
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_TEXT, url)
                .setType("text/plain"),
                strings.loadString(R.string.book_action_share)))
    }

    /**
     * Runs only when no icon fade is active and the icon is not already INVISIBLE. Visibility
     * changes only at the end, so the icon stays drawn while it fades out.
     */
    private fun hideBookIcon(){
        if(!isAnimatingBookIcon){
            if(iconView.visibility != View.INVISIBLE){
                isAnimatingBookIcon = true
                AnimationUtils.loadAnimation(this, R.anim.fade_scale_out).apply {
                    setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationRepeat(animation: Animation?) {}
                        override fun onAnimationStart(animation: Animation?) {}
                        override fun onAnimationEnd(animation: Animation?) {
                            iconView.visibility = View.INVISIBLE
                            isAnimatingBookIcon = false
                        }
                    })
                }.also {
                    iconView.startAnimation(it)
                }
            }
        }
    }

    /**
     * Mirror of hideBookIcon. The icon becomes VISIBLE only once the fade-in has finished.
     */
    private fun showBookIcon(){
        if(!isAnimatingBookIcon){
            if(iconView.visibility != View.VISIBLE){
                isAnimatingBookIcon = true
                AnimationUtils.loadAnimation(this, R.anim.fade_scale_in).apply {
                    setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationRepeat(animation: Animation?) {}
                        override fun onAnimationStart(animation: Animation?) {}
                        override fun onAnimationEnd(animation: Animation?) {
                            iconView.visibility = View.VISIBLE
                            isAnimatingBookIcon = false
                        }
                    })
                }.also {
                    iconView.startAnimation(it)
                }
            }
        }
    }

    /**
     * Runs only when the toolbar icon is not yet VISIBLE and no toolbar transition is active. Only
     * the icon animation has a listener, so the icon, subtitle and tag title all become VISIBLE,
     * and the flag clears, when that one animation ends.
     */
    private fun collapseToolbar(){
        if(toolIconImageView.visibility != View.VISIBLE && !isAnimatingToolbar){
            isAnimatingToolbar = true
            val iconAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_scale_in)
            val textAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_slide_up)

            // Moves the title from 35dp left and 8dp down back to its laid-out position.
            // fillBefore applies that starting offset immediately, so there is no jump.
            val translateAnimation = TranslateAnimation(Animation.ABSOLUTE, dip(-35).toFloat(),
                    Animation.RELATIVE_TO_SELF, 0f, Animation.ABSOLUTE, dip(8).toFloat(),
                    Animation.RELATIVE_TO_SELF, 0f)

            // The title shrinks from 1.2 to 1.0 while it moves, which reverses expandToolbar.
            val scaleAnimation = ScaleAnimation(1.2f, 1.0f, 1.2f, 1.0f)

            val titleAnimation = AnimationSet(this, null).apply {
                addAnimation(translateAnimation)
                addAnimation(scaleAnimation)
                duration = 250
                fillBefore = true
            }

            iconAnimation.setAnimationListener(object: Animation.AnimationListener{
                override fun onAnimationRepeat(animation: Animation?) {}

                override fun onAnimationStart(animation: Animation?) {}

                override fun onAnimationEnd(animation: Animation?) {
                    toolIconImageView.visibility = View.VISIBLE
                    toolSubtitleTextView.visibility = View.VISIBLE
                    toolTagTitleTextView.visibility = View.VISIBLE
                    isAnimatingToolbar = false
                }
            })

            toolIconImageView.startAnimation(iconAnimation)
            toolSubtitleTextView.startAnimation(textAnimation)
            toolTagTitleTextView.startAnimation(textAnimation)
            toolTitleTextView.startAnimation(titleAnimation)
        }
    }

    private fun expandToolbar(){
        // Runs only when the toolbar icon is not already INVISIBLE and no transition is active. It
        // also runs from GONE, which is how the first call in onCreate gets through.
        if(toolIconImageView.visibility != View.INVISIBLE && !isAnimatingToolbar){
            isAnimatingToolbar = true

            val iconAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_scale_out)
            val textAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_slide_down)

            val translateAnimation = TranslateAnimation(Animation.RELATIVE_TO_SELF, 0F,
                    Animation.ABSOLUTE, dip(-35).toFloat(), Animation.RELATIVE_TO_SELF, 0f,
                    Animation.ABSOLUTE, dip(8).toFloat())

            val scaleAnimation = ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f)

            val titleAnimation = AnimationSet(this, null).apply {
                addAnimation(translateAnimation)
                addAnimation(scaleAnimation)
                duration = 250
                // fillAfter keeps the title 35dp left, 8dp down and at scale 1.2 after the
                // animation. That end state is exactly where collapseToolbar's animation starts.
                fillAfter = true
            }

            iconAnimation.setAnimationListener(object: Animation.AnimationListener{
                override fun onAnimationRepeat(animation: Animation?) {}

                override fun onAnimationStart(animation: Animation?) {}

                override fun onAnimationEnd(animation: Animation?) {
                    toolIconImageView.visibility = View.INVISIBLE
                    toolSubtitleTextView.visibility = View.INVISIBLE
                    toolTagTitleTextView.visibility = View.INVISIBLE
                    isAnimatingToolbar = false
                }
            })

            toolIconImageView.startAnimation(iconAnimation)
            toolSubtitleTextView.startAnimation(textAnimation)
            toolTagTitleTextView.startAnimation(textAnimation)
            toolTitleTextView.startAnimation(titleAnimation)
        }
    }

    /**
     * The QR screen gets the same "#" prefix for tag books that setBook uses. The user name may be
     * null when the book has no user.
     */
    fun showQRCode(url: String, book: Book) {
        startActivity(Intent(this, BookQRCodeActivity::class.java)
                .putExtra(BookQRCodeActivity.EXTRA_BOOK_URL, url)
                .putExtra(BookQRCodeActivity.EXTRA_BOOK_NAME, if(book.type == BookType.TAG){
                    "#${book.name}"
                } else {
                    book.name
                })
                .putExtra(BookQRCodeActivity.EXTRA_BOOK_TYPE, book.type)
                .putExtra(BookQRCodeActivity.EXTRA_USER_NAME, book.user?.name)
                .putExtra(BookQRCodeActivity.EXTRA_BOOK_ICON_URL, book.iconUrl)
                .putExtra(BookQRCodeActivity.EXTRA_PET_GENDER, book.gender))
    }

    fun showFeedBack(msg: String) {
        // Uses the activity's own toast. showError goes through the app-level helper instead.
        toast(msg)
    }

    companion object {

        /**
         * Keys that callers must use when building the intent that opens this screen.
         */
        val EXTRA_BOOK_ID = "bookId"
        val EXTRA_BOOK_IDENTIFIER = "bookIdentifier"
        val EXTRA_BOOK_TYPE = "bookType"
        val EXTRA_BOOK_TAG = "bookTag"
    }
}
