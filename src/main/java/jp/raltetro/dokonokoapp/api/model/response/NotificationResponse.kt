/*
 * Holds a notification list from JSON and an optional read marker id, exposed through the
 * Notification interface.
 */
package jp.raltetro.dokonokoapp.api.model.response

import com.google.gson.annotations.SerializedName

import jp.raltetro.dokonokoapp.model.Notification

/**
 * The read marker id is nullable, so callers must handle its absence.
 */
data class NotificationResponse(
    @SerializedName("read_notification_id")
    override val readNotificationId: Long?,
    @SerializedName("notifications")
    override val notifications: List<ActivityResponse>
) : Notification
