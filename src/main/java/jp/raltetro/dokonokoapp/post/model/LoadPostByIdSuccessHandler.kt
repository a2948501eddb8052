/*
 * Success callback for a post-by-id load that passes the received PostResponse unchanged to the
 * sender's onSuccess.
 */
package jp.raltetro.dokonokoapp.post.model

import jp.raltetro.dokonokoapp.api.model.response.PostResponse

class LoadPostByIdSuccessHandler (private val sender: PostByIdLoad) : (PostResponse) -> Unit {
    override fun invoke(post: PostResponse) {
        sender.onSuccess(post)
    }
}
