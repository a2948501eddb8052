/*
 * A list of activities plus the id of the last read notification.
 */
package jp.raltetro.dokonokoapp.model

interface Notification {
    val readNotificationId: Long?
    val notifications: List<Activity>
}
