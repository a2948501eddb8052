/*
 * Checks the Validator rules: length limits with messages built from resource names, restricted
 * names found after normalisation, and mail address normalisation.
 */
package jp.raltetro.dokonokoapp.model.validation

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import jp.raltetro.dokonokoapp.HostRunner

@RunWith(HostRunner::class)
class ValidatorTest {
    /**
     * Runs a check with a sink for its message and asserts that it returns true exactly when no
     * message was given. Returns the message, or null when valid.
     */
    private fun violation(check: ((String) -> Unit) -> Boolean): String? {
        var message: String? = null
        val valid = check { message = it }
        assertEquals(valid, message == null)
        return message
    }

    @Test
    fun lengthRulesCountCodePointsAndNameTheFieldFromResources() {
        // An empty user name is invalid.
        assertEquals("User edit name is not valid", violation { Validator.isValidLength("", Validator.Target.UserName, it) })
        // 40 characters is the user name limit: 40 passes and 41 fails.
        assertNull(violation { Validator.isValidLength("a".repeat(40), Validator.Target.UserName, it) })
        assertEquals("User edit name must be at most 40 characters",
            violation { Validator.isValidLength("a".repeat(41), Validator.Target.UserName, it) })
        // 20 emoji are 40 UTF-16 units but 20 code points: within MemorialComment's 20.
        assertNull(violation { Validator.isValidLength("\uD83D\uDC36".repeat(20), Validator.Target.MemorialComment, it) })
        // An empty bio is allowed, unlike an empty user name.
        assertNull(violation { Validator.isValidLength("", Validator.Target.UserBio, it) })
    }

    @Test
    fun restrictedNamesAreFoundAfterNormalisation() {
        var found: String? = null
        // Full-width letters are matched after normalisation, and the callback names the
        // restricted word found.
        assertFalse(Validator.isValidName("my ｒａｌｔｅｔｒｏ dog") { found = it })
        assertEquals("Raltetro", found)
        // A valid name never calls the callback.
        assertTrue(Validator.isValidName("Pochi") { found = "unexpected" })
    }

    @Test
    fun mailAddressesAreNormalisedOrRefused() {
        // Surrounding spaces are trimmed and full-width characters become ASCII.
        assertEquals("a@b.jp", Validator.validateMailAddress(" ａ＠ｂ．ｊｐ "))
        // Upper-case letters are refused rather than lowered.
        assertNull(Validator.validateMailAddress("a@B.JP"))
        assertNull(Validator.validateMailAddress("no-at-sign.jp"))
    }
}
