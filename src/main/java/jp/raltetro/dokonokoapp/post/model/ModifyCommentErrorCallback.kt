/*
 * Handles a failed ModifyCommentLoad request. On a token error the same edit is resent through
 * sender.posts.modifyComment, and an error that handleTokenError returns reaches sender.onFailure
 * as a RaltetroError of its statusCode.
 */
package jp.raltetro.dokonokoapp.post.model

import jp.raltetro.dokonokoapp.api.domain.PublicTokenLoader
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.module.net.HttpError

internal class ModifyCommentErrorCallback(private val sender: ModifyCommentLoad) : (HttpError) -> Unit {
    override fun invoke(e: HttpError) {
        PublicTokenLoader.handleTokenError(e) {
            sender.posts.modifyComment(sender.postId, sender.comment, sender.onSuccess, sender.onFailure)
        }?.let { se -> sender.onFailure(RaltetroError(se.statusCode)) }
    }
}
