/*
 * Reports a finished post modification to outer.onSuccess and ignores the response body, which may
 * be null.
 */
package jp.raltetro.dokonokoapp.post.model

import okhttp3.ResponseBody

internal class ModifyPostSuccessCallback(
    private val outer: ModifyPostLoad,
) : (ResponseBody?) -> Unit {
    override fun invoke(t: ResponseBody?) {
        outer.onSuccess.invoke()
    }
}
