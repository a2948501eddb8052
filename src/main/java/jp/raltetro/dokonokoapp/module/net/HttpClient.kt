/*
 * Sends Retrofit requests and downloads files using settings held in this object for the whole
 * process. The setters store a base URL, timeouts in seconds and a Gson date format. Every send or
 * download builds a new OkHttp client and Retrofit instance from the values set at that moment, so
 * settings must be in place before the first call, and later changes affect only later calls.
 * Results arrive asynchronously: either a success callback with the converted body, or a failure
 * callback with an HttpError built from the exception or from the error response and its JSON
 * body.
 */
package jp.raltetro.dokonokoapp.module.net

import com.google.gson.GsonBuilder
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import jp.raltetro.dokonokoapp.api.model.request.BaseRequest
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.GET
import retrofit2.http.Url

/**
 * 使い方
 * 1.HttpClient.setBaseUrl(ベースとなるURL)
 * 2.リクエスト作る
 * 3.HttpClient.send(作ったリクエスト, {”成功時の処理”},{"失敗時の処理"})
 */
object HttpClient {

    interface DownloadService {
        @GET
        fun downloadWithUrl(@Url url: String): Call<ResponseBody>
    }

    /**
     * Read by each call to retrofit(). Calling send or download before setBaseUrl throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var baseUrl: String
    /**
     * Zero until set, and OkHttp treats a zero timeout as no timeout.
     */
    private var connectTimeout: Long = 0
    private var readTimeout: Long = 0
    private var dateFormat: String = ""

    /**
     * ベースのURLを設定
     * send()内で使われるのでレスポンス前に1回設定するだけ
     */
    fun setBaseUrl(url: String) {
        baseUrl = url
    }

    /**
     * タイムアウト設定(sec)
     * send()内で使われるのでレスポンス前に1回設定するだけ
     */
    fun setConnectTimeout(sec: Long) {
        connectTimeout = sec
    }

    /**
     * タイムアウト設定(sec)
     * send()内で使われるのでレスポンス前に1回設定するだけ
     */
    fun setReadTimeout(sec: Long) {
        readTimeout = sec
    }


    /**
     * ex)"yyyy-MM-dd HH:mm:ss"
     */
    fun setDateFormat(fmt: String) {
        dateFormat = fmt
    }

    /**
     * リクエストの送信
     */
    fun <T> send(
        request: BaseRequest<T>,
        serializeNulls: Boolean = false,
        onSuccess: ((T) -> Unit),
        onFailure: ((HttpError) -> Unit)
    ) {
        // With serializeNulls, Gson writes null fields of the request body as JSON null instead of
        // leaving them out.
        val retrofit = if (serializeNulls) retrofitNullSerializable() else retrofit()

        // The request supplies its own Retrofit call and, on success, converts the response into
        // T. enqueue runs the call on OkHttp threads and returns immediately.
        request.getCall(retrofit).enqueue(object : Callback<T> {
            override fun onFailure(call: Call<T>, t: Throwable?) {
                // Transport failures have no response. A SocketTimeoutException maps to the
                // timeout status code and any other throwable to the generic one.
                onFailure.invoke(
                    HttpError(
                        if (t is SocketTimeoutException) HttpError.STATUS_CODE_ERROR_TIMEOUT
                        else HttpError.STATUS_CODE_ERROR_OTHER,
                        t.toString(),
                        null
                    )
                )
            }

            override fun onResponse(call: Call<T>, response: Response<T>) {
                // Retrofit sets errorBody only for non-2xx responses, so every HTTP error status
                // takes this branch with its status, message and requested URL.
                if (response.errorBody() != null) {
                    val json: JSONObject? = errorJson(response.errorBody()!!)
                    onFailure.invoke(
                        HttpError(
                            response.code(),
                            response.message(),
                            response.raw().request().url().toString(),
                            when {
                                // A non-blank "code" field wins, otherwise "error_code" is used,
                                // else null. For {"code":"","error_code":"E1"} the result is "E1".
                                json?.has("code") == true && json.getString("code")
                                    .isNullOrBlank().not() -> json.getString("code")
                                json?.has("error_code") == true -> json.getString("error_code")
                                else -> null
                            },
                            if (json?.has("error_message") == true) json.getString("error_message") else null
                        )
                    )
                } else {
                    onSuccess.invoke(request.onResponse(response))
                }
            }
        })
    }

    fun download(
        url: String,
        output: File,
        onSuccess: (() -> Unit),
        onFailure: ((HttpError) -> Unit)
    ) {

        // Uses the client without null serialization. An absolute URL passed through @Url
        // overrides the base URL, but retrofit() still needs baseUrl to be set.
        retrofit().create(DownloadService::class.java).downloadWithUrl(url).enqueue(object :
            Callback<ResponseBody> {

            override fun onFailure(call: Call<ResponseBody>, t: Throwable?) {
                // -1 stands in for the status when no HTTP response exists.
                onFailure.invoke(
                    HttpError(
                        -1,
                        t.toString(),
                        null
                    )
                )
            }

            override fun onResponse(
                call: Call<ResponseBody>,
                response: Response<ResponseBody>
            ) {
                if (response.errorBody() != null) {
                    onFailure.invoke(
                        HttpError(
                            response.code(),
                            response.message(),
                            response.raw().request().url().toString()
                        )
                    )
                } else {

                    // Copies in 4096-byte chunks until read returns -1 at end of stream. use
                    // closes both streams even when an error is thrown.
                    val buffer = ByteArray(4096)
                    try {
                        FileOutputStream(output).use { fileOutput ->
                            response.body()!!.byteStream().use { input ->
                                while (true) {
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    fileOutput.write(buffer, 0, read)
                                }
                                fileOutput.flush()
                            }
                        }
                    } catch (e: IOException) {
                        // Deletes the partially written file and returns, so onSuccess is not
                        // called after a failed write.
                        output.delete()
                        onFailure.invoke(
                            HttpError(
                                -1,
                                e.toString(),
                                null
                            )
                        )
                        return
                    }

                    onSuccess.invoke()
                }
            }
        })
    }

    /**
     * Retrofitコンストラクタ
     */
    private fun retrofit(): Retrofit {
        val okHttpClient = OkHttpClient.Builder()
            .connectTimeout(connectTimeout, TimeUnit.SECONDS)
            .readTimeout(readTimeout, TimeUnit.SECONDS)
            .build()

        val gson = GsonBuilder().setDateFormat(dateFormat).create()

        // Scalars is registered first, so String and primitive bodies are converted as plain text
        // and everything else falls to Gson.
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
    }

    private fun retrofitNullSerializable(): Retrofit {
        val okHttpClient = OkHttpClient.Builder()
            .connectTimeout(connectTimeout, TimeUnit.SECONDS)
            .readTimeout(readTimeout, TimeUnit.SECONDS)
            .build()

        val gson = GsonBuilder()
            .setDateFormat(dateFormat)
            .serializeNulls()
            .create()

        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
    }

    /**
     * string() reads and consumes the body. A body that is not valid JSON yields null, and then
     * the code and message fields of the error become null.
     */
    private fun errorJson(errorBody: ResponseBody): JSONObject? {
        var errorJson: JSONObject? = null
        try {
            errorJson = JSONObject(errorBody.string())
        } catch (e: Exception) {
            //NOP
        }
        return errorJson
    }
}
