/*
 * Works through Home's settings, news filter and information pages against the backend, finding
 * views by the words they show. The switch helper finds the view that shows the given words and
 * takes the first Switch among its parent's views, so each test reads or flips a settings row by
 * its label. Screens are reached with tap and follow. Results are read back from the server or
 * from Robolectric's shadows of toasts, web views and started intents.
 */
package jp.raltetro.dokonokoapp.usecase.home.view

import org.robolectric.shadows.ShadowToast
import android.app.Activity
import android.content.Intent
import android.media.RingtoneManager
import android.support.v4.app.FragmentActivity
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import android.widget.Switch
import android.widget.TextView
import jp.raltetro.dokonokoapp.BackendTest
import jp.raltetro.dokonokoapp.HostRunner
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.post.model.ServerPosts
import jp.raltetro.dokonokoapp.model.Comment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Home's settings, news filter and information pages. */
@RunWith(HostRunner::class)
class SettingsJobsTest : BackendTest() {
    /** The switch of the cell that shows the given words. */
    private fun switch(activity: Activity, words: String) = views(find(activity.window.decorView, words)!!.parent as View).filterIsInstance<Switch>().first()

    @Test
    fun notificationSettingsKeepTheServersFilter() {
        // The device's notification sound, which the screen names.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RaltetroApp.context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
            ShadowMediaPlayer.MediaInfo(1000, 0))
        newUser("hanako")
        val settings = settings()
        tap(settings, "Settings notification")
        val first = follow(settings)
        assertTrue(waitUntil { find(first.window.decorView, "Settings notification like") != null })
        assertTrue(switch(first, "Settings notification like").isChecked)
        touch(switch(first, "Settings notification like"))
        // settle lets the switch change reach the server. The fresh NotificationSettingsActivity
        // then reads the filter back, so like being off and comment staying on come from the
        // stored settings, not from the first screen's state.
        settle()

        val again = launch(NotificationSettingsActivity::class.java)
        assertTrue(waitUntil { find(again.window.decorView, "Settings notification like") != null })
        assertFalse(switch(again, "Settings notification like").isChecked)
        assertTrue(switch(again, "Settings notification comment").isChecked)
    }

    @Test
    fun theNewsFilterHidesTheKindsSwitchedOff() {
        newUser("hanako")
        val (_, post) = bookAndPost("spring walk")
        newUser("taro")
        ok<Unit> { s, f -> ServerPosts().likePost(true, post.postId, { s(Unit) }, f) }
        ok<Comment> { s, f -> ServerPosts().createComment(post.postId, "cute!", null, s, f) }
        // Signing back in as hanako makes the news hers, where taro's like and comment appear.
        signUpOrIn(false, "hanako@example.jp", "secret1")
        val (main, home) = home()
        tap(home, "News")
        val news = follow(main) as FragmentActivity
        assertTrue(waitUntil { shows(news, "taro liked your post.") && shows(news, "taro commented on your post.") })

        shadowOf(news).clickMenuItem(R.id.filter_item)
        // The filter screen is started by hand from the intent the menu tap recorded, because
        // Robolectric only records activities that are started.
        val filter = start(NewsFilterActivity::class.java, shadowOf(news).nextStartedActivity)
        touch(switch(filter.get(), "Settings notification like"))
        // The like row is expected to vanish from the news list, which is still open, only after
        // the filter screen is torn down; the comment row stays.
        filter.pause().stop().destroy()
        assertTrue(waitUntil { !shows(news, "taro liked your post.") })
        assertTrue(shows(news, "taro commented on your post."))
    }

    @Test
    fun facebookSharingIsSwitchedOnWithThePublishPermission() {
        newUser("hanako")
        val settings = settings()
        tap(settings, "Settings share")
        val share = follow(settings)
        assertFalse(switch(share, "Facebook").isChecked)
        // a cancelled login leaves the switch off and says so
        touch(switch(share, "Facebook"))
        facebookAnswers(share, null)
        assertFalse(switch(share, "Facebook").isChecked)
        assertEquals(share.getString(R.string.error_facebook_login), ShadowToast.getTextOfLatestToast())
        touch(switch(share, "Facebook"))
        // Answering with a token together with the publish_actions grant is what leaves the switch
        // on this time.
        facebookAnswers(share, "fb-1", "publish_actions")
        assertTrue(switch(share, "Facebook").isChecked)
    }

    @Test
    fun aboutRulebookAndQuestionsOpenTheirPages() {
        val userId = newUser("hanako")
        val (main, home) = home()
        tap(home, "About title")
        val about = follow(main)
        assertTrue(shows(about, "Version ${RaltetroApp.version}"))
        tap(about, "About agreement")
        // The agreement page loads inside the app, so the first WebView's last loaded URL is
        // compared with the string resource.
        assertEquals(about.getString(R.string.url_agreement), shadowOf(views(about.window.decorView).filterIsInstance<WebView>().first()).lastLoadedUrl)
        // Back returns from the page to the About list before the next entry is tapped.
        about.onBackPressed()
        settle()
        tap(about, "About license")
        assertTrue(shows(about, "Libraries we use"))
        about.onBackPressed()
        settle()
        tap(about, "About demand")
        val mail = shadowOf(about).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // The mail intent is checked only for the SENDTO action and for the user's id somewhere in
        // its body text.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains(userId.toString()))

        tap(about, "About shelter")
        val shelter = follow(about)
        val link = find(shelter.window.decorView, "About shelter app link")!!
        (link.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java).single().onClick(link) }
        assertEquals(about.getString(R.string.store_link_shelter_app), shadowOf(shelter).nextStartedActivity.dataString)

        tap(home, "Rulebook")
        val rulebook = follow(main)
        assertEquals(main.getString(R.string.url_rulebook), shadowOf(views(rulebook.window.decorView).filterIsInstance<WebView>().first()).lastLoadedUrl)
        tap(home, "Q and a")
        // Unlike the rulebook, which loads in a WebView screen, Q and a is handed to another
        // activity as URL data.
        assertEquals(main.getString(R.string.url_q_and_a), shadowOf(main).nextStartedActivity.dataString)
    }
}
