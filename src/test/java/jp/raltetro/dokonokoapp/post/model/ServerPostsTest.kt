package jp.raltetro.dokonokoapp.post.model

import jp.raltetro.dokonokoapp.BackendTest
import jp.raltetro.dokonokoapp.book.model.ServerBook
import jp.raltetro.dokonokoapp.model.Book
import jp.raltetro.dokonokoapp.model.BookType
import jp.raltetro.dokonokoapp.model.Comment
import jp.raltetro.dokonokoapp.model.LatestNotification
import jp.raltetro.dokonokoapp.model.Post
import jp.raltetro.dokonokoapp.news.model.NotificationsRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import jp.raltetro.dokonokoapp.HostRunner
import java.net.URL

/** Posts, likes, comments and notifications through ServerPosts against the stand-in backend. */
@RunWith(HostRunner::class)
class ServerPostsTest : BackendTest() {
    private val posts = ServerPosts()
    private val image = byteArrayOf(-1, -40, -1, -32, 1, 2, 3)

    @Test
    fun aNewPostComesFirstInAllPostsAndInAFollowersTimeline() {
        newUser("hanako")
        val (book, older) = bookAndPost("first walk")
        val post = ok<Post> { s, f -> posts.createPost(listOf(book.id), image, "image/jpeg", null, null, "at the #park", null, null, null, null, null, s, f) }
        assertTrue(image.contentEquals(URL(post.imageUrl).readBytes()))
        assertEquals(listOf(BookType.PET, BookType.TAG), post.books!!.map { it.type })
        assertEquals(listOf(post.postId, older.postId), ok<List<Post>> { s, f -> posts.loadAllPosts(1, null, 24, s, f) }.map { it.postId })
        assertEquals(listOf(older.postId), ok<List<Post>> { s, f -> posts.loadAllPosts(null, post.postId, 24, s, f) }.map { it.postId })

        newUser("taro")
        assertTrue(ok<List<Post>> { s, f -> posts.loadTimelinePosts(1, null, 24, s, f) }.isEmpty())
        ok<Unit> { s, f -> ServerBook().followBook(arrayOf(book.id), { s(Unit) }, f) }
        assertEquals(post.postId, ok<List<Post>> { s, f -> posts.loadTimelinePosts(1, null, 24, s, f) }.first().postId)
        assertEquals(post.uuid, ok<Post> { s, f -> posts.loadPost(post.uuid, s, f) }.uuid)
    }

    @Test
    fun aLikeCountsAndReachesTheOwnersLatestNotification() {
        newUser("hanako")
        val (_, post) = bookAndPost("first walk")
        newUser("taro")
        ok<Unit> { s, f -> posts.likePost(true, post.postId, { s(Unit) }, f) }
        val liked = ok<Post> { s, f -> posts.loadPost(post.postId, s, f) }
        assertEquals(1L, liked.likeCount)
        assertEquals(true, liked.liked)
        assertEquals(listOf(post.postId), ok<List<Post>> { s, f -> posts.loadLikedPosts(1, null, 24, s, f) }.map { it.postId })

        signUpOrIn(false, "hanako@example.jp", "secret1")
        val latest = ok<LatestNotification> { s, f -> NotificationsRepository().loadLatest(s, f) }
        assertEquals("favorite", latest.notification!!.resourceType)
        assertEquals("/api/v1/posts/${post.postId}", latest.notification!!.resourcePath)
    }

    @Test
    fun aCommentIsListedAndDeletedAndThePostsOwnCommentIsModified() {
        newUser("hanako")
        val (_, post) = bookAndPost("first walk")
        val comment = ok<Comment> { s, f -> posts.createComment(post.postId, "cute!", null, s, f) }
        assertEquals(listOf("cute!"), ok<List<Comment>> { s, f -> posts.loadCommentsOfPost(post.postId, 1, null, null, s, f) }.map { it.text })
        ok<Unit> { s, f -> posts.modifyComment(post.postId, "second walk", { s(Unit) }, f) }
        assertEquals("second walk", ok<Post> { s, f -> posts.loadPost(post.postId, s, f) }.comment)
        ok<Unit> { s, f -> posts.deleteComment(comment.id, { s(Unit) }, f) }
        assertTrue(ok<List<Comment>> { s, f -> posts.loadCommentsOfPost(post.postId, 1, null, null, s, f) }.isEmpty())
    }
}
