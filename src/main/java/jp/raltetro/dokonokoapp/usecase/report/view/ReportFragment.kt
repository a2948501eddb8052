/*
 * Builds a daily report screen in code with Anko: a pull-to-refresh, vertically scrolling column
 * holding a date line, hot posts, a featured item, three bookshelf sections (each a tappable
 * header over a cover strip), a video section, a poem and trivia. The fragment owns one
 * ReportPresenter. It forwards lifecycle callbacks and user taps to it, and exposes setDate, bind,
 * updateFont, endRefresh and showBookshelf for the presenter to push data and navigation back.
 * View references are nullable fields filled only in onCreateView, so each update method does
 * nothing until the views exist.
 */
package jp.raltetro.dokonokoapp.usecase.report.view

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.widget.NestedScrollView
import android.support.v4.widget.SwipeRefreshLayout
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.model.DailyReport
import jp.raltetro.dokonokoapp.usecase.bookcenter.view.BookCoversScrollView
import jp.raltetro.dokonokoapp.usecase.bookcenter.view.BookshelfActivity
import jp.raltetro.dokonokoapp.usecase.report.presenter.ReportPresenter

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.support.v4.UI
import org.jetbrains.anko.support.v4.nestedScrollView
import org.jetbrains.anko.support.v4.swipeRefreshLayout

class ReportFragment : Fragment() {

    /**
     * Created once per fragment instance and shared with the child views built in onCreateView, so
     * lifecycle events and taps inside those views reach the same object.
     */
    internal val presenter = ReportPresenter()


    /**
     * All view fields stay null until onCreateView assigns them; every later access uses a safe
     * call, so updates that arrive before the views exist are dropped silently.
     */
    private var background: FrameLayout? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var scrollView: NestedScrollView? = null
    private var dateTextView: TextView? = null
    private var hotPostsPageView: HotPostsView? = null
    private var featuredBookView: FeaturedBookView? = null
    private var newbieHeaderView: SummaryHeaderView? = null
    private var newbieContainerView: BookCoversScrollView? = null
    private var popularTagHeaderView: SummaryHeaderView? = null
    private var popularTagContainerView: BookCoversScrollView? = null
    private var recommendsHeaderView: SummaryHeaderView? = null
    private var recommendsContainerView: BookCoversScrollView? = null
    private var hotVideosHeaderView: SummaryHeaderView? = null
    private var hotVideoContainerView: HotVideoView? = null
    private var poemContainerView: PoemView? = null
    private var triviaContainerView: TriviaView? = null


