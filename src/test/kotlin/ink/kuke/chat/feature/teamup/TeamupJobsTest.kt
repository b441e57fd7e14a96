/*
 * Runs the teamup screens against the stub server, signed in as `alice` through the shared feed
 * helpers. openSquare reaches the square from the space tab. server.teamup is seeded with an
 * event, cards and works, and each test checks both the screen and the server's record after each
 * step.
 */
package ink.kuke.chat.feature.teamup

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import ink.kuke.chat.feature.feed.gone
import ink.kuke.chat.feature.feed.see
import ink.kuke.chat.feature.feed.startAs
import ink.kuke.chat.feature.feed.tap
import ink.kuke.chat.feature.feed.tapIcon
import ink.kuke.chat.feature.feed.tapInDialog
import ink.kuke.chat.stubServer
import ink.kuke.chat.stub.teamup
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Teamup: the square reached from the space tab, my card through the editor, and a card's page. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class TeamupJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = stubServer()
    private val alice = server.accounts.register("alice", "secret-1", "Alice")
    private val bob = server.accounts.register("bob", "secret-1", "Bob")

    /**
     * A card body with a headline and one skill at expert level, saved straight into the server.
     */
    private fun card(headline: String, skill: String) = buildJsonObject {
        put("headline", headline)
        put("skills", JsonArray(listOf(buildJsonObject { put("skill", skill); put("level", "expert") })))
    }

    private fun openSquare() {
        compose.startAs(server, alice)
        compose.tap("空间")
        compose.tap("组队中心")
        compose.see("组队广场")
    }

    /**
     * Matches a clickable node with this text inside a dialog, so editor buttons are not confused
     * with nodes of the same text behind it.
     */
    private fun inDialog(text: String) = hasText(text) and hasClickAction() and hasAnyAncestor(isDialog())

    @Test
    fun theSquareWithItsSeasonSkillsAndStats() {
        val now = Instant.now()
        server.teamup.event = buildJsonObject {
            put("title", "夏季组队赛")
            put("starts_at", now.minus(1, ChronoUnit.DAYS).toString())
            // The extra hour keeps more than three whole days left while the test runs, so the
            // label reads 3 days.
            put("ends_at", now.plus(3, ChronoUnit.DAYS).plus(1, ChronoUnit.HOURS).toString())
        }
        server.teamup.save(bob, card("找美术搭档", "program"))
        // Two recruiting cards with different skills: the 美术 chip counts one and filters down to
        // Carol's card alone.
        server.teamup.save(server.accounts.register("carol", "secret-1", "Carol"), card("会画画的策划", "art"))
        openSquare()
        compose.see("夏季组队赛")
        compose.see("报名截止还剩 3 天")
        compose.see("2 张名片 · 2 人在招募")
        compose.tap("美术 1")
        compose.see("会画画的策划")
        compose.gone("找美术搭档")
    }

    @Test
    fun myCardPublishedThroughTheEditorClosedReopenedAndDeleted() {
        // A work id put into the server's creations, so pasting its link makes the editor show the
        // title 星际跑酷.
        val oid = "0123456789abcdef01234567"
        server.teamup.creations[oid] = buildJsonObject { put("oid", oid); put("title", "星际跑酷"); put("author_name", "Alice") }
        openSquare()
        compose.tap("发布名片")
        compose.see("发布组队名片")
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("一起做像素游戏")
        // Picks the first 程序 chip inside the dialog; the saved card's skills must then be program.
        compose.onAllNodes(inDialog("程序")).onFirst().performClick()
        // The link field is the text field beside the hint that mentions ccw.
        compose.onNode(hasSetTextAction() and hasAnySibling(hasText("粘贴 ccw.site", substring = true)))
            .performTextInput("https://www.ccw.site/detail/$oid")
        compose.onNode(inDialog("添加")).performClick()
        compose.see("星际跑酷")
        compose.onNode(inDialog("保存")).performClick()
        compose.see("我的名片 · 招募中")
        // Later waits and asserts read this same object, so they see each change the app makes.
        val mine = server.teamup.mine(alice)!!
        assertEquals(listOf("program"), mine.skills)
        // The added work is saved as a link at the end of the intro, so the intro ends with the
        // id.
        assertTrue(mine.fields["intro"]!!.jsonPrimitive.content.endsWith(oid))
        compose.tap("编辑")
        compose.see("编辑组队名片")
        compose.see("星际跑酷")
        compose.onNode(hasSetTextAction() and hasText("一起做像素游戏")).performTextReplacement("一起做横版像素游戏")
        compose.onNode(inDialog("保存")).performClick()
        // Polls the server record for the new headline before checking that the editor has closed.
        compose.waitUntil(10_000) { mine.fields["headline"]!!.jsonPrimitive.content == "一起做横版像素游戏" }
        compose.gone("编辑组队名片")
        compose.tap("停止招募")
        compose.see("我的名片 · 已停止招募")
        // Stopping recruitment is stored as status closed.
        assertEquals("closed", mine.status)
        compose.tap("重新招募")
        compose.see("我的名片 · 招募中")
        compose.tap("删除")
        compose.tapInDialog("删除")
        compose.see("还没有名片")
        assertEquals(null, server.teamup.mine(alice))
    }

    @Test
    fun aCardsPageWithCommentsAndTheirLikes() {
        val bobs = server.teamup.save(bob, card("找美术搭档", "program"))
        openSquare()
        compose.tap("找美术搭档", substring = true)
        compose.tap("写留言")
        compose.onNode(hasSetTextAction()).performTextInput("我会画像素画")
        compose.tap("发送")
        compose.waitUntil(10_000) { bobs.comments.size == 1 }
        // Taps the icon on the posted comment, not on a text field holding the same text, and
        // expects `alice`'s like.
        compose.tapIcon(hasText("我会画像素画") and !hasSetTextAction())
        compose.waitUntil(10_000) { bobs.comments.single().likes == setOf(alice.id) }
        compose.tap("删除")
        compose.tapInDialog("删除")
        compose.waitUntil(10_000) { bobs.comments.isEmpty() }
        compose.gone("我会画像素画")
        // Opening the card's page once counts as one view.
        assertEquals(1, bobs.viewCount)
    }
}
