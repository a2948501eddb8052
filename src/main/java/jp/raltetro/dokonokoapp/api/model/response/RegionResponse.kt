/*
 * Gson mapping of a region with nullable country and state names, exposed as a Region.
 */
package jp.raltetro.dokonokoapp.api.model.response

import com.google.gson.annotations.SerializedName
import jp.raltetro.dokonokoapp.model.Region

data class RegionResponse(
    @SerializedName("country")
    override val country: String?,
    @SerializedName("state")
    override val state: String?
) : Region
