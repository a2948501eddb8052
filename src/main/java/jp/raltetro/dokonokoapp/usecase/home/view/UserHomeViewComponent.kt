/*
 * Builds the signed-in user's home screen with Anko: a pull-to-refresh scroll view holding a user
 * header, a "my books" area with a news balloon and cat image, a following-books area and a list
 * of menu cells. createView builds the tree and stores each view in the lateinit fields, and
 * loadView runs it and then wires the menu cells, so every bind method depends on loadView or
 * createView having run first. User actions go to HomePresenter, and data comes back through the
 * bind and update methods. endRefresh stops the spinner that a pull gesture starts.
 */
package jp.raltetro.dokonokoapp.usecase.home.view

import android.content.Context
import android.graphics.Color
import android.support.v4.widget.SwipeRefreshLayout
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.book.view.BookCoverIconView
import jp.raltetro.dokonokoapp.model.Activity
import jp.raltetro.dokonokoapp.model.Book
import jp.raltetro.dokonokoapp.model.User
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.usecase.home.domain.HomeInteractor
import jp.raltetro.dokonokoapp.usecase.home.presenter.HomePresenter
import jp.raltetro.dokonokoapp.user.view.BooksGridView
import jp.raltetro.dokonokoapp.user.view.UserHeaderView
import jp.raltetro.dokonokoapp.view.MenuCellView
import jp.raltetro.dokonokoapp.view.MenuHeaderView
import jp.raltetro.dokonokoapp.view.RoundedButton
import jp.raltetro.dokonokoapp.view.util.toPixel
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.imageView
import org.jetbrains.anko.margin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.support.v4.nestedScrollView
import org.jetbrains.anko.support.v4.swipeRefreshLayout

/**
 * Implements AnkoComponent for createView and HomeViewComponent for loadView, which is the entry
 * point that returns the finished screen.
 */
class UserHomeViewComponent(val presenter: HomePresenter) : AnkoComponent<UserHomeViewComponent>, HomeViewComponent {

    /**
     * These lateinit fields are assigned only while createView runs, so reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    private lateinit var userHeaderView: UserHeaderView

    /**
     * These three share one FrameLayout, and bindNewArrivedNews replaces their layout params to
     * stack the balloon above the header with the cat overlapping it.
     */
    private lateinit var bookMenuHeader: MenuHeaderView
    private lateinit var newsPopupTextView: TextView
    private lateinit var newsCatImageView: ImageView
    private lateinit var myBooksGridView: BooksGridView

    private lateinit var newBookButton: Button

    /**
     * The header, grid and button all start GONE, and bindFollowingBooks shows or hides them
     * together.
     */
    private lateinit var followingBooksHeader: View
    private lateinit var followingBooksGridView: BooksGridView
    private lateinit var moreFollowingBooksButton: Button

    /**
     * The menu cells get their click listeners in loadView, not in createView.
     */
    private lateinit var newsCell: View
    private lateinit var historyCell: View
    private lateinit var editProfileCell: View
    private lateinit var userSettingsCell: View
    private lateinit var rulebookCell: View
    private lateinit var qaCell: View
    private lateinit var aboutCell: View

    override fun loadView(context: Context): View {
        // createView must run first because the listeners below are set on fields that it assigns.
        val view = createView(AnkoContext.create(context, this))
        
        newsCell.setOnClickListener{ presenter.newsPressed() }
        historyCell.setOnClickListener{ presenter.historyPressed() }
        editProfileCell.setOnClickListener{ presenter.editProfilePressed() }
        userSettingsCell.setOnClickListener{ presenter.userSettingsPressed() }
        rulebookCell.setOnClickListener{ presenter.rulebookPressed() }
        qaCell.setOnClickListener{ presenter.qaPressed() }
        aboutCell.setOnClickListener{ presenter.aboutPressed() }
        
        return view
    }

    fun bindUser(user: User) {
        userHeaderView.bindUser(user)
    }

    fun updateUser(user: User) {
        userHeaderView.updateUser(user)
    }

    /**
     * Replaces the grid contents, passing the user's books plus a liked-books cover as an extra
     * item. A new cover view is made on each call, and tapping it calls onFavoriteBookSelected
     * instead of onBookSelected.
     */
    fun bindUserBooks(books: List<Book>) {

        val likedBookCover = BookCoverIconView(myBooksGridView.context, BookCoverIconView.STYLE_TITLE).apply {
            setTextGravity(Gravity.CENTER_HORIZONTAL)
            setTitle(Resource.loadString(R.string.liked_book))
            setImageResource(R.drawable.raltetro_bookcover_liked)
            setOnClickListener { presenter.onFavoriteBookSelected() }
        }
        myBooksGridView.setBooks(books, listOf(likedBookCover))
    }

