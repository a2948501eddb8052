/*
 * Ends a successful comment edit by calling the sender's onSuccess, ignoring any response body.
 */
package jp.raltetro.dokonokoapp.post.model

import okhttp3.ResponseBody

internal class ModifyCommentSuccessCallback(private val sender: ModifyCommentLoad) : (ResponseBody?) -> Unit {
    override fun invoke(t: ResponseBody?) {
        sender.onSuccess()
    }
}
