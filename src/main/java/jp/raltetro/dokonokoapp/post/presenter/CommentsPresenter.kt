/*
 * Drives the comment screen of one post: it loads comments through PostInteractor, drops those
 * from blocked users with BlockFilter, maps them to CommentRepresentation and pushes them to the
 * attached PostCommentsActivity. The view is attached in viewCreated and viewStarted and set to
 * null in viewStopped, so every UI call goes through view?. and is skipped while stopped. Sending,
 * editing the original comment and deleting each show progress, call the interactor, hide progress
 * and then reload or update the screen on success. Sign-in and editing run in other activities,
 * and their results come back through onReceiveResult, keyed by the two request codes.
 */
package jp.raltetro.dokonokoapp.post.presenter

import android.app.Activity
import android.content.Intent

import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.account.domain.BlockFilter
import jp.raltetro.dokonokoapp.account.view.AccountNavigationPopupActivity
import jp.raltetro.dokonokoapp.account.view.AccountNavigationView
import jp.raltetro.dokonokoapp.book.view.BookActivity
import jp.raltetro.dokonokoapp.model.BookType
import jp.raltetro.dokonokoapp.model.Comment
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.post.domain.PostInteractor
import jp.raltetro.dokonokoapp.post.model.CommentRepresentation
import jp.raltetro.dokonokoapp.post.view.CommentEditActivity
import jp.raltetro.dokonokoapp.post.view.PostCommentsActivity
import jp.raltetro.dokonokoapp.presenter.AdditionalLoadablePresenter
import jp.raltetro.dokonokoapp.presenter.PresenterLifecycle
import jp.raltetro.dokonokoapp.user.view.UserActivity

/**
 * postId selects whose comments are loaded; isMyPost lets the post owner edit and delete any
 * comment; originalComment holds the post's own text and is replaced after a successful edit.
 */
