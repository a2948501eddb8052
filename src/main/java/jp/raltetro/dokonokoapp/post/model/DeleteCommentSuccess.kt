/*
 * Reports a finished comment deletion to load.onSuccess and ignores the response body, which may
 * be null.
 */
package jp.raltetro.dokonokoapp.post.model

import okhttp3.ResponseBody

internal class DeleteCommentSuccess(private val load: DeleteCommentLoad): (ResponseBody?) -> Unit {
    override fun invoke(body: ResponseBody?) {
        load.onSuccess()
    }
}
