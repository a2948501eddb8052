/*
 * Realm-stored post cache entry keyed by post id, holding an image URL and an optional video URL.
 */
package jp.raltetro.dokonokoapp.model.cache

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class CachedPost(@PrimaryKey var postId: Long = 0, var imageUrl: String = "", var videoUrl: String? = null) : RealmObject()
