/*
 * Gson-built activity record implementing Activity, with each snake_case JSON key mapped onto its
 * property.
 */
package jp.raltetro.dokonokoapp.api.model.response

import com.google.gson.annotations.SerializedName
import jp.raltetro.dokonokoapp.model.Activity
import java.util.Date

data class ActivityResponse(
    @SerializedName("id")
    override val id: Long,

    @SerializedName("description")
    override val description: String,

    @SerializedName("resource_path")
    override val resourcePath: String,

    @SerializedName("resource_type")
    override val resourceType: String,

    @SerializedName("created_at")
    override val createdAt: Date,

    @SerializedName("owner_id")
    override val ownerId: Long?
) : Activity
