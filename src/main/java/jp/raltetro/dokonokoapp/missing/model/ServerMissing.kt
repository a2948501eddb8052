/*
 * Wraps the server operations on missing records and their messages: listing near a position,
 * fetching one by its id or by a pet id, reading and posting messages, and creating, modifying and
 * closing a record. Every method follows the same path: PublicTokenLoader supplies an account, a
 * request object is built from its token and the arguments, and HttpClient.send delivers it. On an
 * HTTP error, PublicTokenLoader.handleTokenError receives the error together with a lambda that
 * repeats the whole method call, so a retry goes through loadToken again. The class keeps no
 * fields of its own.
 */
package jp.raltetro.dokonokoapp.missing.model

import jp.raltetro.dokonokoapp.api.domain.PublicTokenLoader
import jp.raltetro.dokonokoapp.api.model.request.CloseMissingRequest
import jp.raltetro.dokonokoapp.api.model.request.CreateMissingRequest
import jp.raltetro.dokonokoapp.api.model.request.GetMissingMessagesRequest
import jp.raltetro.dokonokoapp.api.model.request.GetMissingRequest
import jp.raltetro.dokonokoapp.api.model.request.GetMissingsRequest
import jp.raltetro.dokonokoapp.api.model.request.GetPetMissingRequest
import jp.raltetro.dokonokoapp.api.model.request.ModifyMissingRequest
import jp.raltetro.dokonokoapp.api.model.request.PostMissingMessageRequest
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.model.Missing
import jp.raltetro.dokonokoapp.model.MissingMessage
import jp.raltetro.dokonokoapp.model.MissingMessageKind
import jp.raltetro.dokonokoapp.module.net.HttpClient

/**
 * Each call loads a public token, sends one request and reports failures as a RaltetroError built
 * from the HTTP status code. Results arrive only through the callbacks, never as return values.
 */
class ServerMissing {
    /**
     * The position and within are passed to GetMissingsRequest as given; a null within is
     * forwarded unchanged rather than replaced by a default here.
     */
    fun getMissings(latitude: Double,
                    longitude: Double,
                    within: Int?,
                    onSuccess: (List<Missing>) -> Unit,
                    onFailure: (RaltetroError) -> Unit) {
        PublicTokenLoader.loadToken { account ->
            val request = GetMissingsRequest(account.token, latitude, longitude, within)
            HttpClient.send(request, onSuccess = onSuccess) { httpError ->
                // 必要に応じて再トライ
                val error = PublicTokenLoader.handleTokenError(httpError) {
                    // The retry re-enters getMissings with the same arguments and callbacks, so
                    // the repeated attempt still reports to the caller's onSuccess or onFailure,
                    // and it starts again at loadToken.
                    getMissings(latitude, longitude, within, onSuccess, onFailure)
                }
                // A null result from handleTokenError suppresses onFailure here, leaving any
                // outcome to the retry lambda; otherwise only the status code is carried into
                // RaltetroError, and other details of the HTTP error are dropped.
                if (error != null) onFailure(RaltetroError(error.statusCode))
            }
        }
    }

    fun getMissing(missingId: Long,
                   onSuccess: (Missing) -> Unit,
                   onFailure: (RaltetroError) -> Unit) {
        PublicTokenLoader.loadToken { account ->
            val request = GetMissingRequest(account.token, missingId)
            HttpClient.send(request, onSuccess = onSuccess) { httpError ->
                // 必要に応じて再トライ
                val error = PublicTokenLoader.handleTokenError(httpError) {
                    getMissing(missingId, onSuccess, onFailure)
                }
                if (error != null) onFailure(RaltetroError(error.statusCode))
            }
        }
    }

    /**
     * Unlike getMissing, the lookup key is a pet id; the response still arrives as a single
     * Missing.
     */
    fun getPetMissing(petId: Long,
                      onSuccess: (Missing) -> Unit,
                      onFailure: (RaltetroError) -> Unit) {
        PublicTokenLoader.loadToken { account ->
            val request = GetPetMissingRequest(account.token, petId)
            HttpClient.send(request, onSuccess = onSuccess) { httpError ->
                // 必要に応じて再トライ
                val error = PublicTokenLoader.handleTokenError(httpError) {
                    getPetMissing(petId, onSuccess, onFailure)
                }
                if (error != null) onFailure(RaltetroError(error.statusCode))
            }
        }
    }

