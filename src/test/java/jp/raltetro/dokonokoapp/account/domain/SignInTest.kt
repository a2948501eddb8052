package jp.raltetro.dokonokoapp.account.domain

import jp.raltetro.dokonokoapp.BackendTest
import jp.raltetro.dokonokoapp.api.domain.PublicTokenLoader
import jp.raltetro.dokonokoapp.model.RaltetroError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import jp.raltetro.dokonokoapp.HostRunner

@RunWith(HostRunner::class)
class SignInTest : BackendTest() {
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
}
