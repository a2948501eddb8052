/*
 * Describes a failed request by status code, message and URL; negative status codes mark failures
 * that have no HTTP status, such as a timeout.
 */
package jp.raltetro.dokonokoapp.module.net

data class HttpError(
    val statusCode: Int,
    val message: String?,
    val requestUrl: String?,
    val errorCode: String? = null,
    val errorMessage: String? = null) {

    companion object {
        val STATUS_CODE_ERROR_OTHER = -1
        val STATUS_CODE_ERROR_TIMEOUT = -2

        val ERROR_CODE_NOT_UNIQUE = "ActiveRecord::RecordNotUnique"
    }
}
