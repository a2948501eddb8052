/*
 * Holds four notification on/off flags that Gson reads from JSON by their annotated keys, exposed
 * through the NotificationFilter interface.
 */
package jp.raltetro.dokonokoapp.api.model.response

import com.google.gson.annotations.SerializedName

import jp.raltetro.dokonokoapp.model.NotificationFilter

data class NotificationFilterResponse(
    @SerializedName("favorite")
    override val favorite: Boolean,
    @SerializedName("comment")
    override val comment: Boolean,
    @SerializedName("reply")
    override val reply: Boolean,
    @SerializedName("follow")
    override val follow: Boolean
) : NotificationFilter
