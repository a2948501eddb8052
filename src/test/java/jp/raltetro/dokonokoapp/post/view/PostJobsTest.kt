/*
 * Drives the post screens end to end with Robolectric against the backend the BackendTest base
 * runs, and checks each result both on screen and by reading it back through ServerPosts. Users,
 * books and posts come from the base's helpers. The order of newUser and signUpOrIn calls decides
 * which account owns a post and which one acts on it. Screens are either followed from the
 * activity that started them or launched by hand from a captured intent. Network answers arrive
 * asynchronously, so assertions on them sit inside waitUntil. postScreen and menu open a post and
 * pick from its "more" menu; rows counts grid rows.
 */
package jp.raltetro.dokonokoapp.post.view

import android.content.DialogInterface
import android.content.Intent
import android.support.v7.view.menu.ActionMenuItemView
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
import jp.raltetro.dokonokoapp.root.model.TabId
import jp.raltetro.dokonokoapp.book.model.ServerBook
import jp.raltetro.dokonokoapp.usecase.timeline.view.TimelineFragment
import jp.raltetro.dokonokoapp.usecase.allposts.view.AllPostsPagerActivity
import jp.raltetro.dokonokoapp.user.view.UserActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import android.app.Activity
import com.google.android.gms.maps.model.LatLng
import jp.raltetro.dokonokoapp.map.view.LocationPickerActivity
import org.junit.runner.RunWith
import jp.raltetro.dokonokoapp.model.RaltetroError
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/** Post jobs from the main screen against the stand-in backend, with posts the run made there. */
@RunWith(HostRunner::class)
class PostJobsTest : BackendTest() {
    @Test
    fun allPostsShowsTheNewestFirstAndATapOpensThePager() {
        newUser("hanako")
        bookAndPost("first walk")
        val (_, newest) = bookAndPost("second walk", "Tama")
        val main = launch(MainActivity::class.java)
        // The grid is picked by its item count of two, the two posts just made, so another
        // RecyclerView on the main screen isn't taken for it.
        val grid = views(main.window.decorView).filterIsInstance<RecyclerView>().first { it.adapter?.itemCount == 2 }
        touch(views(grid).filterIsInstance<PostImageGridView>().first())
        val pager = follow(main)
        assertTrue(pager is AllPostsPagerActivity)
        assertTrue(waitUntil { shows(pager, "hanako second walk") })
        // The pager gets the post ids as an array whose first entry must be the newer post; with
        // the oldest first this would fail.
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
        // The like is checked twice, on screen and on the server, so a counter that only changes
        // locally would not pass.
        assertTrue(waitUntil { screen.findViewById<TextView>(R.id.post_footer_like_text_view)!!.text == "1" })
        assertEquals(1L, ok<Post> { s, f -> ServerPosts().loadPost(post.postId, s, f) }.likeCount)

        touch(screen.findViewById(R.id.post_footer_comment_button)!!)
        val comments = follow(screen)
        type(comments, "so cute")
        tap(comments, comments.getString(R.string.comment_send))
        assertTrue(waitUntil { shows(comments, "so cute") })
        // Only the new comment's text may come back, so a comment sent twice would show up here as
        // a second entry.
        assertEquals(listOf("so cute"), ok<List<Comment>> { s, f -> ServerPosts().loadCommentsOfPost(post.postId, 1, null, null, s, f) }.map { it.text })
    }

    /**
     * The footer's more button may not exist right after launch, so waiting for it keeps menu()
     * from touching a null view.
     */
    private fun postScreen(post: Post) = launch(PostActivity::class.java, android.content.Intent(jp.raltetro.dokonokoapp.RaltetroApp.context, PostActivity::class.java)
        .putExtra(PostActivity.EXTRA_POST_ID, post.postId)).also { screen -> assertTrue(waitUntil { screen.findViewById<View>(R.id.post_footer_more_button) != null }) }

    /** Picks the item of the post's "more" menu. */
    private fun menu(screen: android.app.Activity, item: Int) {
        touch(screen.findViewById(R.id.post_footer_more_button)!!)
        // The menu shows as a dialog, so its item is found by its label text in the newest
        // dialog's window, not by an id.
        tap(ShadowDialog.getLatestDialog().window!!.decorView, screen.getString(item))
    }

