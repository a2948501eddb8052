package jp.raltetro.dokonokoapp.root.view

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v4.view.ViewPager
import com.google.firebase.messaging.RemoteMessage
import jp.raltetro.dokonokoapp.BackendTest
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.account.view.AccountNavigationPopupActivity
import jp.raltetro.dokonokoapp.book.view.BookActivity
import jp.raltetro.dokonokoapp.module.fcm.InstanceIdService
import jp.raltetro.dokonokoapp.module.fcm.MessagingService
import jp.raltetro.dokonokoapp.post.view.PostActivity
import jp.raltetro.dokonokoapp.root.model.TabId
import jp.raltetro.dokonokoapp.terms.view.TermsActivity
import jp.raltetro.dokonokoapp.usecase.home.view.HomeDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.greenrobot.eventbus.EventBus
import org.robolectric.Robolectric
import jp.raltetro.dokonokoapp.HostRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The start's jobs: deep links, tab and notification extras, push messages, an expired token. */
@RunWith(HostRunner::class)
class MainActivityJobsTest : BackendTest() {
    private fun view(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri), RaltetroApp.context, MainActivity::class.java)

    @Test
    fun deepLinksOpenThePostTheBookAndThePasswordChange() {
        newUser("hanako")
        val (book, post) = bookAndPost("first walk")
        repository.clearUserAccount()

        val postScreen = follow(launch(MainActivity::class.java, view("raltetro://posts/${post.uuid}")))
        assertTrue(postScreen is PostActivity)
        assertTrue(waitUntil { shows(postScreen, "hanako first walk") })

        val main = launch(MainActivity::class.java, view("https://www.raltetro.jp/b/p/${book.identifier}"))
        val bookScreen = follow(main)
        assertTrue(bookScreen is BookActivity)
        assertTrue(waitUntil { shows(bookScreen, "Pochi") })

        val reset = launch(MainActivity::class.java, view("https://www.raltetro.jp/password_resets?token=renew1"))
        val started = generateSequence { shadowOf(reset).nextStartedActivity }.last()
        assertEquals(AccountNavigationPopupActivity::class.java.name, started.component!!.className)
        assertEquals("renew1", started.getStringExtra(AccountNavigationPopupActivity.EXTRA_PASSWORD_CHANGE_TOKEN))
    }

    @Test
    fun aPushMessageNotifiesAndItsTapOpensTheNewsWhenSignedIn() {
        newUser("hanako")
        val service = Robolectric.setupService(MessagingService::class.java)
        service.onMessageReceived(RemoteMessage.Builder("to").addData("message", "taro liked your post.").build())
        val manager = RaltetroApp.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(manager).getNotification(0)
        assertEquals("taro liked your post.", shadowOf(notification).contentText)

        val tap = shadowOf(notification.contentIntent).savedIntent
        val main = launch(MainActivity::class.java, tap)
        val news = shadowOf(main).nextStartedActivity
        assertEquals(HomeDetailActivity::class.java.name, news.component!!.className)
        assertEquals(HomeDetailActivity.CONTENT_NEWS, news.getIntExtra(HomeDetailActivity.EXTRA_CONTENT, 0))

        val today = launch(MainActivity::class.java, Intent(RaltetroApp.context, MainActivity::class.java).putExtra(MainActivity.EXTRA_SELECT_TAB, TabId.TODAY.ordinal))
        assertEquals(TabId.TODAY.ordinal, today.findViewById<ViewPager>(R.id.main_pager)!!.currentItem)
    }

    @Test
    fun anExpiredTokenSignsOutAfterTheAlert() {
        newUser("hanako")
        backend.stop()
        backend = stubs.backend.Backend(System.getProperty("raltetro.const.0")).start(18765)
        val main = launch(MainActivity::class.java)
        assertTrue(waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true })
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals(false, repository.isSignIn)
        assertEquals(TermsActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun aRefreshedMessagingTokenIsRegisteredOnlyWhenSignedIn() {
        launch(MainActivity::class.java)
        EventBus.getDefault().post(InstanceIdService.TokenEvent("fcm-token-1"))
        settle()
        assertEquals(null, repository.messagingToken)

        newUser("hanako")
        EventBus.getDefault().post(InstanceIdService.TokenEvent("fcm-token-2"))
        assertTrue(waitUntil { repository.messagingToken == "fcm-token-2" })
    }
}
