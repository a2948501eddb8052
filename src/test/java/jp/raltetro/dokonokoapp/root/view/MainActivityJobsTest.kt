/*
 * Checks what MainActivity does on start and when it returns to the foreground: deep links, tab
 * and notification extras, push messages, messaging tokens, an expired token, refreshes of
 * language and blocks, missing pet alerts, the Play services check and the camera button. Each
 * test prepares accounts and data through the BackendTest helpers, launches or starts the activity
 * and reads the screens it started through Robolectric's shadows. Tests that need lifecycle steps
 * use start, which gives a controller to pause, stop and resume. Global state such as
 * RaltetroPref, the repository and MissingsDetectInteractor's locationProvider is set before the
 * launch that reads it.
 */
package jp.raltetro.dokonokoapp.root.view

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.DialogInterface
import android.view.View
import jp.raltetro.dokonokoapp.book.view.BookComposePopupActivity
import jp.raltetro.dokonokoapp.missing.domain.MissingsDetectInteractor
import jp.raltetro.dokonokoapp.model.locale.UserLocale
import jp.raltetro.dokonokoapp.model.pref.RaltetroPref
import jp.raltetro.dokonokoapp.post.domain.PostInteractor
import jp.raltetro.dokonokoapp.usecase.home.domain.BlockListInteractor
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.robolectric.shadows.ShadowDialog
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
import jp.raltetro.dokonokoapp.view.BottomSheet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.greenrobot.eventbus.EventBus
import org.robolectric.Robolectric
import jp.raltetro.dokonokoapp.HostRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The start's jobs: deep links, tab and notification extras, push messages, an expired token. */
@RunWith(HostRunner::class)
class MainActivityJobsTest : BackendTest() {
    /**
     * The intent names MainActivity explicitly, so the link goes to it without the system
     * resolving it.
     */
    private fun view(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri), RaltetroApp.context, MainActivity::class.java)

    @Test
    fun deepLinksOpenThePostTheBookAndThePasswordChange() {
        newUser("hanako")
        val (book, post) = bookAndPost("first walk")
        // The links are opened signed out, so they must work without an account.
        repository.clearUserAccount()

        val postScreen = follow(launch(MainActivity::class.java, view("raltetro://posts/${post.uuid}")))
        assertTrue(postScreen is PostActivity)
        assertTrue(waitUntil { shows(postScreen, "hanako first walk") })

        val main = launch(MainActivity::class.java, view("https://www.raltetro.jp/b/p/${book.identifier}"))
        val bookScreen = follow(main)
        assertTrue(bookScreen is BookActivity)
        assertTrue(waitUntil { shows(bookScreen, "Pochi") })
        // An unknown book identifier still opens the book screen, which must report the failed
        // load with a toast.
        val unknown = follow(launch(MainActivity::class.java, view("https://www.raltetro.jp/b/p/nosuchbook")))
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == unknown.getString(R.string.error_get_book) })

        val reset = launch(MainActivity::class.java, view("https://www.raltetro.jp/password_resets?token=renew1"))
        // The sequence takes started activities until none is left, and the last must be the
        // account popup; last() fails if nothing was started.
        val started = generateSequence { shadowOf(reset).nextStartedActivity }.last()
        assertEquals(AccountNavigationPopupActivity::class.java.name, started.component!!.className)
        assertEquals("renew1", started.getStringExtra(AccountNavigationPopupActivity.EXTRA_PASSWORD_CHANGE_TOKEN))
    }

    @Test
    fun aPushMessageNotifiesAndItsTapOpensTheNewsWhenSignedIn() {
        newUser("hanako")
        val service = Robolectric.setupService(MessagingService::class.java)
        // The message text is sent as the data entry "message", which becomes the notification's
        // content text.
        service.onMessageReceived(RemoteMessage.Builder("to").addData("message", "taro liked your post.").build())
        val manager = RaltetroApp.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(manager).getNotification(0)
        assertEquals("taro liked your post.", shadowOf(notification).contentText)

        val tap = shadowOf(notification.contentIntent).savedIntent
        // Relaunching MainActivity with the notification's saved intent must open the news page of
        // the home detail screen.
        val main = launch(MainActivity::class.java, tap)
        val news = shadowOf(main).nextStartedActivity
        assertEquals(HomeDetailActivity::class.java.name, news.component!!.className)
        assertEquals(HomeDetailActivity.CONTENT_NEWS, news.getIntExtra(HomeDetailActivity.EXTRA_CONTENT, 0))

        // The tab extra is a TabId ordinal, and the pager must show that tab at once.
        val today = launch(MainActivity::class.java, Intent(RaltetroApp.context, MainActivity::class.java).putExtra(MainActivity.EXTRA_SELECT_TAB, TabId.TODAY.ordinal))
        assertEquals(TabId.TODAY.ordinal, today.findViewById<ViewPager>(R.id.main_pager)!!.currentItem)
    }

    @Test
    fun anExpiredTokenSignsOutAfterTheAlert() {
        newUser("hanako")
        backend.stop()
        // The app keeps its stored account while the backend is replaced, so it sends a token the
        // new backend was never given.
        backend = stubs.backend.Backend(System.getProperty("raltetro.const.0")).start(18765)
        val main = launch(MainActivity::class.java)
        assertTrue(waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true })
        // Accepting the alert signs out and sends the user to the terms screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals(false, repository.isSignIn)
        assertEquals(TermsActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun aRefreshedMessagingTokenIsRegisteredOnlyWhenSignedIn() {
        launch(MainActivity::class.java)
        // Firebase hands a new token to the messaging service
        val messaging = Robolectric.setupService(MessagingService::class.java)
        messaging.onNewToken("fcm-token-1")
        settle()
        // With no signed-in user the new token must not be stored.
        assertEquals(null, repository.messagingToken)

        newUser("hanako")
        messaging.onNewToken("fcm-token-2")
        // Once signed in, the next token is stored asynchronously, hence the wait.
        assertTrue(waitUntil { repository.messagingToken == "fcm-token-2" })
    }
    @Test
    fun theForegroundRefreshesLanguageAndBlocksAndTheBackgroundLetsTheNewsBeCheckedAgain() {
        val jiroId = newUser("jiro")
        // newUser leaves the new account in the repository, so it is copied before the next user
        // replaces it.
        val taro = newUser("taro").let { repository.userAccount!! }
        newUser("hanako")
        val hanako = repository.userAccount!!
        val (_, post) = bookAndPost("first walk")
        ok<Unit> { s, f -> BlockListInteractor().block(jiroId, { s(Unit) }, f) }
        // The block list is cleared locally so only the refresh on start can fill it again.
        repository.clearBlockingUserList()
        // A last language that differs from UserLocale.language makes the start update it.
        RaltetroPref.lastLanguage = "xx"

        val main = start(MainActivity::class.java)
        assertTrue(waitUntil { repository.blockingUserList.any { it.userId == jiroId } && RaltetroPref.lastLanguage == UserLocale.language })
        settle()
        // Swapping the stored account lets the like go out as the second user without a sign-in,
        // and the owner is put back before the screen resumes.
        repository.storeUserAccount(taro.user, taro.token)
        ok<Unit> { s, f -> PostInteractor().likePost(true, post.postId, { s(Unit) }, f) }
        repository.storeUserAccount(hanako.user, hanako.token)

        main.pause().resume()
        settle()
        // A pause and resume alone must not check the news again, so no mark appears.
        assertNull(main.get().findViewById<View>(R.id.news_mark))
        main.pause().stop()
        // Only after the activity has been stopped and restarted does the news check run again and
        // show the mark.
        main.restart().start().resume()
        assertTrue(waitUntil { main.get().findViewById<View>(R.id.news_mark) != null })
    }

    @Test
    fun missingPetsNearTheUserAlertOnceAndTheDetailOpensTheArea() {
        // The pet and the device differ by 0.005 degrees of latitude and 0.004 of longitude.
        missingPetOfTaroAt(35.715, 139.774)
        newUser("hanako")
        shadowOf(RaltetroApp.context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // plant puts the device position in place of the interactor's location source.
        plant(MissingsDetectInteractor, "locationProvider", deviceAt(35.71, 139.77))

        val main = launch(MainActivity::class.java)
        val title = main.getString(R.string.detect_missings_title)
        assertTrue(waitUntil { alerts(title).isNotEmpty() })
        // The negative button is the one that shows the area, and the pager must then be on the
        // area tab.
        alerts(title).single().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        settle()
        assertEquals(TabId.AREA.ordinal, main.findViewById<ViewPager>(R.id.main_pager)!!.currentItem)

        launch(MainActivity::class.java)
        settle(1000)
        // A second launch, given a second to run, must not show the alert again, so the count
        // stays at one.
        assertEquals(1, alerts(title).size)
    }

    private fun alerts(title: String) = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().filter { shadowOf(it).title == title }

    @Test
    fun withoutPlayServicesAnErrorDialogShowsAndAnInstallResultMarksThemAvailable() {
        newUser("hanako")
        val main = launch(MainActivity::class.java)
        // Play services are missing on this host, so the start must show their error dialog.
        assertFalse(RaltetroApp.isGoogleApiAvailable)
        val dialog = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().single()
        assertTrue(shadowOf(dialog).message.contains("Google Play services"))
        // This machine's dialog offers no install; the result is the one the system gives after one.
        shadowOf(main).callOnActivityResult(9009, Activity.RESULT_OK, null)
        // An OK result for that request is taken as the install having succeeded.
        assertTrue(RaltetroApp.isGoogleApiAvailable)
    }

    @Test
    fun theCameraButtonOffersGalleriesCameraAndQrReaderToUsersWithBooks() {
        rearCamera()
        val screen = start(MainActivity::class.java)
        screen.get().findViewById<View>(R.id.camera_fab)!!.performClick()
        // Without an account the camera button opens the account popup, not the sheet.
        assertEquals(AccountNavigationPopupActivity::class.java.name, shadowOf(screen.get()).nextStartedActivity.component!!.className)

        newUser("hanako")
        screen.get().findViewById<View>(R.id.camera_fab)!!.performClick()
        settle()
        // Only the first four texts of the sheet are compared, which are the four choices.
        assertEquals(listOf("Camera gallery", "Camera video gallery", "Camera shoot", "Camera qrcode"), texts(ShadowDialog.getLatestDialog().window!!.decorView).take(4))
        // turning the device rebuilds the screen; the open sheet, whose choices can't be kept, closes
        screen.recreate()
        settle()
        val main = screen.get()
        assertTrue(main.supportFragmentManager.fragments.none { it is BottomSheet })
        cameraSheet(main, R.string.camera_gallery)
        // This user has no book, so choosing the gallery must open the book compose popup first.
        assertTrue(waitUntil { shadowOf(main).peekNextStartedActivity()?.component?.className == BookComposePopupActivity::class.java.name })
    }
}