    @Test
    fun theOwnerEditsTheCaptionAndDeletesThePost() {
        newUser("hanako")
        val (_, post) = bookAndPost("first walk")
        val screen = postScreen(post)
        menu(screen, R.string.post_action_edit)
        val compose = follow(screen)
        assertTrue(waitUntil { shows(compose, "first walk") })
        type(compose, "first walk in the park")
        // the place button clears the post's place, then opens the picker, whose map needs Play services: its answer is a place in Ueno
        repeat(2) { touch(compose.findViewById(R.id.post_compose_place_button)!!) }
        val picker = requested(compose) { it.component?.className == LocationPickerActivity::class.java.name }
        shadowOf(compose).receiveResult(picker.intent, Activity.RESULT_OK, Intent()
            .putExtra(LocationPickerActivity.RESULT_EXTRA_LAT_LNG, LatLng(35.715, 139.774)).putExtra(LocationPickerActivity.RESULT_EXTRA_LOCALITY, "Ueno"))
        // A positive width, not mere presence, shows that the place label for Ueno has been laid
        // out after the picker's result.
        assertTrue(waitUntil { (find(compose.window.decorView, "Ueno")?.width ?: 0) > 0 })
        tap(compose, compose.getString(R.string.done))
        assertTrue(waitUntil { compose.isFinishing })
        assertEquals(compose.getString(R.string.success_edit_post), ShadowToast.getTextOfLatestToast())
        val edited = ok<Post> { s, f -> ServerPosts().loadPost(post.postId, s, f) }
        assertEquals("first walk in the park", edited.comment)
        assertEquals("Ueno", edited.place)
        // The tolerance of 0.0001 allows for rounding of the latitude 35.715 on its way through
        // the server.
        assertEquals(35.715, edited.latitude!!, 0.0001)

        menu(screen, R.string.post_action_delete)
        // In this confirmation the negative button is the one that deletes: the screen must then
        // finish and the post must be gone.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertTrue(waitUntil { screen.isFinishing })
        // await passes one callback for both success and failure, so the result is either a Post
        // or an error; the cast fails the test if the post still loads.
        assertEquals(404, await<Any> { done -> ServerPosts().loadPost(post.postId, done, done) }.let { (it as RaltetroError).code })
    }

