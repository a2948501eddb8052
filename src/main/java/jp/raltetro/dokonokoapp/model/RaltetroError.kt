/*
 * Holds a numeric code with an optional error code string and message, both defaulting to null.
 */
package jp.raltetro.dokonokoapp.model

data class RaltetroError(
        val code: Int,
        val errorCode: String? = null,
        val message: String? = null
) {
    companion object {
        /**
         * Error code string to compare against errorCode.
         */
        val ERROR_CODE_FOLLOWS_LIMIT = "USER_FOLLOWS_LIMIT"
    }
}
