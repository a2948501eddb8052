/*
 * Presenter that turns taps on one post list element into navigation, dialogs and like, follow,
 * delete and share requests, and keeps the shown post in step with app-wide events. The view is
 * held only weakly, so every call on it becomes a no-op once the view is gone. Actions that need
 * an account first check sign-in. If the user is signed out, they open account navigation with a
 * request code, and onReceiveResult maps that code back to the same action after RESULT_OK.
 * onViewAttached and onViewDetached must be called in pairs, and LocalEvent updates reach the
 * bound post only in between.
 */
package jp.raltetro.dokonokoapp.post.presenter

import android.app.Activity
import android.content.Intent
import android.webkit.MimeTypeMap
import java.io.File
import java.lang.ref.WeakReference
import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.account.model.AccountRepository
import jp.raltetro.dokonokoapp.account.view.AccountNavigationView
import jp.raltetro.dokonokoapp.api.model.ScaleClass
import jp.raltetro.dokonokoapp.api.util.scaleUrlBy
import jp.raltetro.dokonokoapp.book.domain.BookInteractor
import jp.raltetro.dokonokoapp.model.Book
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.model.Post
import jp.raltetro.dokonokoapp.model.User
import jp.raltetro.dokonokoapp.model.local.LocalEvent
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.photo.model.PhotoFileStore
import jp.raltetro.dokonokoapp.post.domain.PostInteractor
import jp.raltetro.dokonokoapp.post.model.CommentRepresentation
import jp.raltetro.dokonokoapp.post.model.EditingPost
import jp.raltetro.dokonokoapp.post.view.PostsListElementView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class PostViewPresenter(view: PostsListElementView){
    // ------------------------------------------------------
    // region: Definition

    companion object {
        // Request codes for the sign-in navigation
        private var REQUEST_SIGNIN_FOR_LIKE = 10000
        /**
         * onReceiveResult dispatches on these values, so each must stay distinct; with a
         * duplicate, the first matching when-branch would take both flows.
         */
        private var REQUEST_SIGNIN_FOR_FOLLOW = 10001
        private var REQUEST_SIGNIN_FOR_SHARE = 10002
        private var REQUEST_SIGNIN_FOR_INTRODUCE = 10003
        private var REQUEST_SIGNIN_FOR_OPEN_IMAGE = 10004
    }

    // endregion

    // ------------------------------------------------------
    // region: Initialize

    private val postInteractor = PostInteractor()
    private val bookInteractor = BookInteractor()
    private val accountRepository: AccountRepository = RaltetroApp.accountRepository
    /**
     * Holding the view weakly keeps this presenter from keeping it alive; read it only through the
     * view getter, which may return null at any time.
     */
    private val ref = WeakReference(view)

    // endregion

    // ------------------------------------------------------
    // region: Properties

    val view: PostsListElementView?
        get() = ref.get()

    /**
     * Set by sendLike before the request and cleared in its completion callback; while it is true,
     * onLikeAction and sendLike drop further calls.
     */
    private var isRunningLikeAction = false

    /**
     * Set by followBook before the request and cleared in its callback, so repeated follow taps
     * during a request are ignored.
     */
    private var isRunningFollowAction = false

    /**
     * Most handlers return early while this is null, but onClickShare, onClickReport, deletePost,
     * followBook, reloadPost and downloadMedia read it with !!, so they require a bound post.
     */
    var post: Post? = null
        set(value) {
            field = value
        }

    /**
     * Remembers the like or unlike the user asked for while they are sent to sign in;
     * onReceiveResult replays it and then clears it.
     */
    private var pendingLike: Boolean? = null

    // endregion

    // ------------------------------------------------------
    // region: Lifecycle

    fun onViewAttached() {
        // Registers this presenter as an EventBus subscriber so onEventMainThread receives
        // LocalEvent posts until onViewDetached unregisters it.
        EventBus.getDefault().register(this)
    }

    fun onViewDetached() {
        EventBus.getDefault().unregister(this)
    }

    // endregion

    // ------------------------------------------------------
    // region: Local events

    @Subscribe
    fun onEventMainThread(event: LocalEvent) {
        // Events that arrive before a post is bound are dropped.
        val post = this.post ?: return
        // Update Post
        if (post.update(event)) {
            // The view is redrawn only when Post.update reports a change; the post's books are
            // updated afterwards without triggering a redraw.
            view?.update(post)
        }
        // Update Book
        post.books?.map { it.update(event) }
    }

    // endregion

    // ------------------------------------------------------
    // region: Public methods

    fun onTapPostImage() {
        // A tap only starts playback on video posts; for still images it does nothing.
        val post = this.post ?: return
        // Video running
        if (post.videoUrl != null) {
            view?.runVideo()
        }
    }

    fun onPinchPostImage() {
        val post = this.post ?: return
        // Pinch zoom is only for still images, so video posts return here.
        if (post.videoUrl != null) {
            return
        }
        // The bitmap the view currently shows is exported to a new cached JPEG so the viewer has a
        // local file; if the view has no image, the viewer does not open.
        val file = saveImageToTempFile() ?: return
        // Requires imageUrl to be set; the viewer gets the original-scale URL as its default and
        // the S720-scaled URL as its image URL.
        view?.openViewer(defaultUrl = post.imageUrl!!.scaleUrlBy(ScaleClass.ORIGINAL),
                         imageUrl = post.imageUrl!!.scaleUrlBy(ScaleClass.S720),
                         imageFile = file)
    }

    fun onBookSelected(book: Book) {
        view?.openBookView(book.id, book.type)
    }

    fun onUserSelected(user: User) {
        view?.openUserView(userId = user.id)
    }

    fun onTagSelected(tag: String) {
        view?.openBookView(tag = tag)
    }

    /**
     * Like an post by current user. If current user is not Signed in, this flow will finish here.
     * @param isLike true when set like, false when unset like.
     * @return True when action started, false when filtered.
     */
    fun onLikeAction(isLike: Boolean): Boolean {
        if (this.post == null || this.isRunningLikeAction) {
            // Ignore
            return false
        }
        // Not signed in
        if (!accountRepository.isSignIn) {
            // The requested state is kept so that a successful sign-in can resume the same like
            // action.
            this.pendingLike = isLike
            val reason = Resource.loadString(R.string.signup_reason_like)
            showAccountNavigation(reason, REQUEST_SIGNIN_FOR_LIKE)
            return false
        }
        // Start action
        sendLike(isLike)
        // True only means the request was sent; success or failure arrives later through the
        // callback in sendLike.
        return true
    }

    fun onClickComment() {
        val post = this.post ?: return
        // The post's own text is shown as the first comment. When a comment exists, this requires
        // user, user name and createdAt to be non-null. It has no comment id and no reply target.
        val originalComment = if (post.comment != null) {
            val user = post.user!!
            CommentRepresentation(commentId = null,
                                  userId = user.id,
                                  userName = user.name!!,
                                  iconUrl = user.avatarUrl,
                                  commentText = post.comment!!,
                                  replyToName = null,
                                  createdAt = post.createdAt!!)
        } else {
            null
        }
        view?.openCommentsView(postId = post.postId,
                               isMyPost = post.isMine,
                               originalComment = originalComment)
    }

    fun onClickMoreContext() {
        val post = this.post ?: return
        // Reports following only if every book is followed. With no books list this gives false,
        // but an empty list gives true, because all on an empty list is true.
        view?.showMoreMenu(isMyPost = post.isMine,
                           isFollowing = post.books?.all { it.latestFollowed } ?: false,
                           isLiked = post.latestLiked)
    }

    fun onClickDeletePost() {
        deletePost()
    }

    fun onClickEditPost() {
        // The edit view is built from a freshly fetched post rather than the cached one; if the
        // fetch fails, only the progress indicator is hidden.
        reloadPost { post ->
            if (post != null) {
                view?.showEditView(EditingPost.instance(post))
            }
        }
    }

    fun onClickShare() {
        // Not signed in
        if (!accountRepository.isSignIn) {
            val reason = Resource.loadString(R.string.signup_reason_share)
            showAccountNavigation(reason, REQUEST_SIGNIN_FOR_SHARE)
            return
        }
        // Requires a bound post with a non-null imageUrl.
        view?.showShareView(postId = this.post!!.postId,
                            photoURL = this.post!!.imageUrl!!)
    }

    fun onClickOpenWithApp() {
        // Not signed in
        if (!accountRepository.isSignIn) {
            val reason = Resource.loadString(R.string.signup_reason_share)
            showAccountNavigation(reason, REQUEST_SIGNIN_FOR_INTRODUCE)
            return
        }
        // The sign-in check runs before the post check, so a signed-out user sees account
        // navigation even with no post bound.
        val post = this.post ?: return
        this.view?.showShareMenu(shareURL = postInteractor.getShareURL(post))
    }

    fun onClickOpenImageWithApp() {
        // Not signed in
        if (!accountRepository.isSignIn) {
            val reason = Resource.loadString(R.string.signup_reason_share)
            showAccountNavigation(reason, REQUEST_SIGNIN_FOR_OPEN_IMAGE)
            return
        }
        val post = this.post ?: return
        // Only the user's own posts can share their media; for other posts this does nothing.
        if (post.isMine) {
            this.downloadMedia {
                if (it != null) {
                    this.view?.showShareMenu(media = it,
                                             text = post.comment ?: "",
                                             mime = MimeTypeMap.getFileExtensionFromUrl(it.toString())?.let {
                                                 MimeTypeMap.getSingleton().getMimeTypeFromExtension(it)
                                             } ?: "*/*")
                } else {
                    // A failed download reaches here as a null file and is reported as a photo
                    // error.
                    this.view?.showFeedBack(txt = Resource.loadString(R.string.error_get_photo))
                }
            }
        }
    }

    fun onClickFollow() {
        // Not signed in
        if (!accountRepository.isSignIn) {
            val reason = Resource.loadString(R.string.signup_reason_follow)
            showAccountNavigation(reason, REQUEST_SIGNIN_FOR_FOLLOW)
            return
        }
        // Start action
        followBook()
    }

    fun onClickReport() {
        val view = this.view ?: return
        val address = Resource.loadString(R.string.mailto_support)
        val subject = Resource.loadString(R.string.report_subject)
        // The report mail body embeds the post's share URL, so the report identifies which post it
        // is about.
        val body = Resource.loadString(R.string.report_body,
                                       this.postInteractor.getShareURL(this.post!!))
        view.report(to = address,
                    subject = subject,
                    body = body)
    }

    fun onReceiveResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // If sign-in is cancelled or fails, nothing resumes.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        when(requestCode) {
            REQUEST_SIGNIN_FOR_LIKE -> {
                // Calls the public action again, so its guards run once more before the like is
                // sent.
                onLikeAction(this.pendingLike!!)
                this.pendingLike = null
            }
            REQUEST_SIGNIN_FOR_FOLLOW -> {
                onClickFollow()
            }
            REQUEST_SIGNIN_FOR_SHARE -> {
                onClickShare()
            }
            REQUEST_SIGNIN_FOR_INTRODUCE -> {
                onClickOpenWithApp()
            }
            REQUEST_SIGNIN_FOR_OPEN_IMAGE -> {
                onClickOpenImageWithApp()
            }
        }
    }

    // endregion

    // ------------------------------------------------------
    // region: Private methods

    private fun showAccountNavigation(reason: String, requestCode: Int) {
        this.view?.showAccountNavigation(page = AccountNavigationView.Step.ENTRANCE,
                                         reason = reason,
                                         requestCode = requestCode)
    }

    private fun sendLike(isLike: Boolean) {
        // This repeats onLikeAction's guard because that guard is the only protection when
        // sendLike runs directly.
        if (this.post == null || this.isRunningLikeAction) {
            return
        }
        this.isRunningLikeAction = true
        // Shared completion for both outcomes: it always clears the running flag, and it shows
        // feedback only on failure, worded for like or unlike.
        val postProc = { isSucceed: Boolean ->
            this.isRunningLikeAction = false
            if (!isSucceed) {
                this.view?.showFeedBack(txt = if (isLike) {
                    Resource.loadString(R.string.error_like)
                } else {
                    Resource.loadString(R.string.error_unlike)
                })
            }
        }
        this.postInteractor.likePost(like = isLike,
                                     postId = this.post!!.postId,
                                     onSuccess = { postProc(true) },
                                     onFailure = { postProc(false) })
    }

    private fun deletePost() {
        this.view?.showProgress(show = true)
        // Feedback is shown for both outcomes, and on success the view also closes; if the view is
        // gone, nothing is shown.
        val postProc = { isSucceed: Boolean ->
            this.view?.let {
                it.showProgress(show = false)
                it.showFeedBack(txt = Resource.loadString(when(isSucceed) {
                    true -> R.string.success_delete_post
                    false -> R.string.error_delete_post
                }))
                if (isSucceed) {
                    this.view?.close()
                }
            }
            Unit
        }
        postInteractor.deletePost(postId = this.post!!.postId,
                                  onSuccess = { postProc(true) },
                                  onFailure = { postProc(false) })
    }

    private fun followBook() {
        // Unlike sendLike, this has no null check on the post; it requires a bound post with a
        // non-null books list.
        if (this.isRunningFollowAction) {
            return
        }
        this.isRunningFollowAction = true
        // On failure, the server's error message is preferred and the generic follow error string
        // is used only when there is none.
        val postProc = { isSucceed: Boolean, error: RaltetroError? ->
            this.isRunningFollowAction = false
            this.view?.showFeedBack(txt = when(isSucceed) {
                true -> Resource.loadString(R.string.success_follow_book)
                false -> error?.message ?: Resource.loadString(R.string.error_follow_book)
            })
            Unit
        }
        // All of the post's books are followed in one request; for example, books with ids a and b
        // send the array [a, b].
        this.bookInteractor.follow(bookIds = this.post!!.books!!.map { it.id }.toTypedArray(),
                                   onSuccess = { postProc(true, null) },
                                   onFailure = { postProc(false, it) })
    }

    private fun reloadPost(callback : (Post?) -> Unit) {
        this.view?.showProgress(show = true)
        // Progress is shown for the fetch and hidden in both callbacks before the caller's
        // callback runs; on failure, the caller receives null.
        this.postInteractor.getPost(this.post!!.postId,
                                    onSuccess = {
                                        this.view?.showProgress(show = false)
                                        callback(it)
                                    },
                                    onFailure = {
                                        this.view?.let {
                                            it.showProgress(show = false)
                                        }
                                        callback(null)
                                    })
    }

    private fun downloadMedia(callback : (File?) -> Unit) {
        this.view?.showProgress(show = true)
        // Fetches the post's original media as a file, hides the progress indicator either way,
        // and passes null to the callback on failure.
        this.postInteractor.getOriginalMedia(this.post!!,
                                             onSuccess = {
                                                 this.view?.showProgress(show = false)
                                                 callback(it)
                                             },
                                             onFailure = {
                                                 this.view?.showProgress(show = false)
                                                 callback(null)
                                             })
    }

    private fun saveImageToTempFile(): File? {
        // Returns null when the view is gone or has no bitmap to export.
        val bitmap = this.view?.postImage ?: return null
        // Each call creates a new cache file rather than reusing an earlier one.
        val file = PhotoFileStore.getNewCacheFile(PhotoFileStore.FileType.IMAGE)
        PhotoFileStore.exportAsJpeg(bitmap = bitmap, file = file)
        return file
    }

    // endregion
}
