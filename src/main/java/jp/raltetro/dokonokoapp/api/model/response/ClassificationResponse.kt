/*
 * Gson target holding a classification's numeric id, display name and kind string, exposed as a
 * Classification.
 */
package jp.raltetro.dokonokoapp.api.model.response

import com.google.gson.annotations.SerializedName
import jp.raltetro.dokonokoapp.model.Classification

data class ClassificationResponse(
    @SerializedName("id") override val id: Long,
    @SerializedName("name") override val name: String,
    @SerializedName("kind") override val kind: String) : Classification