class CommentsPresenter (val postId: Long
                         , val isMyPost: Boolean
                         , var originalComment: CommentRepresentation?
): PresenterLifecycle<PostCommentsActivity>
, AdditionalLoadablePresenter {

  companion object {
    /**
     * The two request codes must differ, or the when in onReceiveResult would always take the
     * first matching branch.
     */
    private var REQUEST_EDIT_COMMENT = 400
    private var REQUEST_SIGNIN_FOR_COMMENT = 30000
  }

  /**
   * Text typed while signed out, kept so it can be sent once the sign-in activity returns OK.
   */
  private var pendingComment: String? = null
  /**
   * Id of the user being replied to; it is sent with the next comment and cleared after a
   * successful send or by onClearReply.
   */
  private var replyUserid: Long? = null
  internal var view: PostCommentsActivity? = null

  private val interactor = PostInteractor()
  private val accountRepository = RaltetroApp.accountRepository
  private val strings = Resource

  override fun viewCreated(v: PostCommentsActivity) {
    view = v
  }

  override fun viewStarted(v: PostCommentsActivity) {
    view = v
    // Every start reloads the whole list and scrolls to the newest entry, because updates were
    // dropped while the view was null.
    loadComments { view?.scrollToLatest() }
  }

  override fun viewResumed() {
  }

  override fun viewPaused() {
  }

  override fun viewStopped() {
    view = null
  }

  override fun onRefresh() {
  }

  override fun onAdditionalLoad() {
    // lastQuery is passed as the paging cursor "from"; when it is null, nothing is loaded.
    view?.lastQuery
        ?.let { query -> loadNextComments(query) { } }
  }

  fun onSendComment(text: String) {
    // Empty or whitespace-only input is ignored, with no sign-in prompt and no request.
    if (text.isBlank()) {
      return
    }

    // ログインしていない場合は無理矢理ログインさせてしまうことにする
    if (!accountRepository.isSignIn) {
      // The text is stored before sign-in is launched, because the result arrives later in
      // onReceiveResult.
      pendingComment = text
      view?.startActivityForResult(
          Intent(view, AccountNavigationPopupActivity::class.java)
              .putExtra(AccountNavigationPopupActivity.EXTRA_STEP, AccountNavigationView.Step.ENTRANCE.ordinal)
              .putExtra(AccountNavigationPopupActivity.EXTRA_REASON, strings.loadString(R.string.signup_reason_comment)),
          REQUEST_SIGNIN_FOR_COMMENT)
      return
    }

    sendComment(text) { succeed ->
      if (succeed) {
        loadComments {
          view?.scrollToLatest()
        }
      }
    }
  }

  fun onSelectEditCommentMenu(comment: CommentRepresentation) {
    // Only the post owner or the comment's author may edit.
    if (!isMyPost && !comment.isMine) {
      return
    }

    // A null commentId marks the post's original comment; only that one opens the editor, and
    // other comments are ignored here.
    if (comment.commentId == null) {
      // 元コメント
      onCommentEditAction()
    }
  }

  fun onSelectDeleteCommentMenu(comment: CommentRepresentation) {
    if (!isMyPost && !comment.isMine) {
      return
    }

    // Deletion needs a commentId, so the original comment cannot be deleted from this menu.
    if (comment.commentId != null) {
      view?.showCommentDeleteAction(comment.commentId)
    }
  }

  fun onReplyTo(comment: CommentRepresentation) {
    replyUserid =comment.userId
    view?.apply {
      showReply(strings.loadString(R.string.comment_reply_to, comment.userName))
      focusInput()
    }
  }

  fun onClearReply() {
    clearReply()
  }

  fun onTapUser(userId: Long) {
    view?.startActivity(
        Intent(view, UserActivity::class.java)
            .putExtra(UserActivity.EXTRA_USER_ID, userId))
  }

  fun onTapTag(tag: String) {
    view?.startActivity(
        Intent(view, BookActivity::class.java)
            .putExtra(BookActivity.EXTRA_BOOK_TYPE, BookType.TAG)
            .putExtra(BookActivity.EXTRA_BOOK_TAG, tag))
  }

  fun onCommentEditAction() {
    // The editor is prefilled with the current original text, or with null when originalComment is
    // null.
    view?.startActivityForResult(
        Intent(view, CommentEditActivity::class.java)
            .putExtra(CommentEditActivity.EXTRA_COMMENT, originalComment?.commentText),
        REQUEST_EDIT_COMMENT)

  }

  fun onCommentDeleteAction(commentId: Long) {
    deleteComment(commentId) { succeed ->
      if (succeed) {
        loadComments()
      }
    }
  }

  fun onReceiveResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // A cancelled result does nothing, and pendingComment is kept.
    if (resultCode != Activity.RESULT_OK) {
      return
    }

    when (requestCode) {
      REQUEST_EDIT_COMMENT -> {
        data?.getStringExtra(CommentEditActivity.RESULT_EXTRA_EDITED_COMMENT)
            ?.also { comment ->
              editOriginalComment(comment) { succeed ->
                if (succeed) {
                  // The local copy changes only after the server accepts the edit, so
                  // originalComment and the screen stay in step.
                  originalComment = originalComment?.copy(commentText = comment)
                  view?.updateOriginalCommentText(comment)
                }
              }
            }
      }
      REQUEST_SIGNIN_FOR_COMMENT -> {
        val text = pendingComment ?: return
        // After sign-in, onSendComment passes the sign-in check and sends the stored text.
        onSendComment(text)
        pendingComment = null
      }
    }
  }

  private fun clearReply() {
    replyUserid = null
    view?.clearReply()
  }

  /**
   * Loads from the start (cursor null) and replaces the whole list; postProc hides progress on
   * both success and failure before calling the callback.
   */
  internal fun loadComments(callback: ((Boolean) -> Unit)? = null) {
    view?.showProgress(true)
    val postProc: (Boolean) -> Unit = { result ->
      view?.showProgress(false)
      callback?.invoke(result)
    }

    interactor.getCommentsOfPost(postId, null,
      { list ->
        BlockFilter().exec(list) { it.user.id }
            .map { transformCommentData(it) }
            .also { view?.setItems(it) }
        postProc(true) },
      { postProc(false) })
  }

  /**
   * Appends the page after "from" to the current list, with no progress indicator.
   */
  private fun loadNextComments(from: Long, callback: ((Boolean) -> Unit)? = null) {
    interactor.getCommentsOfPost(postId, from,
        { list ->
          BlockFilter().exec(list) { it.user.id }
              .map { transformCommentData(it) }
              .also { view?.addItems(it) }
          callback?.invoke(true) },
        { callback?.invoke(false) })
  }

  private fun sendComment(comment: String, callback: (Boolean) -> Unit) {
    view?.showProgress(true)
    val postProc: (Boolean) -> Unit = { succeed ->
      view?.showProgress(false)
      callback(succeed)
    }
    // replyUserid is read when the request is made, so a reply target chosen earlier is sent with
    // this comment.
    interactor.sendComment(postId, comment, replyUserid,
        { _ ->
          view?.clearInput()
          // The input and the reply target are cleared only on success, so a failed send keeps
          // both for another try.
          clearReply()
          postProc(true) },
        { _ ->
          view?.showError(strings.loadString(R.string.error_send_comment))
          postProc(false) })
  }

  private fun editOriginalComment(comment: String, callback: (Boolean) -> Unit) {
    view?.showProgress(true)
    val postProg: (Boolean) -> Unit = { succeed ->
      view?.showProgress(false)
      callback(succeed)
    }
    interactor.modifyComment(postId, comment,
        {
          view?.clearInput()
          postProg(true) },
        { _ ->
          view?.showError(strings.loadString(R.string.error_edit_comment))
          postProg(false) })
  }

  private fun deleteComment(commentId: Long, callback: (Boolean) -> Unit) {
    view?.showProgress(true)
    val postProg: (Boolean) -> Unit = { succeed ->
      view?.showProgress(false)
      callback(succeed)
    }
    interactor.deleteComment(commentId, postId,
        { postProg(true) },
        { _ ->
          view?.showError(strings.loadString(R.string.error_edit_comment))
          postProg(false) })
  }

  /**
   * replyToName is null when the comment is not a reply.
   */
  private fun transformCommentData(source: Comment): CommentRepresentation {
    return CommentRepresentation(
        commentId = source.id,
        userId = source.user.id,
        userName = source.user.name!!,
        iconUrl = source.user.avatarUrl,
        commentText = source.text,
        replyToName = source.replyUser?.name,
        createdAt = source.createdAt)
  }
}
