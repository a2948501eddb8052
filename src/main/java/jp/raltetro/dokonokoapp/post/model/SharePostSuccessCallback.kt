/*
 * Reports a finished post share to outer.onSuccess and ignores the response body, which may be
 * null.
 */
package jp.raltetro.dokonokoapp.post.model

import okhttp3.ResponseBody

internal class SharePostSuccessCallback(
    private val outer: SharePostLoad,
) : (ResponseBody?) -> Unit {
    override fun invoke(t: ResponseBody?) {
        outer.onSuccess.invoke()
    }
}
