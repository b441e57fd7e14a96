/*
 * Checks authProblem, which takes the register flag, name, password and confirmation and gives
 * null when they are acceptable, or a pair whose first is the field at fault.
 */
package ink.kuke.chat.feature.auth

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AuthRulesTest {
    @Test
    fun loginNeedsOnlyBothFieldsWhileRegisterChecksNamePasswordAndConfirmation() {
        // Login takes any non-empty name and password, even ones a new account could not use.
        assertNull(authProblem(false, "a b", "1", ""))
        assertEquals(FieldId.User, authProblem(false, "", "secret", "")?.first)
        assertEquals(FieldId.Pass, authProblem(false, "alice", "", "")?.first)

        // Register refuses a two-character name, a 51-character one and a name with a space, a
        // five-character password, and a confirmation that differs only in case.
        assertNull(authProblem(true, "al.ice_-9", "secret", "secret"))
        assertEquals(FieldId.User, authProblem(true, "al", "secret", "secret")?.first)
        assertEquals(FieldId.User, authProblem(true, "a".repeat(51), "secret", "secret")?.first)
        assertEquals(FieldId.User, authProblem(true, "al ice", "secret", "secret")?.first)
        assertEquals(FieldId.Pass, authProblem(true, "alice", "12345", "12345")?.first)
        assertEquals(FieldId.Conf, authProblem(true, "alice", "secret", "secreT")?.first)
    }
}
