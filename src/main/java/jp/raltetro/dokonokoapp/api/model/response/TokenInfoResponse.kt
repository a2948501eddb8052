/*
 * Gson mapping of token info that carries only the resource owner's id.
 */
package jp.raltetro.dokonokoapp.api.model.response

import com.google.gson.annotations.SerializedName

data class TokenInfoResponse(
    @SerializedName("resource_owner_id")
    val resourceOwnerId: Long
)
