/*
 * Exercises SocialApi and UserApi against a server from stubServer() through a real Api client,
 * and checks two pure model rules. Each test starts with alice and bob newly registered. Api reads
 * the mutable token through its lambda, so reassigning token switches the caller to bob or signs
 * the client out partway through a test. failure runs a call that is expected to fail and casts
 * its exception to ApiException, so a call that succeeds makes the cast throw and the test fail.
 */
package ink.kuke.chat.feature.contacts

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import ink.kuke.chat.core.net.Api
import ink.kuke.chat.core.net.ApiException
import ink.kuke.chat.core.net.DeviceIdentity
import ink.kuke.chat.feature.user.FallbackReportOptions
import ink.kuke.chat.feature.user.UserApi
import ink.kuke.chat.stubServer
import ink.kuke.chat.stub.conversations
import ink.kuke.chat.stub.social
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules under the people jobs, through the app's own API wrappers and models. */
@RunWith(RobolectricTestRunner::class)
class PeopleRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server = stubServer()
    private val alice = server.accounts.register("alice", "secret-1", "Alice")
    private val bob = server.accounts.register("bob", "secret-1", "Bob")
    private var token: String? = server.accounts.issueToken(alice)
    private val api = Api({ token }, {}, {}, DeviceIdentity.create(context))

    private fun failure(block: suspend () -> Unit) = runBlocking { runCatching { block() }.exceptionOrNull() as ApiException }

    @Test
    fun friendRequestNotesAreTrimmedOrLeftOutAndRepeatsAreRefused() = runBlocking {
        val social = SocialApi(api)
        // A note of only spaces is trimmed away and stored as no note at all.
        social.sendFriendRequest(bob.id, "   ")
        assertNull(server.social.requests.values.single().message)
        // A second request to the same user is refused while the first is pending, whatever its
        // note says.
        assertEquals("request_pending", failure { social.sendFriendRequest(bob.id, " hi ") }.code)
        assertEquals("cannot_add_self", failure { social.sendFriendRequest(alice.id) }.code)
        assertEquals(listOf(bob.id), social.outgoingFriendRequests().map { it.receiverId })
    }

    @Test
    fun memberCardCallsClearTitlesAndMutesWithExplicitNulls() = runBlocking {
        val group = server.conversations.create("group", "g", alice, listOf(bob))
        val user = UserApi(api)
        // 30 mutes Bob, null unmutes him, and the server then holds an explicit JSON null in
        // muted_until.
        assertTrue(user.setMute(group.id, bob.id, 30).isMuted)
        assertFalse(user.setMute(group.id, bob.id, null).isMuted)
        assertEquals(JsonNull, group.members.getValue(bob.id).fields["muted_until"])
        // Titles are trimmed, and a blank title clears it to null.
        assertEquals("摄影师", user.setTitle(group.id, bob.id, " 摄影师 ").title)
        assertNull(user.setTitle(group.id, bob.id, "  ").title)
        // Only the owner manages: bob cannot touch alice.
        token = server.accounts.issueToken(bob)
        // 403 is the HTTP status that bob gets as a non-owner.
        assertEquals(403, failure { user.setRole(group.id, alice.id, "member") }.status)
    }

    @Test
    fun likeStateIsNullWhenUnknownButLikingRefusesLoudlyAndReportsFallBack() = runBlocking {
        val user = UserApi(api)
        // An unknown user gives null rather than an error.
        assertNull(user.likeState(999_999))
        assertEquals(1, user.like(bob.id).likeCount)
        assertEquals("liked_today", user.likeState(bob.id)?.reason)
        assertEquals("liked_today", failure { user.like(bob.id) }.code)
        assertTrue(user.reportOptions().reasons.any { it.detailsRequired })
        // Blank details are stored as absent.
        user.reportUser(bob.id, "辱骂骚扰", "  ", null)
        assertEquals(null, server.social.reports.single()["details"])
        assertEquals("already_reported", failure { user.reportUser(bob.id, "辱骂骚扰", null, null) }.code)
        // With no token the options request fails, and the wrapper returns FallbackReportOptions
        // instead.
        token = null
        assertEquals(FallbackReportOptions, user.reportOptions())
    }

    @Test
    fun joiningNeedsApprovalOnlyForApprovalOrQuestionGroupsWithoutAutoApprove() {
        // approval and question need approval unless autoApprove is set.
        assertTrue(GroupInfo(1, joinMode = "approval").needsApproval)
        assertTrue(GroupInfo(1, joinMode = "question").needsApproval)
        assertFalse(GroupInfo(1, joinMode = "approval", autoApprove = true).needsApproval)
        assertFalse(GroupInfo(1, joinMode = "open").needsApproval)
        // With no join mode set, no approval is needed.
        assertFalse(GroupInfo(1).needsApproval)
    }

    @Test
    fun contactsIndexByTheFirstLetterAndTheRestUnderHash() {
        // Leading spaces are skipped and the letter is upper-cased.
        assertEquals('B', PinyinIndex.letterOf(" bob"))
        assertEquals('Z', PinyinIndex.letterOf("Zed"))
        // A digit goes under #, and so does blank input.
        assertEquals('#', PinyinIndex.letterOf("7号"))
        assertEquals('#', PinyinIndex.letterOf("  "))
        // # is the last entry in the index letters.
        assertEquals('#', PinyinIndex.indexLetters.last())
    }
}
