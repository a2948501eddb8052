/*
 * Drives the news section of the home list: it builds a header with a label and a reset link, and
 * keeps the interactor's NewsFilter in step with the five news filter flags stored in
 * RaltetroPref. When the view is created, the presenter registers on the EventBus, copies the
 * stored flags into the filter, and shows the header only if a filter is active. A
 * NewsFilterUpdateEvent re-reads the flags and reloads the list. A reset clears both the flags and
 * the filter. viewDisposed must follow viewCreated so that the bus registration is removed.
 */
package jp.raltetro.dokonokoapp.usecase.home.presenter

import android.content.Intent
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.model.pref.RaltetroPref
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.news.domain.NewsInteractor
import jp.raltetro.dokonokoapp.usecase.home.domain.NewsFilter
import jp.raltetro.dokonokoapp.usecase.home.domain.UserActivitiesInteractor
import jp.raltetro.dokonokoapp.usecase.home.view.NewsFilterActivity
import jp.raltetro.dokonokoapp.usecase.home.view.SectionListFragment
import jp.raltetro.dokonokoapp.view.util.addRipple
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.UI
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

class NewsListPresenter : ActivitiesPresenter() {

    /**
     * Names a category that loadFilterStates drops from the filter. It is cleared on every
     * NewsFilterUpdateEvent, so it only lasts until the filter is changed.
     */
    var primaryResourceType: String? = null

    init {
        // Set in init so that interactor.filter already exists when viewCreated calls
        // loadFilterStates.
        interactor = UserActivitiesInteractor(UserActivitiesInteractor.Type.NEWS, NewsFilter())
    }

    override fun viewCreated(v: SectionListFragment) {
        super.viewCreated(v)
        // Paired with the unregister in viewDisposed. Without it, the bus would keep delivering
        // filter events to this presenter after its view is gone.
        EventBus.getDefault().register(this)
        // Must run before updateHeader, because whether the header is shown depends on the loaded
        // filter's hasFilter.
        loadFilterStates()
        updateHeader()
    }

    override fun viewDisposed() {
        super.viewDisposed()
        EventBus.getDefault().unregister(this)
    }

    override val title: String? get() = Resource.loadString(R.string.news)

    override fun headerView(): View? {
        // With no attached view there is no context, so no header is built.
        val context = view?.context?: return null

        return context.UI {
            frameLayout {
                textView {
                    setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
                    textColor = Color.BLACK
                    padding = dip(8)
                    text = Resource.loadString(R.string.news_header)
                }.lparams(wrapContent, wrapContent) {
                    gravity = Gravity.CENTER
                }

                textView {
                    setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
                    textColor = ContextCompat.getColor(context, R.color.blue)
                    addRipple()
                    setOnClickListener { resetFilter() }
                    text = Resource.loadString(R.string.news_header_reset)
                }.lparams(wrapContent, wrapContent) {
                    gravity = Gravity.CENTER_VERTICAL or Gravity.RIGHT
                    setMargins(0, 0, dip(16), 0)
                }

                // Full width, so the RIGHT gravity puts the reset link at the row's right edge.
                layoutParams = ViewGroup.LayoutParams(matchParent, dimen(R.dimen.menu_cell_height))
            }
        }.view
    }

    override fun onFinishLoading(succeed: Boolean) {
        if (succeed) {
            // Only after a successful load is the read marker advanced and ArrivedNewsEvent(false)
            // posted; a failure shows the error instead.
            interactor.updateReadNotificationId()
            EventBus.getDefault().post(NewsInteractor.ArrivedNewsEvent(false))
        }
        else view?.showError(Resource.loadString(R.string.error_news))
    }

    /* ------------------------------------------------------------------------------- *
     * EventBus
     * ------------------------------------------------------------------------------- */
    @Subscribe
    fun onEventMainThread(event: NewsFilterPresenter.NewsFilterUpdateEvent) {
        // Cleared first so that loadFilterStates no longer drops a category; the filter then
        // follows the stored flags alone.
        primaryResourceType = null
        updateFilter()
    }

    /* ------------------------------------------------------------------------------- *
     * Button
     * ------------------------------------------------------------------------------- */

    fun onClickFilterMenu() {
        view?.startActivity(Intent(view?.context, NewsFilterActivity::class.java))
    }

    /* ------------------------------------------------------------------------------- *
     * Filter
     * ------------------------------------------------------------------------------- */
    private fun updateFilter() {
        loadFilterStates()
        updateHeader()
        // Order matters: the filter is rebuilt, then the header visibility is set from it, then
        // the list is refreshed.
        updateList()
    }

    fun resetFilter() {
        resetFilterStates()
        updateHeader()
        updateList()
    }

    private fun updateHeader() {
        // A missing filter counts as no filter, so the header is hidden.
        view?.setHasHeader(interactor.filter?.hasFilter ?: false)
        view?.reload()
    }

    private fun loadFilterStates() {
        val filter = interactor.filter as? NewsFilter ?: return

        // Clearing first stops items from earlier loads building up. For example, with favorite
        // and follow enabled the filter becomes {FAVORITE, FOLLOW}; if primaryResourceType finds
        // FOLLOW, it becomes {FAVORITE}.
        filter.reset()

        if (RaltetroPref.filterFavoriteNews) filter.add(NewsFilter.Item.FAVORITE)
        if (RaltetroPref.filterCommentNews) filter.add(NewsFilter.Item.COMMENT)
        if (RaltetroPref.filterCommentReplyNews) filter.add(NewsFilter.Item.COMMENT_REPLY)
        if (RaltetroPref.filterFollowNews) filter.add(NewsFilter.Item.FOLLOW)
        if (RaltetroPref.filterOtherNews) filter.add(NewsFilter.Item.OTHER)

        // primaryResourceType に対応するカテゴリはフィルタから外す
        NewsFilter.Item.find(primaryResourceType)?.let { filter.remove(it) }
    }

    private fun resetFilterStates() {
        RaltetroPref.run {
            // All five flags are cleared in storage, so a later loadFilterStates also yields an
            // empty filter.
            filterFavoriteNews = false
            filterCommentNews = false
            filterCommentReplyNews = false
            filterFollowNews = false
            filterOtherNews = false
        }
        interactor.filter?.reset()
    }
}
