/*
 * Loads one post by its numeric id, or by its UUID when there is no id, and drives the post view's
 * progress indicator, content and error feedback. EventBus events only set flags, so they can
 * arrive while the view is stopped. viewStarted then closes the screen after a matching delete, or
 * reloads after a matching edit or after any comment event. The presenter registers with EventBus
 * in viewCreated, so viewDisposed must be called to unregister it.
 */
package jp.raltetro.dokonokoapp.post.presenter

import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.model.Post
import jp.raltetro.dokonokoapp.model.local.CommentEvent
import jp.raltetro.dokonokoapp.model.local.LocalEvent
import jp.raltetro.dokonokoapp.model.local.PostEvent
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.post.domain.PostInteractor
import jp.raltetro.dokonokoapp.post.view.PostView
import jp.raltetro.dokonokoapp.presenter.PresenterLifecycle
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class PostPresenter: PresenterLifecycle<PostView> {

    private var view: PostView? = null
    private var postInteractor = PostInteractor()

    /**
     * Takes precedence over postUuid in loadPost; if both are null, nothing loads and the progress
     * indicator from viewCreated stays shown.
     */
    var postId: Long? = null
    var postUuid: String? = null
    var shouldPop = false
    var shouldReload = false//コメント投稿の際にセットする

    fun refresh() {
        loadPost { view?.refreshDidEnd() }
    }

    override fun viewCreated(v: PostView) {
        view = v
        view?.showProgress(true)

        loadPost()

        EventBus.getDefault().register(this)
    }

    override fun viewStarted(v: PostView) {
        view = v

        view?.setTitle("")

        // Checked on every start, so a delete seen while the screen was stopped closes it as soon
        // as it returns.
        if (shouldPop) {
            view?.finish()
        }

        if (shouldReload) {
            loadPost()
            shouldReload = false
        }
    }

    override fun viewResumed() {
    }

    override fun viewPaused() {
    }

    override fun viewStopped() {
        view = null
    }

    fun viewDisposed() {
        EventBus.getDefault().unregister(this)
    }

    @Subscribe
    fun onEventMainThread(event: LocalEvent) {
        event.let {
            // Only post events carrying this presenter's postId set flags, whereas any comment
            // event, whatever post it concerns, forces a reload.
            if  (it is PostEvent && it.postId == postId) {
                when(it.action) {
                    PostEvent.Action.DELETE -> shouldPop = true
                    PostEvent.Action.EDIT -> shouldReload = true
                    else -> {}
                }
            }
            if (it is CommentEvent) {
                shouldReload = true
            }
        }
    }

    /**
     * 投稿を読み込む
     * @param callback 結果を通知するコールバック
     */
    private fun loadPost(callback: ((Boolean)->Unit)? = null) {

        val postProc = { succeed: Boolean, post: Post? ->
            if (succeed) {
                // post!! holds here because postProc is called with true only from the success
                // callback, which passes the loaded post.
                view?.loadPost(post!!)
                view?.showProgress(false)
                callback?.invoke(true)
            } else {
                view?.showFeedBack(Resource.loadString(R.string.error_get_post))
                view?.showProgress(false)
                callback?.invoke(false)
            }
        }

        if (postId != null) {
            postInteractor.getPost(postId!!, { postProc(true, it)},{ _: RaltetroError -> postProc(false, null)})
        } else if (postUuid != null) {
            postInteractor.getPost(postUuid!!, { postProc(true, it)},{ _: RaltetroError -> postProc(false, null)})
        }

    }

}
