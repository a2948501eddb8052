/*
 * Presenter for a list of posts. It loads the first page through a PostsListInteractor, appends
 * older pages from the view's last query, and patches the list when EventBus post or comment
 * events arrive. The isLoading flag is shared by every fetch, so only one request runs at a time.
 * loadPosts and loadPostsMore both go through loadPostsImpl, which clears the flag, calls
 * onFinishLoading and applies filteredResult before passing posts on. viewCreated binds the view
 * weakly and registers on EventBus, and viewDisposed unregisters. An event that arrives with no
 * view sets shouldReload, and viewStarted replays it.
 */
package jp.raltetro.dokonokoapp.post.presenter

import android.os.Bundle
import java.lang.ref.WeakReference
import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.model.Post
import jp.raltetro.dokonokoapp.model.local.CommentEvent
import jp.raltetro.dokonokoapp.model.local.LocalEvent
import jp.raltetro.dokonokoapp.model.local.PostEvent
import jp.raltetro.dokonokoapp.post.domain.PostInteractor
import jp.raltetro.dokonokoapp.post.domain.PostsListInteractor
import jp.raltetro.dokonokoapp.post.view.PostsListView
import jp.raltetro.dokonokoapp.presenter.AdditionalLoadablePresenter
import jp.raltetro.dokonokoapp.presenter.PresenterLifecycle
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

open class PostsListPresenter : PresenterLifecycle<PostsListView>, AdditionalLoadablePresenter, PostsViewPresenter {

    // MARK: - Protected property

    protected lateinit var interactor: PostsListInteractor

    /**
     * for detach contract
     */
    private var ref: WeakReference<PostsListView>? = null
    /**
     * The view is resolved through the weak reference on every access. It is null before
     * viewCreated or after the view is collected, so every use goes through a safe call.
     */
    protected val view: PostsListView?
        get() {
            return ref?.get()
        }

    /**
     * A subclass that returns false turns loadPosts into a no-op, and its callback is then never
     * invoked.
     */
    protected open fun canLoad(): Boolean = true

    // MARK: - post loader

    private var isLoading = false

    /**
     * This is invoked only when a first-page load finishes, with true on success and false on
     * error. Additional loads never invoke it.
     */
    protected var loadingMonitor: ((Boolean) -> Unit)? = null

    /**
     * This replaces the whole list. If a request is already pending, loadPostsImpl drops this one
     * and callback never fires.
     */
    open fun loadPosts(callback: ((Boolean) -> Unit)? = null) {
        if (canLoad()) {
            val onSuccess = { posts: List<Post> ->
                view?.reset()
                view?.setItems(posts)
                view?.setIsEnded(posts.size == 0)
                view?.reload()

                callback?.invoke(true)
                view?.showProgress(false)
                loadingMonitor?.invoke(true)
            }
            val onFailure: (RaltetroError) -> Unit = { _ ->
                callback?.invoke(false)
                view?.showProgress(false)
                loadingMonitor?.invoke(false)
            }

            // A null value for from asks the interactor for the newest page.
            loadPostsImpl(null, onSuccess, onFailure)
        }
    }

    /**
     * nextQuery() APIをoverrideし、このメソッドが実行されるものとする.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun loadPostsMore(from: Long) {
        val onSuccess = { posts: List<Post> ->
            if (posts.size > 0) {
                // A non-empty page is appended and keeps the list open. An empty page marks the
                // list as ended.
                view?.addItems(posts)
                view?.setIsEnded(false)
            } else {
                view?.setIsEnded(true)
            }
            view?.reload()
        }
        // An error on an additional page only shows the toast from loadPostsImpl, and the list
        // state is left unchanged.
        val onFailure: (RaltetroError) -> Unit = {}

        loadPostsImpl(from, onSuccess, onFailure)
    }

    /**
     * PostsListInteractor#getPostsの共通実装
     */
    private fun loadPostsImpl(from: Long?, onSuccess: (List<Post>) -> Unit, onFailure: (RaltetroError) -> Unit) {
        // A request made while another is pending is dropped, with no callback.
        if (!isLoading) {
            startLoading()
            // The flag is cleared before onSuccess runs, so a success handler can start a new
            // load.
            val onResp = { posts: List<Post> ->
                stopLoading()
                onFinishLoading(true)
                onSuccess(filteredResult(posts))
            }
            val onError = { err: RaltetroError ->
                stopLoading()
                onFinishLoading(false)
                RaltetroApp.toast(R.string.error_get_post)
                onFailure(err)
            }

            interactor.getPosts(from, onResp, onError)
        }
    }