    @Test
    fun othersPostsAreIntroducedToOtherAppsAndReportedByMail() {
        newUser("hanako")
        val (_, post) = bookAndPost("first walk")
        newUser("taro")
        val screen = postScreen(post)
        menu(screen, R.string.post_action_introduce)
        // nextStartedActivity takes started intents in order, so the chooser is read here before
        // the report starts its mail intent.
        val chooser = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared text carries the post's uuid, which is how the post is identified to the
        // other app.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains(post.uuid))

        menu(screen, R.string.post_action_report)
        // The report goes out as a mailto intent whose body also holds the uuid of the reported
        // post.
        val mail = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto", mail.data!!.scheme)
        assertEquals(screen.getString(R.string.report_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains(post.uuid))
    }

    @Test
    fun aPostIsSharedToFacebookWithTheChosenAudienceWhileTwitterSignInFails() {
        newUser("hanako")
        val (_, post) = bookAndPost("first walk")
        newUser("taro")
        val screen = postScreen(post)
        menu(screen, R.string.post_action_share)
        val share = follow(screen) as android.support.v4.app.FragmentActivity
        tap(share, share.getString(R.string.twitter))
        // The Twitter sign-in fails in this setup, and the screen must report it with its own
        // toast while staying open for the Facebook path.
        assertEquals(share.getString(R.string.error_twitter_login), ShadowToast.getTextOfLatestToast())

        tap(share, share.getString(R.string.facebook))
        // facebookAnswers completes the Facebook login the tap started, this time with a token and
        // the publish permission.
        facebookAnswers(share, "fb-2", "publish_actions")
        val audiences = views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<android.widget.ListView>().single()
        // The audience dialog holds a single ListView; position 1 picks its second audience.
        audiences.performItemClick(null, 1, 1)
        // settle lets the dialog close and the screen update before the caption is typed.
        settle()
        type(share, "look at this")
        shadowOf(share).clickMenuItem(R.id.done)
        assertTrue(waitUntil { share.isFinishing })
        assertEquals(share.getString(R.string.success_share_photo), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theOwnerEditsTheCaptionAndDeletesAComment() {
        newUser("taro")
        // newUser returns the new user's id, used below to check which user screen the comment's
        // name opens.
        val hanako = newUser("hanako")
        val (_, post) = bookAndPost("first walk")
        // A second account writes the comment directly through ServerPosts, then the owner signs
        // back in to manage it.
        signUpOrIn(false, "taro@example.jp", "secret1")
        ok<Comment> { s, f -> ServerPosts().createComment(post.postId, "so cute", null, s, f) }
        signUpOrIn(false, "hanako@example.jp", "secret1")
        val screen = postScreen(post)
        touch(screen.findViewById(R.id.post_footer_comment_button)!!)
        val comments = follow(screen)
        assertTrue(waitUntil { shows(comments, "so cute") })

        // The cells are collected once and reused below; the caption shows as a comment cell, so
        // it is found by its text.
        val cells = views(comments.window.decorView).filterIsInstance<CommentCell>()
        touch(cells.first { shows(it, "first walk") }.findViewById(R.id.comment_name_text_view)!!)
        assertEquals(hanako, shadowOf(comments).nextStartedActivity.getLongExtra(UserActivity.EXTRA_USER_ID, 0))
        touch(cells.first { shows(it, "first walk") }.findViewById(R.id.comment_more_button)!!)
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(R.id.comment_edit, 0)
        val request = shadowOf(comments).nextStartedActivityForResult
        // The comments screen only records the request for an edit, so the test launches the
        // editor from that intent and returns its result by hand.
        val edit = launch(CommentEditActivity::class.java, request.intent)
        type(edit, "first walk in the park")
        shadowOf(edit).clickMenuItem(R.id.done)
        shadowOf(comments).receiveResult(request.intent, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
        assertTrue(waitUntil { shows(comments, "first walk in the park") })
        // Editing the caption cell changes the post's comment on the server, not a comment entry.
        assertEquals("first walk in the park", ok<Post> { s, f -> ServerPosts().loadPost(post.postId, s, f) }.comment)

        touch(cells.first { shows(it, "so cute") }.findViewById(R.id.comment_more_button)!!)
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(R.id.comment_delete, 0)
        settle()
        val confirm = ShadowDialog.getLatestDialog()
        ((confirm as? android.app.AlertDialog)?.getButton(DialogInterface.BUTTON_POSITIVE)
            ?: (confirm as android.support.v7.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)).performClick()
        assertTrue(waitUntil { !shows(comments, "so cute") })
        assertTrue(ok<List<Comment>> { s, f -> ServerPosts().loadCommentsOfPost(post.postId, 1, null, null, s, f) }.isEmpty())
    }

    @Test
    fun theTimelineShowsFollowedBooksPostsAndHomeOpensTheLikedPosts() {
        newUser("hanako")
        val (book, post) = bookAndPost("first walk")
        // With the account cleared the timeline must show its sign-up prompt instead of posts.
        repository.clearUserAccount()
        var main = launch(MainActivity::class.java)
        // Passing false switches tabs without the scroll animation, so the timeline is current at
        // once.
        main.findViewById<android.support.v4.view.ViewPager>(R.id.main_pager)!!.setCurrentItem(TabId.TIMELINE.ordinal, false)
        settle()
        assertTrue(shows(main, "Sign up to Signup reason timeline"))

        newUser("taro")
        ok<Unit> { s, f -> ServerBook().followBook(arrayOf(book.id), { s(Unit) }, f) }
        ok<Unit> { s, f -> ServerPosts().likePost(true, post.postId, { s(Unit) }, f) }
        // A new MainActivity is launched so the timeline loads under the account that now follows
        // the book.
        main = launch(MainActivity::class.java)
        main.findViewById<android.support.v4.view.ViewPager>(R.id.main_pager)!!.setCurrentItem(TabId.TIMELINE.ordinal, false)
        val timeline = main.supportFragmentManager.fragments.first { it is TimelineFragment }.view!!
        // The condition also waits for the empty-timeline description to go away, so one row alone
        // is not enough.
        assertTrue(waitUntil { rows(timeline) == 1 && !shows(timeline, "Timeline description") })

        val (home, homeView) = home()
        tap(homeView, "Liked book")
        val liked = follow(home)
        assertTrue(waitUntil { rows(liked.window.decorView) == 1 })
        // the toolbar's style button shows the liked posts as a list, then as a grid again
        val style = { views(liked.window.decorView).filterIsInstance<ActionMenuItemView>().single { it.itemData.itemId == R.id.timeline_type } }
        touch(style())
        assertTrue(waitUntil { views(liked.window.decorView).any { it is PostsListElementView && shows(it, "first walk") } })
        touch(style())
        assertTrue(waitUntil { rows(liked.window.decorView) == 1 })
    }

    /** The rows of post cells a grid shows. */
    private fun rows(view: View) = views(view).filterIsInstance<PostsGridImageGroupView>().size
}
