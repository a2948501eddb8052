/*
 * Shows a single post by forwarding each lifecycle callback to its own PostPresenter and carrying
 * out the presenter's PostView callbacks on a PostFragmentView. The post is picked by id or uuid
 * read from the arguments that instance() writes, and both are handed to the presenter before
 * viewCreated. Navigation callbacks start book, user and comments activities, and isMyPost,
 * remembered from the last loaded post, is passed on to the comments screen.
 */
package jp.raltetro.dokonokoapp.post.view

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import jp.raltetro.dokonokoapp.book.view.BookActivity
import jp.raltetro.dokonokoapp.model.BookType
import jp.raltetro.dokonokoapp.model.Post
import jp.raltetro.dokonokoapp.post.model.CommentRepresentation
import jp.raltetro.dokonokoapp.post.presenter.PostPresenter
import jp.raltetro.dokonokoapp.user.view.UserActivity
import jp.raltetro.dokonokoapp.view.util.progress
import org.jetbrains.anko.toast
import org.parceler.Parcels

class PostFragment : Fragment(), PostView {

    /**
     * Null until onCreateView builds it; the view calls below go through ?. and do nothing before
     * then.
     */
    private var postView: PostFragmentView? = null

    private val presenter = PostPresenter()

    /**
     * Stays false until loadPost runs, so comments opened earlier are told the post is not the
     * user's.
     */
    private var isMyPost: Boolean = false

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
    }

    override fun onCreateView(
            inflater: LayoutInflater?,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {

        // The view gets the same presenter, so its user actions and the fragment's lifecycle reach
        // one presenter.
        postView = PostFragmentView(context, presenter, activity)
        return postView
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // arguments is read without a null check, so the fragment must be built by instance(); an
        // id of 0 means none.
        val postId = arguments.getLong(ARGS_POST_ID)
        presenter.postId = if (0 < postId) postId else null

        val postUuid = arguments.getString(ARGS_POST_UUID)
        // instance() stores an empty string when there is no uuid, which maps back to null here.
        presenter.postUuid = if (0 < postUuid.length) postUuid else null

        // Both ids are set first so the presenter sees them when viewCreated runs.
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
        // The presenter is released before the base onDestroy runs.
        presenter.viewDisposed()
        super.onDestroy()
    }

    // PostView

    override fun loadPost(data: Post) {
        postView?.load(data)
        isMyPost = data.isMine
    }

    override fun refreshDidEnd() {
        postView?.endRefresh()
    }

    override fun pauseVideo() {
        postView?.pauseVideo()
    }

    override fun showProgress(show: Boolean) {
        postView?.let { it.progress(show) }
    }

    override fun showFeedBack(txt: String) {
        activity.toast(txt)
    }

    override fun finish() = activity.finish()

    override fun setTitle(title: String) {
    }

    // Listeners

    override fun openBookView(bookId: Long, bookType: String) {
        val intent =
            Intent(context, BookActivity::class.java)
                .putExtra(BookActivity.EXTRA_BOOK_ID, bookId)
                .putExtra(BookActivity.EXTRA_BOOK_TYPE, bookType)
        startActivity(intent)
    }

    override fun openBookView(tag: String) {
        val intent =
            Intent(context, BookActivity::class.java)
                .putExtra(BookActivity.EXTRA_BOOK_TAG, tag)
                .putExtra(BookActivity.EXTRA_BOOK_TYPE, BookType.TAG)
        startActivity(intent)
    }

    override fun openUserView(userId: Long) {
        val intent =
            Intent(context, UserActivity::class.java)
                .putExtra(UserActivity.EXTRA_USER_ID, userId)
        startActivity(intent)
    }

    override fun openCommentsView(
            postId: Long,
            originalComment: CommentRepresentation?) {

        val intent =
            Intent(context, PostCommentsActivity::class.java)
                .putExtra(PostCommentsActivity.EXTRA_POST_ID, postId)
                .putExtra(PostCommentsActivity.EXTRA_IS_MY_POST, isMyPost)
        // The has-original flag is written in both branches, so the comments screen always finds
        // it; the comment itself travels wrapped by Parceler.
        if (originalComment != null) {
            intent
                .putExtra(
                    PostCommentsActivity.EXTRA_HAS_ORIGINAL_COMMENT,
                    true)
                .putExtra(
                    PostCommentsActivity.EXTRA_ORIGINAL_COMMENT,
                    Parcels.wrap(originalComment))
        } else {
            intent.putExtra(
                PostCommentsActivity.EXTRA_HAS_ORIGINAL_COMMENT,
                false)
        }
        startActivity(intent)
    }

    override fun setUserVisibleHint(isVisible: Boolean) {
        super.setUserVisibleHint(isVisible)
        // Only hiding pauses video; becoming visible does not resume it. Before onCreateView the
        // pause does nothing, as postView is null.
        if (!isVisible) {
            pauseVideo();
        }
    }

    companion object {
        private val ARGS_POST_ID = "postId"
        private val ARGS_POST_UUID = "postUuid"

        fun instance(postId: Long?, postUuid: String? = null): PostFragment =
            PostFragment().apply {
                arguments = Bundle().apply {
                    // instance(null) stores id 0 and an empty uuid, both of which onViewCreated
                    // turns back into null.
                    putLong(ARGS_POST_ID, postId ?: 0L)
                    putString(ARGS_POST_UUID, postUuid ?: "")
                }
            }
    }
}
