/*
 * Handles a failed comment deletion: PublicTokenLoader.handleTokenError gets a lambda that repeats
 * the deletion with the same callbacks, and any non-null result reaches load.onFailure as a
 * RaltetroError.
 */
package jp.raltetro.dokonokoapp.post.model

import jp.raltetro.dokonokoapp.api.domain.PublicTokenLoader
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.module.net.HttpError

internal class DeleteCommentFailure(private val load: DeleteCommentLoad): (HttpError) -> Unit {
    override fun invoke(error: HttpError) {
        PublicTokenLoader.handleTokenError(error = error, procWhenFailed = {
            load.posts.deleteComment(load.commentId, load.onSuccess, load.onFailure)
        })?.let{
            load.onFailure(RaltetroError(it.statusCode))
        }
    }
}
