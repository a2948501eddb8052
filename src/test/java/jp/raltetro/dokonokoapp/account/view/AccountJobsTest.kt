/*
 * Drives the account screens from the Home tab of MainActivity by tapping their labels, against
 * the backend from BackendTest. It covers mail and Facebook sign-up, mail sign-in, password reset
 * through the mailed link, sign-out, account deletion and changing the mail address. Most steps
 * tap and then use waitUntil or settle before checking the repository, the latest toast or whether
 * the popup is finishing. The signUp helper also ticks the three commitments before reaching the
 * ways to sign up.
 */
package jp.raltetro.dokonokoapp.account.view

import android.app.Activity
import android.content.DialogInterface
import android.support.v4.app.FragmentActivity
import android.view.View
import jp.raltetro.dokonokoapp.BackendTest
import jp.raltetro.dokonokoapp.HostRunner
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.book.model.ServerBook
import jp.raltetro.dokonokoapp.model.Book
import jp.raltetro.dokonokoapp.model.BookType
import jp.raltetro.dokonokoapp.root.view.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The account jobs, each from the main screen's Home tab against the stand-in backend. */
@RunWith(HostRunner::class)
class AccountJobsTest : BackendTest() {
    @Test
    fun signUpByMailFromHome() {
        // The first tap, with every field empty, must show the empty-name error on an EditText and
        // must not sign in. After the fields are filled, the same tap signs up and finishes the
        // popup.
        val popup = signUp()
        tap(popup, "Signup mail")
        tap(popup, "Signup registration title")
        assertEquals(popup.getString(R.string.error_signup_empty_name), findEditError(popup))
        assertFalse(repository.isSignIn)

        type(popup, "hanako", "hanako@example.jp", "secret12")
        tap(popup, "Signup registration title")
        assertTrue(waitUntil { repository.isSignIn })
        assertEquals("hanako", repository.userAccount!!.user.name)
        assertTrue(popup.isFinishing)
    }

    @Test
    fun signUpAndSignInWithFacebook() {
        // A null Facebook answer must end with the sign-in error toast and no account. The answer
        // fb-1 signs up. After clearing, signing in with the same fb-1 must give back the same
        // user id.
        var popup = signUp()
        tap(popup, "Signup facebook")
        facebookAnswers(popup, null)
        assertEquals(RaltetroApp.context.getString(R.string.error_signin), ShadowToast.getTextOfLatestToast())
        assertFalse(repository.isSignIn)

        tap(popup, "Signup facebook")
        facebookAnswers(popup, "fb-1")
        assertTrue(waitUntil { repository.isSignIn })
        val userId = repository.userAccount!!.user.id

        repository.clearUserAccount()
        popup = signIn()
        tap(popup, "Signin facebook")
        facebookAnswers(popup, "fb-1")
        assertTrue(waitUntil { repository.isSignIn })
        assertEquals(userId, repository.userAccount!!.user.id)
    }

    /**
     * Returns the first EditText error found depth first under the decor view, or null when no
     * field shows one. Unlike the text walk in Start, hidden views are searched too.
     */
    private fun findEditError(activity: Activity): String? {
        fun errors(view: View): List<String> = when (view) {
            is android.widget.EditText -> listOfNotNull(view.error?.toString())
            is android.view.ViewGroup -> (0 until view.childCount).flatMap { errors(view.getChildAt(it)) }
            else -> emptyList()
        }
        return errors(activity.window.decorView).firstOrNull()
    }

    /** The account popup from Home, past the commitments, at the ways to sign up. */
    private fun signUp(): Activity {
        val (main, home) = home()
        tap(home, "Signup title")
        val popup = follow(main)
        (1..3).forEach { tap(popup, "Signup commitment $it") }
        tap(popup, "Signup button")
        return popup
    }

    private fun signIn(): Activity {
        val (main, home) = home()
        tap(home, "Signin title")
        return follow(main)
    }

    /**
     * Each call opens a fresh popup from Home, so a retry after a refused sign-in starts over from
     * the Home tab.
     */
    private fun signInFromHome(email: String, password: String): Activity {
        val popup = signIn()
        tap(popup, "Signin mail")
        type(popup, email, password)
        tap(popup, "Signin title")
        return popup
    }