    fun bindFollowingBooks(books: List<Book>) {
        // The min keeps subList in range when fewer books arrive than the limit. If the limit were
        // 4 and 7 books came in, books 0 to 3 are shown and the more button appears. With exactly
        // 4 books, the button stays hidden.
        followingBooksGridView.setBooks(books.subList(0, Math.min(HomeInteractor.COUNT_FOLLOWING_BOOKS, books.size)))
        // An empty list hides the whole section, including its header, as well as the grid.
        if (books.isEmpty()) {
            followingBooksHeader.visibility = View.GONE
            followingBooksGridView.visibility = View.GONE
            moreFollowingBooksButton.visibility = View.GONE
        } else {
            followingBooksHeader.visibility = View.VISIBLE
            followingBooksGridView.visibility = View.VISIBLE
            val showingMoreButton = books.size > HomeInteractor.COUNT_FOLLOWING_BOOKS
            moreFollowingBooksButton.visibility = if (showingMoreButton) View.VISIBLE else View.GONE
        }
    }

    /**
     * A non-null news item shows the balloon, and its height decides where the header and cat go.
     * Null restores the layout that createView built.
     */
    fun bindNewArrivedNews(news: Activity?) {
        if (news != null) {
            newsCatImageView.setImageResource(R.drawable.raltetro_news_cat_waking)
            newsPopupTextView.text = news.description
            newsPopupTextView.visibility = View.VISIBLE

            // Measures the balloon at the same 260 width it is given in createView, with unbounded
            // height, so that measuredHeight is known before the next layout pass.
            val widthSpec = View.MeasureSpec.makeMeasureSpec(260.toPixel(), View.MeasureSpec.EXACTLY)
            val heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            newsPopupTextView.measure(widthSpec, heightSpec)

            // Pushes the header down by the balloon's height so the balloon sits in the space
            // above it.
            bookMenuHeader.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                setMargins(0, newsPopupTextView.measuredHeight, 0, 10.toPixel())
            }
            newsCatImageView.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                // Places the cat's top 64 units above the balloon's bottom edge. If the balloon
                // measures 200 px and 64.toPixel() gives 128 px, the top margin is 72 px. A short
                // balloon can make this margin negative.
                setMargins(0, newsPopupTextView.measuredHeight - 64.toPixel(), 16.toPixel(), 0)
                gravity = Gravity.RIGHT
            }
        } else {
            // Without news, the cat sleeps, the balloon is removed from layout and the header
            // returns to a fixed 27 top margin.
            newsCatImageView.setImageResource(R.drawable.raltetro_news_cat_sleeping)
            newsPopupTextView.visibility = View.GONE

            bookMenuHeader.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                setMargins(0, 27.toPixel(), 0, 10.toPixel())
            }
            newsCatImageView.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                setMargins(0, 0, 16.toPixel(), 0)
                gravity = Gravity.RIGHT
            }
        }
        
        // The tag carries the news item, or null, to the balloon's click listener, which reads it
        // back with a safe cast.
        newsPopupTextView.tag = news
    }

    /**
     * The refresh spinner is started by the pull gesture and is cleared only here.
     */
    fun endRefresh() {
        swipeRefreshLayout.isRefreshing = false
    }

    override fun createView(ui: AnkoContext<UserHomeViewComponent>) = with(ui) {
        swipeRefreshLayout = swipeRefreshLayout {
            // A pull gesture calls presenter.onRefresh, and the spinner keeps running until
            // endRefresh is called.
            setOnRefreshListener { presenter.onRefresh() }
            
            nestedScrollView {
                backgroundColor = Color.WHITE
                
                verticalLayout {

                    // Bottom padding keeps the last menu cell clear of whatever the
                    // app_bottom_padding dimension reserves at the screen's bottom.
                    bottomPadding = dimen(R.dimen.app_bottom_padding)

                    userHeaderView = ankoView({ UserHeaderView(it, presenter, UserHeaderView.MODE_ACCOUNT_USER) }) {
                        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    }

                    // MyBook Header + NewsCatImage
                    frameLayout {
                        // This top margin of 27 is the same value that the no-news branch of
                        // bindNewArrivedNews restores.
                        bookMenuHeader = ankoView({ MenuHeaderView(it) }) {
                            setText(R.string.mybook)
                        }.lparams(matchParent, wrapContent) {
                            setMargins(0, dip(27), 0, dimen(R.dimen.menu_header_vertical_margin))
                        }

                        // The balloon starts GONE and only becomes visible when bindNewArrivedNews
                        // receives news.
                        newsPopupTextView = textView {
                            padding = 0
                            backgroundResource = R.drawable.raltetro_news_balloon
                            visibility = View.GONE
                            gravity = Gravity.CENTER_VERTICAL
                            setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font).toFloat())
                            // Passes the Activity stored in the tag, and the safe cast gives null
                            // when no news has been bound.
                            setOnClickListener { v ->
                                presenter.latestNewsPressed(v.tag as? Activity)
                            }
                        }.lparams(dip(260), wrapContent) {
                            // The right margin of 56 keeps the balloon to the left of the cat
                            // image, which is also right-aligned.
                            setMargins(dip(16), 0, dip(56), 0)
                            gravity = Gravity.RIGHT
                        }

                        newsCatImageView = imageView {
                            id = R.id.home_news_cat_image_view
                            setImageResource(R.drawable.raltetro_news_cat_sleeping)
                        }.lparams(wrapContent, wrapContent) {
                            setMargins(0, 0, dip(16), 0)
                            gravity = Gravity.RIGHT
                        }
                    }.lparams(matchParent, wrapContent)

                    // Taps on book covers go to presenter.onBookSelected with the tapped cover,
                    // while the liked cover added in bindUserBooks has its own listener.
                    myBooksGridView = ankoView({ BooksGridView(it) }) {
                        id = R.id.home_mybook_container_view

                        textGravity = Gravity.CENTER_HORIZONTAL

                        setOnBookClickListener { cover -> presenter.onBookSelected(cover) }

                    }.lparams(matchParent, wrapContent)

                    // Unlike the following-books button, this button is always visible.
                    newBookButton = ankoView({ RoundedButton(it) }) {
                        setOnClickListener { presenter.newBookPressed() }
                        setText(R.string.mybook_create)

                    }.lparams(dimen(R.dimen.menu_button_width), wrapContent) {
                        gravity = Gravity.CENTER_HORIZONTAL
                        margin = dip(8)
                    }

                    // Hidden until bindFollowingBooks receives a non-empty list.
                    followingBooksHeader = ankoView({ MenuHeaderView(it) }) {
                        id = R.id.home_following_book_header_view
                        visibility = View.GONE
                        setText(R.string.following_book)

                    }.lparams(matchParent, wrapContent) {
                        setMargins(0, dip(8), 0, dip(8))
                    }

                    followingBooksGridView = ankoView({ BooksGridView(it) }) {
                        id = R.id.home_following_book_container_view
                        textGravity = Gravity.CENTER_HORIZONTAL
                        visibility = View.GONE
                        setOnBookClickListener { b -> presenter.onFollowingBookSelected(b) }

                    }.lparams(matchParent, wrapContent)

                    // Shown only when there are more following books than
                    // HomeInteractor.COUNT_FOLLOWING_BOOKS.
                    moreFollowingBooksButton = ankoView({ RoundedButton(it) }) {
                        setOnClickListener { presenter.onFollowingBooksPressed() }
                        visibility = View.GONE
                        setText(R.string.see_more)

                    }.lparams(dimen(R.dimen.menu_button_width), wrapContent) {
                        gravity = Gravity.CENTER_HORIZONTAL
                        margin = dip(8)
                    }

                    // This header is not kept in a field because nothing changes it after
                    // creation.
                    ankoView({ MenuHeaderView(it) }) {
                        setText(R.string.menu_other)

                    }.lparams(matchParent, wrapContent) {
                        setMargins(0, dimen(R.dimen.menu_header_vertical_margin), 0, 0)
                    }

                    // No layout params are given here, so these cells use the defaults that
                    // ankoView applies inside the vertical layout.
                    newsCell = ankoView({ MenuCellView(it) }) {
                        setText(R.string.news)
                    }

                    historyCell = ankoView({ MenuCellView(it) }) {
                        setText(R.string.history)
                    }

                    editProfileCell = ankoView({ MenuCellView(it) }) {
                        setText(R.string.edit_profile)
                    }

                    userSettingsCell = ankoView({ MenuCellView(it) }) {
                        setText(R.string.user_settings)
                    }

                    rulebookCell = ankoView({ MenuCellView(it) }) {
                        setText(R.string.rulebook)
                    }

                    qaCell = ankoView({ MenuCellView(it) }) {
                        setText(R.string.q_and_a)
                    }

                    aboutCell = ankoView({ MenuCellView(it) }) {
                        setText(R.string.about_title)
                    }
                }.lparams(matchParent, wrapContent)
            }
        }
        // The refresh layout is the root view, and loadView returns it as the screen.
        swipeRefreshLayout
    }
}
