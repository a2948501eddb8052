/*
 * Keeps three news-filter flags in step between RaltetroPref and the filter screen. The stored
 * values are copied into the activity each time it starts and written back when it pauses. After
 * each pause a NewsFilterUpdateEvent is posted on the default EventBus, even when no flag changed.
 * The activity is held weakly, so loading and saving do nothing once it is gone.
 */
package jp.raltetro.dokonokoapp.usecase.home.presenter

import jp.raltetro.dokonokoapp.model.pref.RaltetroPref
import jp.raltetro.dokonokoapp.presenter.PresenterLifecycle
import jp.raltetro.dokonokoapp.usecase.home.view.NewsFilterActivity
import org.greenrobot.eventbus.EventBus
import java.lang.ref.WeakReference

class NewsFilterPresenter : PresenterLifecycle<NewsFilterActivity> {

    private var ref: WeakReference<NewsFilterActivity>? = null
    private val view get() = ref?.get()

    override fun viewCreated(v: NewsFilterActivity) {
        ref = WeakReference(v)
    }

    override fun viewStarted(v: NewsFilterActivity) {
        loadState()
    }

    override fun viewResumed() {
    }

    override fun viewPaused() {
        // Saving comes before posting so that subscribers reading RaltetroPref see the new values.
        saveState()
        EventBus.getDefault().post(NewsFilterUpdateEvent())
    }

    override fun viewStopped() {
    }


    private fun loadState() {
        view?.apply {
            filterFavorite = RaltetroPref.filterFavoriteNews
            filterComment = RaltetroPref.filterCommentNews
            filterFollow = RaltetroPref.filterFollowNews
        }
    }

    private fun saveState() {
        view?.apply {
            // Each flag is written only when it differs from the stored value.
            if (RaltetroPref.filterFavoriteNews != filterFavorite) {
                RaltetroPref.filterFavoriteNews = filterFavorite
            }

            if (RaltetroPref.filterCommentNews != filterComment) {
                RaltetroPref.filterCommentNews = filterComment
            }

            if (RaltetroPref.filterFollowNews != filterFollow) {
                RaltetroPref.filterFollowNews = filterFollow
            }
        }
    }

    /**
     * Carries no data; it only signals that the filters may have changed.
     */
    class NewsFilterUpdateEvent
}
