/*
 * Presents the all-posts list by loading posts through an AllPostsInteractor, dropping blocked
 * users' posts, and stamping a preference time after each successful load. That timestamp drives
 * checkNew, which on resume or tab selection shows a new-posts prompt once more than a minute has
 * passed, and onNewClick then reloads from the top. On state save, the posts go into the
 * interactor's cache and the scroll offset goes into the bundle under "scrollY"; viewRestored
 * reads both back, then clears the cache.
 */
package jp.raltetro.dokonokoapp.usecase.allposts.presenter

import android.os.Bundle
import jp.raltetro.dokonokoapp.account.domain.AccountInteractor
import jp.raltetro.dokonokoapp.account.domain.BlockFilter
import jp.raltetro.dokonokoapp.model.Post
import jp.raltetro.dokonokoapp.model.pref.RaltetroPref
import jp.raltetro.dokonokoapp.post.presenter.PostsListPresenter
import jp.raltetro.dokonokoapp.post.view.PostsListView
import jp.raltetro.dokonokoapp.root.model.TabId
import jp.raltetro.dokonokoapp.root.model.TabSelectionEvent
import jp.raltetro.dokonokoapp.usecase.allposts.domain.AllPostsInteractor
import org.greenrobot.eventbus.Subscribe
import java.util.Date

class AllPostsPresenter: PostsListPresenter() {

    companion object {
        /**
         * Interval in milliseconds: 60 * 1000 = 60000, one minute.
         */
        private var CHECK_NEW_ARRIVING_MSEC: Int = 60 * 1000
    }

    init {
        interactor = AllPostsInteractor()
        // Runs after each load, and only a successful load moves the last-update time, so a failed
        // load leaves the prompt still able to appear.
        loadingMonitor = { succeed -> if(succeed) recordLastUpdate() }
        needsInitialLoading = false
    }

    override fun filteredResult(src: List<Post>): List<Post> {
        // Posts without a userId are checked against the block list as user 0.
        return BlockFilter().exec(src, { post -> post.userId?.toLong() ?: 0L })
    }

    @Subscribe
    public fun onEventMainThread(event: TabSelectionEvent) {
        if(event.tab == TabId.ALLPOSTS) checkNew()
    }

    @Subscribe
    fun onEventMainThread(event: AccountInteractor.BlockingUserUpdatesEvent){
        loadPosts()
    }

    override fun viewStarted(v: PostsListView) {
        super.viewStarted(v)
    }

    override fun viewPaused() {
        super.viewPaused()
    }

    override fun viewStopped() {
        super.viewStopped()
    }

    /**
     * 再開時に固定間隔以上の更新があれば更新を促す
     */
    override fun viewResumed() {
        super.viewResumed()
        checkNew()
    }

    /**
     * 全投稿が最終的に取得（更新）された日時を記録する
     */
    private fun recordLastUpdate() {
        RaltetroPref.lastAllPostsUpdate = Date().time
    }

    /**
     * 全投稿を前回取得（更新）してから固定間隔以上の間隔があいている場合には更新を促す
     */
    fun checkNew() {
        // Only a list that already shows posts is checked, so an empty list never gets the prompt.
        view?.let { v ->
            if(v.hasPosts()) checkUpdates { result -> if(result) v.showNew() }
        }
    }

    /**
     * ユーザーが更新を行う意思を確認した場合にloadPosts()で全投稿の再取得を実行
     */
    public fun onNewClick() {
        view?.let { v ->
            with(v){
                scrollToTop()
                showRefreshIndicator()
                // refreshDidEnd runs on the view once loading completes, closing the indicator
                // opened above.
                loadPosts {
                    refreshDidEnd()
                }
            }
        }
    }

    /**
     * 前回データ取得から再取得する間隔が設定時間を超過しているか判断する
     * `truthy`ならば更新有り、`flasy`ないし、データなしも含め全否定の場合は更新無し
     */
    private fun checkUpdates(results: (Boolean) -> Unit) {
        val lastUpadate = RaltetroPref.lastAllPostsUpdate
        // With no recorded update the result is false; with one 90000 ms ago, 60000 < 90000 gives
        // true, while one 30000 ms ago calls results not at all.
        if(lastUpadate == null) results (false)
        else if(CHECK_NEW_ARRIVING_MSEC < Date().time - lastUpadate) results (true)
    }

    override fun viewRestored(v: PostsListView, savedInstanceState: Bundle?) {
        super.viewRestored(v, savedInstanceState)
        if (savedInstanceState == null){
            loadPosts()
        } else {
            (interactor as AllPostsInteractor).getCachedPosts({posts ->
                if(!posts.isNullOrEmpty()){
                    view?.apply {
                        setItems(posts)
                        reload()
                        scrollPosition = savedInstanceState.getInt("scrollY")
                    }
                    (interactor as AllPostsInteractor).clearCachedPosts()
                    view?.apply {
                        checkUpdates { result -> if(result) showNew() }
                    }
                } else {
                    loadPosts()
                }
            })
        }
    }

    override fun viewSaveInstanceState(outState: Bundle) {
        super.viewSaveInstanceState(outState)
        (interactor as AllPostsInteractor).cachePosts(view?.posts,true)
        // Without a view the saved offset is 0.
        outState.putInt("scrollY",view?.scrollPosition ?: 0)
    }
}
