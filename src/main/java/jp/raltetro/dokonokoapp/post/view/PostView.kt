/*
 * Screen operations for showing a post: progress and refresh state, title, pausing video, loading
 * the post, and opening book, user or comment screens or feedback text.
 */
package jp.raltetro.dokonokoapp.post.view

import jp.raltetro.dokonokoapp.model.Post
import jp.raltetro.dokonokoapp.post.model.CommentRepresentation

interface PostView {
    fun showProgress(show: Boolean)
    fun refreshDidEnd()
    fun setTitle(title: String)
    fun pauseVideo()
    fun loadPost(data: Post)
    fun finish()

    fun openBookView(bookId: Long, bookType: String)
    fun openUserView(userId: Long)
    fun openCommentsView(postId: Long, originalComment: CommentRepresentation?)
    fun showFeedBack(txt: String)

    fun openBookView(tag: String)
}