    /**
     * When this returns null, onAdditionalLoad skips the fetch.
     */
    protected open fun nextQuery(): Long? {
        return view?.lastQuery
    }

    @Suppress("UNUSED_PARAMETER")
    protected open fun onFinishLoading(succeed: Boolean) {
        // do nothing
    }

    /**
     * The filter is applied to the first page and to additional pages alike.
     */
    protected open fun filteredResult(src: List<Post>): List<Post> {
        return src
    }

    private fun startLoading() {
        isLoading = true
    }

    private fun stopLoading() {
        isLoading = false
    }

    // MARK: - view binding

    override fun viewCreated(v: PostsListView) {
        ref = WeakReference(v)
        // A subclass must set needsInitialLoading before this call for it to take effect.
        if (needsInitialLoading) {
            loadPosts()
        }

        // EventBus rejects a second registration of the same subscriber, so each viewCreated needs
        // a viewDisposed before the next one.
        EventBus.getDefault().register(this)
    }

    override fun viewStarted(v: PostsListView) {
        // override用
        if (shouldReload) {
            // shouldReload is cleared even when loadPosts is skipped by canLoad, so that reload is
            // lost.
            val callback = { _: Boolean -> view?.showProgress(false)}
            loadPosts(callback)
            shouldReload = false
        }

        // This restores the spinner for a request that was still pending across a stop and start.
        if (isLoading) {
            view?.showProgress(true)
        }
    }

    override fun viewResumed() {
        // override用
    }

    override fun viewPaused() {
        // override用
    }

    override fun viewStopped() {
        // override用
    }

    open fun viewRestored(v: PostsListView, savedInstanceState: Bundle?) {
        // This only rebinds the view. It neither loads nor registers on EventBus.
        ref = WeakReference(v)
    }

    open fun viewSaveInstanceState(outState: Bundle) {
        // override用
    }

    fun viewDisposed() {
        EventBus.getDefault().unregister(this)
    }

    /**
     * Initial Loading が必要な場合はtrueとして,onCreateで`loadPosts`を行う(default)
     * falseならしない.
     */
    protected var needsInitialLoading = true

    // MARK: - Event Bus Event handling

    protected var shouldReload = false

    /**
     * PostEventに反応し、再読み込み（あるいはポストの削除）を行う
     */
    @Subscribe
    fun onEventMainThread(event: LocalEvent) {
        // Subtypes of LocalEvent other than these two are ignored.
        when(event) {
            is PostEvent -> {
                // この画面に応答できない場合、再読み込みが必要フラグ立てるだけ
                if (view == null) {
                    shouldReload = true
                } else {
                    if (event.action == PostEvent.Action.DELETE) {
                        // A deletion is applied locally without a network call.
                        extractPost(event.postId)
                    } else {
                        view?.showProgress(true)
                        loadPosts()
                    }
                }
            }
            is CommentEvent -> {
                // This refetches only a post that the list currently shows.
                if (view?.hasPost(event.postId) == true) {
                    reloadPost(event.postId, { post: Post? ->
                        if (post != null) {
                            view?.updatePost(post)
                        }
                    })
                }
            }
        }
    }

    /**
     * postIdで指定した記事を更新後のものに置き換え
     */
    private fun reloadPost(postId: Long, callback: (Post?) -> Unit) {
        // A failure is mapped to null, which the CommentEvent handler ignores.
        PostInteractor().getPost(postId, { post -> callback(post)}, { _ -> callback(null) })
    }

    /**
     * 指定したpostIdの記事を削除
     */
    private fun extractPost(postId: Long) {
        view?.let {
            // For example, shown ids [5, 4, 3] with postId 4 leave [5, 3]. Removing the last
            // remaining post leaves an empty list and sets ended to true.
            val posts = it.posts.filter { v -> v.postId != postId }
            it.setItems(posts)
            it.setIsEnded(posts.isEmpty())
            it.reload()
        }
    }

    // MARK: - SwipeRefresh

    override fun onRefresh() {
        val callback = { _: Boolean -> view?.refreshDidEnd() }
        // A refresh started while a load is pending ends the spinner at once instead of being
        // queued.
        if (isLoading) {
            view?.refreshDidEnd()
            return
        }
        loadPosts(callback = callback)
    }

    // MARK: - PostsViewPresenter

    override fun onAdditionalLoad() {
        val l = nextQuery()
        if (l != null) {
            loadPostsMore(l)
        }
    }

    override fun postSelected(postId: Long) {
        view?.openPost(postId)
    }
}
