/*
 * Stores posts in a Realm cache and reads them back as minimal posts that keep only the id, image
 * URL and video URL. Each method opens its own Realm from the cache configuration and closes it
 * through use. save only adds rows, so earlier rows stay until reset deletes them.
 */
package jp.raltetro.dokonokoapp.post.model

import io.realm.Realm
import java.util.Date
import jp.raltetro.dokonokoapp.model.Book
import jp.raltetro.dokonokoapp.model.Comment
import jp.raltetro.dokonokoapp.model.Post
import jp.raltetro.dokonokoapp.model.User
import jp.raltetro.dokonokoapp.model.cache.CachedPost
import jp.raltetro.dokonokoapp.model.cache.RealmConfig
import jp.raltetro.dokonokoapp.model.local.LocalEvent

/**
 * Postの配列をキャッシュするためのオブジェクトです。
 */
class CachedPosts {
    /**
     * Post rebuilt from one cache row: only the three constructor values carry data, and every
     * other property is a fixed empty value.
     */
    private class CachedGridPost(
        override val postId: Long,
        override val imageUrl: String,
        override val videoUrl: String?
    ): Post {
        override val latestComments: List<Comment>? = null
        override val uuid: String = ""
        override val user: User? = null
        override val userId: Long? = null
        override val comment: String? = null
        override val commentCount: Long? = null
        override val pageComment: String? = null
        override val pageId: Long? = null
        override val favoriteId: Long? = null
        override val likeCount: Long? = null
        override val latestLiked: Boolean = false
        override val latestLikeCount: Long = 0
        override val liked: Boolean? = null
        override val createdAt: Date? = null
        override val picturedAt: Date? = null
        override val latitude: Double? = null
        override val longitude: Double? = null
        override val place: String? = null
        override val books: List<Book>? = null

        /**
         * A cached post never counts as owned, and update reports false for every local event.
         */
        override val isMine = false
        override fun update(event: LocalEvent): Boolean = false
    }

    /**
     * Rows are mapped inside use, so the returned objects stay readable after the Realm closes; an
     * empty cache gives an empty list.
     */
    fun load(): List<Post> = Realm.getInstance(RealmConfig.cacheConfig).use { realm ->
        realm.where(CachedPost::class.java).findAll().map{CachedGridPost(
            postId = it.postId,
            imageUrl = it.imageUrl,
            videoUrl = it.videoUrl
        )}
    }

    fun save(posts: List<Post>) = Realm.getInstance(RealmConfig.cacheConfig).use { realm ->
        realm.executeTransaction {
            posts.forEach { post ->
                it.createObject(CachedPost::class.java).apply {
                    postId = post.postId
                    // A null image URL is stored as an empty string.
                    imageUrl = post.imageUrl ?: ""
                    videoUrl = post.videoUrl
                }
            }
        }
    }

    fun reset() = Realm.getInstance(RealmConfig.cacheConfig).use { realm ->
        realm.executeTransaction {
            // Removes every CachedPost row in one transaction.
            it.delete(CachedPost::class.java)
        }
    }
}
