/*
 * Pairs a book id with its new following state as a LocalEvent.
 */
package jp.raltetro.dokonokoapp.model.local

data class FollowEvent(
    val bookId: Long,
    val following: Boolean
) : LocalEvent
