package jp.raltetro.dokonokoapp.post.view

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import jp.raltetro.dokonokoapp.BackendTest
import jp.raltetro.dokonokoapp.HostRunner
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.model.Comment
import jp.raltetro.dokonokoapp.model.Post
import jp.raltetro.dokonokoapp.post.model.ServerPosts
import jp.raltetro.dokonokoapp.root.view.MainActivity
import jp.raltetro.dokonokoapp.usecase.allposts.view.AllPostsPagerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Post jobs from the main screen against the stand-in backend, with posts the run made there. */
@RunWith(HostRunner::class)
class PostJobsTest : BackendTest() {
    private fun <T : View> all(view: View, type: Class<T>): List<T> = when {
        type.isInstance(view) -> listOf(type.cast(view))
        view is android.view.ViewGroup -> (0 until view.childCount).flatMap { all(view.getChildAt(it), type) }
        else -> emptyList()
    }

    private fun click(view: View) {
        view.performClick()
        settle()
    }

    @Test
    fun allPostsShowsTheNewestFirstAndATapOpensThePager() {
        newUser("hanako")
        bookAndPost("first walk")
        val (_, newest) = bookAndPost("second walk", "Tama")
        val main = launch(MainActivity::class.java)
        val grid = all(main.window.decorView, RecyclerView::class.java).first { it.adapter?.itemCount == 2 }
        click(all(grid, PostImageGridView::class.java).first())
        val pager = follow(main)
        assertTrue(pager is AllPostsPagerActivity)
        assertTrue(waitUntil { shows(pager, "hanako second walk") })
        assertEquals(newest.postId, pager.intent.getLongArrayExtra("postIds")!!.first())
    }

    @Test
    fun aLikeAndACommentFromThePostScreen() {
        newUser("hanako")
        val (_, post) = bookAndPost("first walk")
        newUser("taro")
        val screen = launch(PostActivity::class.java, android.content.Intent(jp.raltetro.dokonokoapp.RaltetroApp.context, PostActivity::class.java)
            .putExtra(PostActivity.EXTRA_POST_ID, post.postId))
        touch(screen.findViewById(R.id.post_footer_like_button)!!)
        assertTrue(waitUntil { screen.findViewById<TextView>(R.id.post_footer_like_text_view)!!.text == "1" })
        assertEquals(1L, ok<Post> { s, f -> ServerPosts().loadPost(post.postId, s, f) }.likeCount)

        click(screen.findViewById(R.id.post_footer_comment_button)!!)
        val comments = follow(screen)
        type(comments, "so cute")
        tap(comments, comments.getString(R.string.comment_send))
        assertTrue(waitUntil { shows(comments, "so cute") })
        assertEquals(listOf("so cute"), ok<List<Comment>> { s, f -> ServerPosts().loadCommentsOfPost(post.postId, 1, null, null, s, f) }.map { it.text })
    }
}
