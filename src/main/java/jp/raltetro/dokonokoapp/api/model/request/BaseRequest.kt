/*
 * Base class for API requests. Subclasses override getCall to build their Retrofit call, and
 * onResponse by default returns the parsed body.
 */
package jp.raltetro.dokonokoapp.api.model.request

import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit

open class BaseRequest<T> {
    open fun getCall(retrofit: Retrofit): Call<T> {
        throw IllegalStateException("not implemented")
    }

    open fun onResponse(response: Response<T>): T {
        return response.body()
    }

    fun String.tokenForHeader(): String {
        return "Bearer ${this}"
    }
}
