/*
 * Gson mapping of a session whose non-null token comes from the token field.
 */
package jp.raltetro.dokonokoapp.api.model.response

import com.google.gson.annotations.SerializedName
import jp.raltetro.dokonokoapp.model.Session

data class SessionResponse(
    @SerializedName("token")
    override val token: String
) : Session
