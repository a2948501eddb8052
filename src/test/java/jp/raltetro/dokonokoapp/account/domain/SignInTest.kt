package jp.raltetro.dokonokoapp.account.domain

import android.os.Looper
import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.api.domain.PublicTokenLoader
import jp.raltetro.dokonokoapp.model.RaltetroError
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.Backend

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private lateinit var backend: Backend
    private val repository = RaltetroApp.accountRepository

    @Before
    fun startBackend() {
        backend = Backend(System.getProperty("raltetro.const.0")).start(18765)
        repository.clearUserAccount()
        repository.clearVisitorAccount()
    }

    @After
    fun stopBackend() = backend.stop()

    /** Runs an asynchronous call and waits for its callback, letting the main looper run. */
    private fun <T> await(call: ((T) -> Unit) -> Unit): T {
        var result: Any? = NONE
        call { result = it }
        val deadline = System.currentTimeMillis() + 10_000
        while (result === NONE && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        check(result !== NONE) { "no answer" }
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    private fun signUpOrIn(signUp: Boolean, email: String, password: String): RaltetroError? = await { done ->
        val context = AccountInteractor.MailContext("hanako", email, password)
        if (signUp) AccountInteractor.signup(context, { done(null) }, { done(it) })
        else AccountInteractor.signin(context, { done(null) }, { done(it) })
    }

    @Test
    fun aVisitorGetsATokenThenSignsUpAndSignsInByMail() {
        val visitor = await<String> { done -> PublicTokenLoader.loadToken { done(it.token) } }
        assertNotNull(repository.visitorAccount)
        assertEquals(visitor, repository.publicToken)

        assertEquals(null, signUpOrIn(true, "hanako@example.jp", "secret1"))
        assertTrue(repository.isSignIn)
        val userId = repository.userAccount!!.user.id
        assertEquals(repository.visitorAccount!!.userId, userId)

        repository.clearUserAccount()
        assertEquals(401, signUpOrIn(false, "hanako@example.jp", "wrong")!!.code)
        assertFalse(repository.isSignIn)

        assertEquals(null, signUpOrIn(false, "hanako@example.jp", "secret1"))
        assertEquals(userId, repository.userAccount!!.user.id)
    }

    @Test
    fun aResetPasswordSignsInAfterTheChangeFromTheMailedLink() {
        assertEquals(null, signUpOrIn(true, "taro@example.jp", "old-secret"))
        repository.clearUserAccount()

        assertEquals(404, await<RaltetroError?> { done -> PasswordResetInteractor.resetPassword("nobody@example.jp", { done(null) }, { done(it) }) }!!.code)
        assertEquals(null, await<RaltetroError?> { done -> PasswordResetInteractor.resetPassword("taro@example.jp", { done(null) }, { done(it) }) })
        val renewToken = backend.mailedRenewToken("taro@example.jp")!!
        assertEquals(null, await<RaltetroError?> { done -> PasswordResetInteractor.changePassword(renewToken, "new-secret", { done(null) }, { done(it) }) })

        assertEquals(401, signUpOrIn(false, "taro@example.jp", "old-secret")!!.code)
        assertEquals(null, signUpOrIn(false, "taro@example.jp", "new-secret"))
    }

    private companion object {
        val NONE = Any()
    }
}
