/*
 * Builds the overflow menu for one post in a list and turns the chosen entry into presenter calls
 * or direct view changes. items() picks the entries from three flags fixed at construction. The
 * bottom sheet later hands the chosen resource id back to onSelectItem. Labels are resolved
 * through the element view's strings, and actions go to that view's presenter.
 */
package jp.raltetro.dokonokoapp.post.view

import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.view.BottomSheet

import org.jetbrains.anko.AlertDialogBuilder

internal class MoreMenuAdapter(
        val view: PostsListElementView,
        private val isMyPost: Boolean,
        private val isFollowing: Boolean,
        private val isLiked: Boolean
) : BottomSheet.Adapter {
    override fun items(): List<Pair<Int, String>> {
        // The isMyPost case is checked before isFollowing, so a followed user's own post still
        // gets the author menu. Unlike is appended to whichever of the three lists was chosen. For
        // example, not mine, following and liked gives comment, share, introduce, report, unlike.
        return (if (isMyPost) listOf(
                R.id.post_action_delete to view.strings.loadString(R.string.post_action_delete),
                R.id.post_action_edit to view.strings.loadString(R.string.post_action_edit),
                R.id.post_action_share to view.strings.loadString(R.string.post_action_share),
                R.id.post_action_introduce to view.strings.loadString(R.string.post_action_introduce),
                R.id.post_action_introduce_image to view.strings.loadString(R.string.post_action_introduce_image)
        ) else if (isFollowing) listOf(
                R.id.post_action_comment to view.strings.loadString(R.string.post_action_comment),
                R.id.post_action_share to view.strings.loadString(R.string.post_action_share),
                R.id.post_action_introduce to view.strings.loadString(R.string.post_action_introduce),
                R.id.post_action_report to view.strings.loadString(R.string.post_action_report)
        ) else listOf(
                R.id.post_action_comment to view.strings.loadString(R.string.post_action_comment),
                R.id.post_action_follow to view.strings.loadString(R.string.post_action_follow),
                R.id.post_action_share to view.strings.loadString(R.string.post_action_share),
                R.id.post_action_introduce to view.strings.loadString(R.string.post_action_introduce),
                R.id.post_action_report to view.strings.loadString(R.string.post_action_report)
        )) + (if (isLiked) listOf(
                R.id.post_action_unlike to view.strings.loadString(R.string.post_action_unlike)
        ) else listOf())
    }

    override fun onSelectItem(id: Int) {
        // Any id not matched below has no effect.
        when (id) {
            R.id.post_action_comment -> view.presenter.onClickComment()
            R.id.post_action_follow -> view.presenter.onClickFollow()
            R.id.post_action_report -> view.presenter.onClickReport()
            // The like button is unselected only when the presenter returns true for the unlike,
            // so a refused call leaves it selected.
            R.id.post_action_unlike -> if (view.presenter.onLikeAction(false)) {
                view.likeButton.isSelected = false
            }
            // Deletion waits for confirmation. The positive button keeps the post and does
            // nothing. The negative button runs the delete action with this adapter.
            R.id.post_action_delete -> with(AlertDialogBuilder(view.context)) {
                title(R.string.confirm_delete_title)
                message(R.string.confirm_delete_text)
                positiveButton(R.string.cancel_delete, PostMenuNoopAction)
                negativeButton(R.string.delete, PostDeleteMenuAction(this@MoreMenuAdapter))
                show()
            }
            R.id.post_action_edit -> view.presenter.onClickEditPost()
            R.id.post_action_share -> view.presenter.onClickShare()
            R.id.post_action_introduce -> view.presenter.onClickOpenWithApp()
            R.id.post_action_introduce_image -> view.presenter.onClickOpenImageWithApp()
        }
    }
}