    @Test
    fun signInByMailAndAWrongPassword() {
        newUser("hanako")
        repository.clearUserAccount()
        // The password is wrong, so the test expects the sign-in error toast and no account. The
        // retry with secret1 then has to sign in and finish the popup.
        signInFromHome("hanako@example.jp", "wrong")
        assertEquals(RaltetroApp.context.getString(R.string.error_signin), ShadowToast.getTextOfLatestToast())
        assertFalse(repository.isSignIn)

        val popup = signInFromHome("hanako@example.jp", "secret1")
        assertTrue(waitUntil { repository.isSignIn })
        assertTrue(popup.isFinishing)
    }

    @Test
    fun resetThePasswordAndSetANewOneFromTheMailedLink() {
        newUser("hanako")
        repository.clearUserAccount()
        val (main, home) = home()
        tap(home, "Signin title")
        val popup = follow(main)
        tap(popup, "Signin mail")
        tap(popup, "Signin forgot password title")
        // an address the server does not know is refused
        type(popup, "nobody@example.jp")
        tap(popup, "Password reset title")
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == popup.getString(R.string.error_passowrd_reset) })
        type(popup, "hanako@example.jp")
        tap(popup, "Password reset title")
        // A null result would mean no renew mail went out for the address, which assertNotNull
        // rules out.
        val token = backend.mailedRenewToken("hanako@example.jp")
        assertNotNull(token)

        // The link arrives as an ACTION_VIEW intent to MainActivity, the way a tapped mail link
        // would. follow(link) then gives the screen MainActivity opens for it.
        val link = launch(MainActivity::class.java, android.content.Intent(android.content.Intent.ACTION_VIEW,
            android.net.Uri.parse("https://www.raltetro.jp/password_resets?token=$token"), popup, MainActivity::class.java))
        val change = follow(link)
        type(change, "new-secret", "new-secret")
        tap(change, "Password change commit")
        assertTrue(waitUntil { change.isFinishing })
        // With the new password, signUpOrIn must return null. The deletion test instead expects
        // code 401 from it for the removed account.
        assertEquals(null, signUpOrIn(false, "hanako@example.jp", "new-secret"))
    }

    @Test
    fun signOutClearsTheAccountAndTheTerms() {
        newUser("hanako")
        val settings = settings()
        tap(settings, "Signout")
        assertFalse(repository.isSignIn)
        assertFalse(repository.isAgreedWithTerms)
    }

    @Test
    fun deleteTheAccountOnlyWithoutBooks() {
        val userId = newUser("hanako")
        val book = ok<Book> { s, f -> ServerBook().createBook("Pochi", BookType.PET, 1, null, byteArrayOf(1), onSuccess = s, onFailure = f) }
        var settings = settings()
        tap(settings, "Account delete")
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // settle lets the refused deletion's toast be shown before the latest toast is read.
        settle()
        assertEquals(RaltetroApp.context.getString(R.string.error_delete_account_condition), ShadowToast.getTextOfLatestToast())
        assertTrue(repository.isSignIn)

        ok<Unit> { s, f -> ServerBook().deleteBook(book.id, { s(Unit) }, f) }
        settings = settings()
        tap(settings, "Account delete")
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertTrue(waitUntil { !repository.isSignIn })
        assertEquals(401, signUpOrIn(false, "hanako@example.jp", "secret1")?.code)
        assertFalse(userId == repository.userAccount?.user?.id)
    }

    @Test
    fun changeTheMailAddressAndAnAddressInUse() {
        // The first user's address is already taken, so saving it must give the duplicate-address
        // toast. A free address then closes the edit screen, and that address must work for a
        // fresh sign-in.
        newUser("taro")
        newUser("hanako")
        val settings = settings()
        tap(settings, "Settings mail")
        val edit = follow(settings) as FragmentActivity
        type(edit, "taro@example.jp")
        // done is an options-menu item, so it is clicked through the activity's shadow rather than
        // found as a view and tapped.
        shadowOf(edit).clickMenuItem(R.id.done)
        settle()
        assertEquals(RaltetroApp.context.getString(R.string.error_edit_mail_duplicated), ShadowToast.getTextOfLatestToast())

        type(edit, "hanako2@example.jp")
        shadowOf(edit).clickMenuItem(R.id.done)
        assertTrue(waitUntil { edit.isFinishing })
        repository.clearUserAccount()
        assertEquals(null, signUpOrIn(false, "hanako2@example.jp", "secret1"))
    }
}
