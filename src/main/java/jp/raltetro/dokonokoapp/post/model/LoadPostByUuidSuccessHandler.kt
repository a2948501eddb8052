/*
 * Success callback for a post-by-uuid load that passes the received PostResponse unchanged to the
 * sender's onSuccess.
 */
package jp.raltetro.dokonokoapp.post.model

import jp.raltetro.dokonokoapp.api.model.response.PostResponse

class LoadPostByUuidSuccessHandler (private val sender: PostByUuidLoad) : (PostResponse) -> Unit {
    override fun invoke(post: PostResponse) {
        sender.onSuccess(post)
    }
}
