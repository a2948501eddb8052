package jp.raltetro.dokonokoapp

import android.os.Looper
import jp.raltetro.dokonokoapp.account.domain.AccountInteractor
import jp.raltetro.dokonokoapp.model.RaltetroError
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import stubs.backend.Backend

/** Starts the stand-in backend on the port api_base_url names, with no account stored. */
abstract class BackendTest {
    protected lateinit var backend: Backend
    protected val repository get() = RaltetroApp.accountRepository

    @Before
    fun startBackend() {
        backend = Backend(System.getProperty("raltetro.const.0")).start(18765)
        repository.clearUserAccount()
        repository.clearVisitorAccount()
    }

    @After
    fun stopBackend() = backend.stop()

    /** Runs an asynchronous call and waits for its callback, letting the main looper run. */
    protected fun <T> await(call: ((T) -> Unit) -> Unit): T {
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

    /** Waits for a call with success and failure callbacks; a failure fails the test. */
    protected fun <T> ok(call: ((T) -> Unit, (RaltetroError) -> Unit) -> Unit): T {
        val result = await<Any?> { done -> call({ done(it) }, { done(it) }) }
        if (result is RaltetroError) throw AssertionError("failed with ${result.code} ${result.errorCode}")
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    /** Signs up by mail or, with signUp false, signs in; the error, or null on success. */
    protected fun signUpOrIn(signUp: Boolean, email: String, password: String, name: String = "hanako"): RaltetroError? = await { done ->
        val context = AccountInteractor.MailContext(name, email, password)
        if (signUp) AccountInteractor.signup(context, { done(null) }, { done(it) })
        else AccountInteractor.signin(context, { done(null) }, { done(it) })
    }

    /** Signs a new user up as a new visitor would, and leaves it signed in. */
    protected fun newUser(name: String): Long {
        repository.clearUserAccount()
        repository.clearVisitorAccount()
        check(signUpOrIn(true, "$name@example.jp", "secret1", name) == null)
        return repository.userAccount!!.user.id
    }

    private companion object {
        val NONE = Any()
    }
}
