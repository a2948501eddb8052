/*
 * Deserializes a missing report from the API into the Missing model, with its state, location,
 * circumstances, contact details and the nested pet record.
 */
package jp.raltetro.dokonokoapp.api.model.response

import com.google.gson.annotations.SerializedName
import java.util.Date
import jp.raltetro.dokonokoapp.model.Missing

/**
 * Every field here is non-nullable, and the JSON key pet becomes the interface property book,
 * typed as BookResponse.
 */
data class MissingResponse(
    @SerializedName("id") override val missingId: Long,
    @SerializedName("state") override val missingState: String,
    @SerializedName("latitude") override val latitude: Double,
    @SerializedName("longitude") override val longitude: Double,
    @SerializedName("situation") override val situation: String,
    @SerializedName("correspondence") override val correspondence: String,
    @SerializedName("contact") override val contact: String,
    @SerializedName("missing_place") override val missingPlace: String,
    @SerializedName("missing_at") override val missingAt: Date,
    @SerializedName("pet") override val book: BookResponse
) : Missing
