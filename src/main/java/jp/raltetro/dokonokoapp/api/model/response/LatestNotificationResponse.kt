/*
 * Carries the API's latest-notification payload as a LatestNotification: a nullable read marker id
 * and an optional nested activity.
 */
package jp.raltetro.dokonokoapp.api.model.response

import com.google.gson.annotations.SerializedName
import jp.raltetro.dokonokoapp.model.LatestNotification

data class LatestNotificationResponse(
    @SerializedName("read_notification_id") override val readNotificationId: Long?,
    @SerializedName("notification") override val notification: ActivityResponse?
) : LatestNotification
