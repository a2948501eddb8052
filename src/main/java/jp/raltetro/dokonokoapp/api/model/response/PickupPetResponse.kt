/*
 * Maps a pet JSON object onto the PickupPet interface through Gson keys, including a nested
 * UserResponse and a creation Date.
 */
package jp.raltetro.dokonokoapp.api.model.response

import com.google.gson.annotations.SerializedName

import java.util.Date

import jp.raltetro.dokonokoapp.model.PickupPet

/**
 * Only id is non-null, and every other field may stay null.
 */
data class PickupPetResponse(
    @SerializedName("id")
    override val id: Long,
    @SerializedName("name")
    override val name: String?,
    @SerializedName("icon_url")
    override val iconUrl: String?,
    @SerializedName("description")
    override val description: String?,
    @SerializedName("user")
    override val user: UserResponse?,
    @SerializedName("created_at")
    override val createdAt: Date?
) : PickupPet
