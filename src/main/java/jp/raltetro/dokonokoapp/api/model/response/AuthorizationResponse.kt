/*
 * Gson-built authorization reply exposing the resource owner id and token via Authorization.
 */
package jp.raltetro.dokonokoapp.api.model.response

import com.google.gson.annotations.SerializedName
import jp.raltetro.dokonokoapp.model.Authorization

data class AuthorizationResponse(
    @SerializedName("resource_owner_id")
    override val resourceOwnerId: Long,
    override val token: String = ""
) : Authorization