    /**
     * The message list arrives in one onSuccess call; the shown code asks for no paging.
     */
    fun getMissingMessages(missingId: Long,
                           onSuccess: (List<MissingMessage>) -> Unit,
                           onFailure: (RaltetroError) -> Unit) {
        PublicTokenLoader.loadToken { account ->
            val request = GetMissingMessagesRequest(account.token, missingId)
            HttpClient.send(request, onSuccess = onSuccess) { httpError ->
                // 必要に応じて再トライ
                val error = PublicTokenLoader.handleTokenError(httpError) {
                    getMissingMessages(missingId, onSuccess, onFailure)
                }
                if (error != null) onFailure(RaltetroError(error.statusCode))
            }
        }
    }

    /**
     * Which optional arguments must be non-null depends on kind: COMMENT needs comment, IMAGE
     * needs imageType and image, and LOCATION needs latitude and longitude; the rest are ignored
     * for that kind.
     */
    fun postMessage(missingId: Long,
                    kind: String,
                    // 以下は kind によって必要な場合とそうでない場合がある
                    comment: String? = null,
                    imageType: String? = null,
                    image: ByteArray? = null,
                    latitude: Double? = null,
                    longitude: Double? = null,
                    // ---
                    onSuccess: (MissingMessage) -> Unit,
                    onFailure: (RaltetroError) -> Unit) {
        // The content is chosen before any token is loaded, so a missing argument or an unknown
        // kind throws straight to the caller instead of going through onFailure. For example, kind
        // COMMENT with comment null throws NullPointerException at the !! before any request is
        // sent.
        val contentParams: PostMissingMessageRequest.ContentParams = when (kind) {
            MissingMessageKind.COMMENT -> PostMissingMessageRequest.CommentContentParams(comment!!)
            MissingMessageKind.IMAGE -> PostMissingMessageRequest.ImageContentParams(imageType!!, image!!)
            MissingMessageKind.LOCATION -> PostMissingMessageRequest.LocationContentParams(latitude!!, longitude!!)
            else -> throw IllegalStateException("undefined kind")
        }
        PublicTokenLoader.loadToken { account ->
            val request = PostMissingMessageRequest(account.token, missingId, contentParams)
            HttpClient.send(request, onSuccess = onSuccess) { httpError ->
                // 必要に応じて再トライ
                val error = PublicTokenLoader.handleTokenError(httpError) {
                    // The retry passes every original argument, including unused ones, so the
                    // content params are rebuilt from the same values on the repeated attempt.
                    postMessage(
                        missingId,
                        kind,
                        comment,
                        imageType,
                        image,
                        latitude,
                        longitude,
                        onSuccess,
                        onFailure
                    )
                }
                if (error != null) onFailure(RaltetroError(error.statusCode))
            }
        }
    }

    /**
     * The params map goes to CreateMissingRequest as is, since no keys are checked here, and the
     * created Missing from the response is handed to onSuccess.
     */
    fun createMissing(params: Map<String, String>,
                      onSuccess: (Missing) -> Unit,
                      onFailure: (RaltetroError) -> Unit) {
        PublicTokenLoader.loadToken { account ->
            val request = CreateMissingRequest(account.token, params)
            HttpClient.send(request, onSuccess = onSuccess) { httpError ->
                // 必要に応じて再トライ
                val error = PublicTokenLoader.handleTokenError(httpError) {
                    createMissing(params, onSuccess, onFailure)
                }
                if (error != null) onFailure(RaltetroError(error.statusCode))
            }
        }
    }

    fun modifyMissing(missingId: Long,
                      params: Map<String, String>,
                      onSuccess: () -> Unit,
                      onFailure: (RaltetroError) -> Unit) {
        PublicTokenLoader.loadToken { account ->
            val request = ModifyMissingRequest(account.token, missingId, params)
            // onSuccess takes no arguments, so it is wrapped in a lambda that discards whatever
            // result send delivers.
            HttpClient.send(request, onSuccess = {onSuccess()}) { httpError ->
                // 必要に応じて再トライ
                val error = PublicTokenLoader.handleTokenError(httpError) {
                    modifyMissing(missingId, params, onSuccess, onFailure)
                }
                if (error != null) onFailure(RaltetroError(error.statusCode))
            }
        }
    }

    /**
     * The response body is discarded in the same way as in modifyMissing, so the caller learns
     * only that closing succeeded.
     */
    fun closeMissing(missingId: Long,
                     onSuccess: () -> Unit,
                     onFailure: (RaltetroError) -> Unit) {
        PublicTokenLoader.loadToken { account ->
            val request = CloseMissingRequest(account.token, missingId)
            HttpClient.send(request, onSuccess = {onSuccess()}) { httpError ->
                // 必要に応じて再トライ
                val error = PublicTokenLoader.handleTokenError(httpError) {
                    closeMissing(missingId, onSuccess, onFailure)
                }
                // As in the other methods, onFailure is reached only when handleTokenError returns
                // a non-null error.
                if (error != null) onFailure(RaltetroError(error.statusCode))
            }
        }
    }
}
