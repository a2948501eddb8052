/*
 * Presenter for the pager activity, which appends pages of older post ids as the user reaches a
 * blank page. isLoading blocks overlapping requests. isEnded becomes true once an empty page
 * arrives, and from then on onBlankPage does nothing. The activity is held weakly.
 */
package jp.raltetro.dokonokoapp.post.presenter

import java.lang.ref.WeakReference
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.model.Post
import jp.raltetro.dokonokoapp.post.domain.PostsListInteractor
import jp.raltetro.dokonokoapp.post.view.PostsPagerActivity
import jp.raltetro.dokonokoapp.presenter.PresenterLifecycle

/**
 * PostsPagerActivity用のPresenter.
 */
abstract class PostsPagerPresenter: PresenterLifecycle<PostsPagerActivity> {

    /**
     * Each subclass supplies the interactor that loadNextPosts queries.
     */
    protected abstract val interactor: PostsListInteractor

    // MARK: - View Reference

    private var ref: WeakReference<PostsPagerActivity>? = null
    private val view get() = ref?.get()

    // MARK: - State Accessor

    var isLoading = false
        private set

    var isEnded = false
        private set

    // MARK: - View Binding

    override fun viewCreated(v: PostsPagerActivity) {
        ref = WeakReference(v)
    }

    override fun viewStarted(v: PostsPagerActivity) {}

    override fun viewResumed() {}

    override fun viewPaused() {}

    override fun viewStopped() {}

    // MARK: - Loading

    fun onBlankPage() {
        if (!isLoading && !isEnded) {
            // The id the view reports as its last is used as the upper bound for the next page.
            val lastId = view!!.getLastId()
            loadNextPosts(lastId)
        }
    }

    /**
     * This method checks only isLoading, not isEnded, so a direct call still fetches after the
     * end.
     */
    fun loadNextPosts(lessThanId: Long) {
        if (!isLoading) {
            isLoading = true
            val callback: (List<Post>) -> Unit = { posts ->
                if (posts.size > 0) {
                    val ids = posts.map { p -> p.postId }
                    view?.addItems(ids)
                } else {
                    // An empty page marks the end and sends the view back to its last page.
                    isEnded = true
                    view?.backToLast()
                }
                isLoading = false
            }
            // An error only clears the flag, so the next blank page retries.
            val errorCallback: (RaltetroError) -> Unit = {
                isLoading = false
            }
            interactor.getPosts(lessThanId, callback, errorCallback)
        }
    }
}
