/*
 * Deserialized block entry pairing its id with the nested user, parsed as a UserResponse.
 */
package jp.raltetro.dokonokoapp.api.model.response

import com.google.gson.annotations.SerializedName
import jp.raltetro.dokonokoapp.model.Block

data class BlockResponse(
    @SerializedName("id")
    override val id: Long,

    @SerializedName("user")
    override val user: UserResponse
) : Block
