/*
 * On a successful like request, ignores the response body and calls onSuccess.
 */
package jp.raltetro.dokonokoapp.post.model

import okhttp3.ResponseBody

internal class LikePostSuccess(val outer: LikePostLoad) : (ResponseBody?) -> Unit {
    override fun invoke(response: ResponseBody?) {
        outer.onSuccess()
    }
}
