/*
 * Four on-off flags, one each for reply, favorite, comment and follow notifications.
 */
package jp.raltetro.dokonokoapp.model

interface NotificationFilter {
    val reply: Boolean
    val favorite: Boolean
    val comment: Boolean
    val follow: Boolean
}
