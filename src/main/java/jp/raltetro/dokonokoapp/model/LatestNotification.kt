/*
 * The last read notification id paired with one optional activity.
 */
package jp.raltetro.dokonokoapp.model

interface LatestNotification {
    val readNotificationId: Long?
    val notification: Activity?
}
