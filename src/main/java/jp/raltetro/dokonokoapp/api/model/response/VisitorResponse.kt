/*
 * Gson maps an API response carrying only visitor_id into this Visitor.
 */
package jp.raltetro.dokonokoapp.api.model.response

import com.google.gson.annotations.SerializedName
import jp.raltetro.dokonokoapp.model.Visitor

data class VisitorResponse (
        @SerializedName("visitor_id")
        override val visitorId: String
) : Visitor
