/*
 * Success callback for loading all posts; forwards the received PostResponse list unchanged to
 * outer.onSuccess.
 */
package jp.raltetro.dokonokoapp.post.model

import jp.raltetro.dokonokoapp.api.model.response.PostResponse

internal class LoadAllPostsSuccess(val outer: AllPostsLoad) : (List<PostResponse>) -> Unit {
    override fun invoke(response: List<PostResponse>) {
        outer.onSuccess(response)
    }
}
