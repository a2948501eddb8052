/*
 * Pairs a post id with its liked state as a LocalEvent.
 */
package jp.raltetro.dokonokoapp.model.local

data class LikeEvent(val postId: Long, val liked: Boolean) : LocalEvent
