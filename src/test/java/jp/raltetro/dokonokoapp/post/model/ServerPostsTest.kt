/*
 * Checks that a like sent through ServerPosts by a second user arrives as the owner's latest
 * notification, read back through NotificationsRepository. The order matters: the post exists
 * before the liker is made, and the owner signs in again before loadLatest so the notification is
 * loaded for the owner's account.
 */
package jp.raltetro.dokonokoapp.post.model

import jp.raltetro.dokonokoapp.BackendTest
import jp.raltetro.dokonokoapp.model.LatestNotification
import jp.raltetro.dokonokoapp.news.model.NotificationsRepository
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import jp.raltetro.dokonokoapp.HostRunner

/** The owner's latest notification, which no screen test reaches, through the app's repositories. */
@RunWith(HostRunner::class)
class ServerPostsTest : BackendTest() {
    private val posts = ServerPosts()

    @Test
    fun aLikeReachesTheOwnersLatestNotification() {
        newUser("hanako")
        val (_, post) = bookAndPost("first walk")
        newUser("taro")
        ok<Unit> { s, f -> posts.likePost(true, post.postId, { s(Unit) }, f) }

        signUpOrIn(false, "hanako@example.jp", "secret1")
        val latest = ok<LatestNotification> { s, f -> NotificationsRepository().loadLatest(s, f) }
        assertEquals("favorite", latest.notification!!.resourceType)
        assertEquals("/api/v1/posts/${post.postId}", latest.notification!!.resourcePath)
    }
}