    override fun onCreateView(
            inflater: LayoutInflater?,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View {
        // UI builds the hierarchy against this fragment's context, with nesting in the lambdas
        // deciding parent and child; .view returns the outer frame layout as the fragment's root.
        return UI {
            background = frameLayout {
                backgroundColor = ContextCompat.getColor(context, R.color.colorPrimary)

                swipeRefreshLayout = swipeRefreshLayout {
                    // A pull gesture only notifies the presenter; the spinner keeps showing until
                    // endRefresh clears isRefreshing.
                    setOnRefreshListener { presenter.onRefresh() }

                    scrollView = nestedScrollView {
                        // The 16dp top padding plus clipToPadding false leaves a gap above the
                        // first item at rest, while scrolled content still draws through the
                        // padded area instead of being cut off at it.
                        setPadding(0, dip(16), 0, 0)
                        setClipToPadding(false)

                        verticalLayout {
                            bottomPadding = dimen(R.dimen.app_bottom_padding)

                            // The 24dp bottom padding is set on the text view itself, because
                            // lparams returns the view and apply runs on it, not on the layout
                            // params.
                            dateTextView = textView {
                                textColor = Color.BLACK
                                typeface = Typeface.DEFAULT_BOLD
                                gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                // dimension resource is already in pixels
                                setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font).toFloat())
                            }.lparams(matchParent, wrapContent)
                                    .apply { setPadding(0, 0, 0, dip(24)) }

                            // HotPostsView and FeaturedBookView take the presenter through their
                            // constructors, while the cover strips and video view below receive it
                            // through a property.
                            hotPostsPageView = ankoView({ HotPostsView(it, presenter) }) {
                            }.lparams(matchParent, wrapContent)
                            featuredBookView = ankoView({ FeaturedBookView(it, presenter) }) {
                            }.lparams(matchParent, wrapContent)
                            newbieHeaderView = ankoView({ SummaryHeaderView(it) }) {
                                // The clicked view is cast back to read the bookshelfCode that
                                // bind stored; before bind runs the code is null and the tap does
                                // nothing.
                                setOnClickListener {
                                    (it as SummaryHeaderView).bookshelfCode?.let {
                                        presenter.onBookshelfPressed(it)
                                    }
                                }
                            }.lparams(matchParent, wrapContent)
                            // Each cover strip gets a fixed height from its own dimension
                            // resource, unlike the headers, which wrap their content.
                            newbieContainerView = ankoView({ BookCoversScrollView(it) }) {
                                // The label is required because inside this lambda a bare
                                // presenter refers to the BookCoversScrollView's own property, so
                                // this line would assign it to itself.
                                presenter = this@ReportFragment.presenter
                            }.lparams(matchParent, dimen(R.dimen.bookcenter_newbie_height))
                            popularTagHeaderView = ankoView({ SummaryHeaderView(it) }) {
                                setOnClickListener {
                                    (it as SummaryHeaderView).bookshelfCode?.let {
                                        presenter.onBookshelfPressed(it)
                                    }
                                }
                            }.lparams(matchParent, wrapContent)
                            popularTagContainerView = ankoView({ BookCoversScrollView(it) }) {
                                presenter = this@ReportFragment.presenter
                            }.lparams(matchParent, dimen(R.dimen.bookcenter_popular_tags_height))

                            recommendsHeaderView = ankoView({ SummaryHeaderView(it) }) {
                                        setOnClickListener {
                                            (it as SummaryHeaderView).bookshelfCode?.let {
                                                presenter.onBookshelfPressed(it)
                                            }
                                        }
                                    }.lparams(matchParent, wrapContent)
                            recommendsContainerView = ankoView({ BookCoversScrollView(it) }) {
                                presenter = this@ReportFragment.presenter
                            }.lparams(matchParent, dimen(R.dimen.bookcenter_recommends_height))

                            hotVideosHeaderView = ankoView({ SummaryHeaderView(it) }) {
                                // The video header carries no bookshelf code, so its tap goes to a
                                // separate presenter call.
                                setOnClickListener { presenter.onHotVideosPressed() }
                            }.lparams(matchParent, wrapContent)
                            hotVideoContainerView = ankoView({ HotVideoView(it) }) {
                                presenter = this@ReportFragment.presenter
                            }.lparams(matchParent, wrapContent)

                            poemContainerView = ankoView({ PoemView(it) }) {
                                // PoemView takes a Kotlin function rather than an OnClickListener,
                                // so a tap on it calls onPoemPressed.
                                clickListener = {
                                    presenter.onPoemPressed()
                                }
                            }.lparams(matchParent, wrapContent)

                            triviaContainerView = ankoView({ TriviaView(it) }) {
                            }.lparams(matchParent, wrapContent)
                        }.lparams(matchParent, wrapContent)
                    }
                }
            }
        }.view
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only the create and start callbacks pass the fragment to the presenter; resume, pause
        // and stop send no argument.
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
        super.onDestroy()
    }

    fun setDate(date: String) {
        dateTextView?.text = date
    }

    /**
     * Refreshes every section from one DailyReport. For each bookshelf section the header's text
     * and code are set alongside the strip's data, so a header tap opens the shelf whose covers
     * are shown under it.
     */
    fun bind(data: DailyReport) {
        hotPostsPageView?.bindHotPosts(data.hotPosts)
        featuredBookView?.bindPickupPet(data.featuredPet)
        newbieHeaderView?.apply {
            setText(data.newbie.name)
            bookshelfCode = data.newbie.code
        }
        newbieContainerView?.bindBookshelf(data.newbie)
        popularTagHeaderView?.apply {
            setText(data.popularTag.name)
            bookshelfCode = data.popularTag.code
        }
        popularTagContainerView?.bindBookshelf(data.popularTag)
        recommendsHeaderView?.apply {
            setText(data.recommend.name)
            bookshelfCode = data.recommend.code
        }
        recommendsContainerView?.bindBookshelf(data.recommend)
        // The video header text comes from a fixed string resource, not from the report data.
        hotVideosHeaderView?.setText(R.string.report_recommended_movies)
        // first() throws NoSuchElementException when recommendedMovie is empty, and only its first
        // entry is shown.
        hotVideoContainerView?.bindHotVideo(data.recommendedMovie.first())

        poemContainerView?.bindPoem(data.poem)
        triviaContainerView?.bindTrivia(data.trivia)
    }

    /**
     * Only the poem view is told to update its font; the other sections are left unchanged.
     */
    fun updateFont() {
        poemContainerView?.updateFont()
    }

    fun endRefresh() {
        // Stops the spinner started by a pull; the presenter calls this once a refresh finishes.
        swipeRefreshLayout?.isRefreshing = false
    }

    fun showBookshelf(bookshelfCode: String) {
        // Opens BookshelfActivity and passes the code as a string extra under
        // EXTRA_BOOKSHELF_CODE, which the activity reads to pick the shelf.
        startActivity(Intent(context, BookshelfActivity::class.java)
                .putExtra(BookshelfActivity.EXTRA_BOOKSHELF_CODE, bookshelfCode))
    }

}
