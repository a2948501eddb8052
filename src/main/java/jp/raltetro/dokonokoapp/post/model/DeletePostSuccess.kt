/*
 * On successful post deletion, ignores the response body and calls onSuccess.
 */
package jp.raltetro.dokonokoapp.post.model

import okhttp3.ResponseBody

internal class DeletePostSuccess(val outer: DeletePostLoad) : (ResponseBody?) -> Unit {
    override fun invoke(response: ResponseBody?) {
        outer.onSuccess()
    }
}
