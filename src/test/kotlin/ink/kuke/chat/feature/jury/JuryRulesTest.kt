/*
 * Checks the rules beneath the jury pages in two ways. Requests go through JuryApi, built on a
 * real Api whose token supplier returns a token for alice issued by the stub server. Pure helpers
 * for status flags and labels are called directly. JUnit makes a new instance per test, so each
 * test starts with a fresh server and a fresh alice whose level and appointment changes don't
 * carry over.
 */
package ink.kuke.chat.feature.jury

import ink.kuke.chat.stubServer
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import ink.kuke.chat.core.net.Api
import ink.kuke.chat.core.net.DeviceIdentity
import ink.kuke.chat.stub.StubServer
import ink.kuke.chat.stub.jury
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The rules the jury's pages rest on: JuryApi against the stand-in, the status and the label rules. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class JuryRulesTest {
    private val server = stubServer()
    private val alice = server.accounts.register("alice", "secret-1", "Alice")
    private val token = server.accounts.issueToken(alice)
    /**
     * The token lambda hands every request alice's token; the other two callbacks do nothing.
     */
    private val api = JuryApi(Api({ token }, {}, {}, DeviceIdentity.create(ApplicationProvider.getApplicationContext<Context>())))

    @Test
    fun applyingNeedsTheRequirements_thenWaitsForTheAdmin() = runBlocking {
        val before = api.me()
        assertFalse(before.eligible)
        assertTrue(before.canApply && !before.isJuror && !before.everJuror)
        // A new account starts ineligible yet may still apply, and an application with a blank
        // reason is refused with the API code not_eligible.
        assertEquals("not_eligible", runCatching { api.apply("  ") }.exceptionOrNull()!!.apiCode())
        alice.level = 3
        // Once level 3 is reached, an application with no reason goes through, and canApply turns
        // false while it waits.
        val applied = api.apply(null)
        assertEquals("申请已提交，等待管理员审批", headline(applied))
        assertFalse(applied.canApply)
        // Appointing with no tier makes a trainee: not senior, with the headline 你是在任的见习委员.
        server.jury.appoint(alice)
        val juror = api.me()
        assertTrue(juror.isJuror && juror.everJuror && !juror.isSenior)
        assertEquals("你是在任的见习委员", headline(juror))
    }

    @Test
    fun theDeskReadsNoCaseAsNull_andALimitRefusalCarriesWhenASlotComesBack() = runBlocking {
        alice.level = 3
        server.jury.appoint(alice)
        // An empty desk comes back as null rather than as an error.
        assertNull(api.nextCase())
        val c = server.jury.openCase("message", mapOf("广告" to 1))
        assertEquals(c.id, api.nextCase()!!.caseId)
        server.jury.dailyVotes = 1
        // The single daily slot is used by a server-side vote on another case, so the API vote on
        // c is refused. The refusal carries resets_at, which slotResetText turns into text.
        server.jury.vote(alice, server.jury.openCase("message", mapOf("广告" to 1)), "l1", null)
        val refusal = runCatching { api.vote(c.id, "l1", " ", null) }.exceptionOrNull()!!
        assertEquals("jury_daily_limit", refusal.apiCode())
        assertNotNull(slotResetText(refusal.apiField("resets_at")))
    }

    @Test
    fun statusAndLabelRules() {
        // A lapsed senior is no longer senior but has been a juror and may apply again.
        val lapsed = JuryStatus(status = "expired", tier = "senior")
        assertTrue(!lapsed.isSenior && lapsed.everJuror && lapsed.canApply)
        // Status "none" still counts as having been a juror once any vote is on record.
        assertTrue(JuryStatus(status = "none", stats = JuryStats(votesTotal = 2)).everJuror)
        // 48 hours is a whole number of days and reads as 2 天; 36 hours is not, and stays in
        // hours.
        assertEquals("禁言 2 天", penaltyText("mute:48"))
        assertEquals("封禁 36 小时", penaltyText("ban:36"))
        assertEquals("永久封禁", penaltyText("ban:permanent"))
        // 50.4 hours rounds to 50, which is 2 days and 2 hours. 71.6 rounds to 72, exactly 3 days,
        // and the zero hour part is dropped.
        assertEquals("2 天 2 小时", hoursText(50.4))
        assertEquals("3 天", hoursText(71.6))
        assertEquals("L5", levelText(5))
        // A time already past gives no remaining text.
        assertNull(remainingText(Instant.now().minusSeconds(60).toString()))
        assertEquals("0", signedPoints(0))
        // A negative value uses the minus sign U+2212, not a hyphen; zero has no sign.
        assertEquals("−5", signedPoints(-5))
    }
}
