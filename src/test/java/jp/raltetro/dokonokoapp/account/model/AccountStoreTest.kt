/*
 * Checks the account repository on RaltetroApp directly, with no server involved. It covers which
 * token publicToken gives for a visitor and for a signed-in user, and when a messaging token is
 * kept. Each test calls clearUserAccount first so that no signed-in user is left from earlier
 * code.
 */
package jp.raltetro.dokonokoapp.account.model

import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.api.model.response.UserResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import jp.raltetro.dokonokoapp.HostRunner

@RunWith(HostRunner::class)
class AccountStoreTest {
    private fun user(id: Long, name: String) =
        UserResponse(id, name, "$name@example.jp", null, null, null, null, 3, null, null, null, null, null, null)

    @Test
    fun aStoredUserSignsInUntilCleared() {
        val repository = RaltetroApp.accountRepository
        repository.clearUserAccount()
        // A stored visitor alone does not count as signed in, but it does supply publicToken.
        repository.storeVisitorAccount(7, "visitor-7", "visitor-token")
        assertFalse(repository.isSignIn)
        assertEquals("visitor-token", repository.publicToken)

        repository.storeUserAccount(user(42, "hanako"), "user-token")
        assertTrue(repository.isSignIn)
        assertEquals(42L, repository.userAccount!!.user.id)
        assertEquals("hanako@example.jp", repository.userAccount!!.user.email)
        assertEquals("user-token", repository.publicToken)

        repository.messagingToken = "fcm-token"
        assertEquals("fcm-token", repository.messagingToken)

        // Clearing the user leaves the visitor in place, so publicToken falls back to the
        // visitor's token.
        repository.clearUserAccount()
        assertFalse(repository.isSignIn)
        assertNull(repository.userAccount)
        assertEquals("visitor-token", repository.publicToken)
    }

    @Test
    fun aMessagingTokenIsDroppedWithoutASignedInUser() {
        val repository = RaltetroApp.accountRepository
        repository.clearUserAccount()
        // With no signed-in user the setter drops the value, so reading it back gives null.
        repository.messagingToken = "fcm-token"
        assertNull(repository.messagingToken)
    }
}
