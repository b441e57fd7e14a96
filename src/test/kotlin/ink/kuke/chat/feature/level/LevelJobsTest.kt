/*
 * Drives the level page and the ranking boards with the startAs, see and tap helpers from the shop
 * tests. The stub server's levels record online time per day for each account, and the tests check
 * the level-up notice, the level page's day counts and the paging of the boards.
 */
package ink.kuke.chat.feature.level

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import ink.kuke.chat.feature.shop.see
import ink.kuke.chat.feature.shop.startAs
import ink.kuke.chat.feature.shop.tap
import ink.kuke.chat.stubServer
import ink.kuke.chat.stub.gifts
import ink.kuke.chat.stub.levels
import ink.kuke.chat.stub.wallet
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The account level page, its level-up notice, and the ranking boards with paging. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
@OptIn(ExperimentalTestApi::class)
class LevelJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = stubServer()
    private val alice = server.accounts.register("alice", "secret-1", "Alice")
    private val levels = server.levels

    @Test
    fun levelUpNoticeOpensTheLevelPage() {
        // Only today is recorded before launch. The two earlier days are added while the app runs,
        // bringing the total to 3 active days, so the level-up notice has to appear during the
        // session.
        levels.online(alice, 120.0)
        compose.startAs(server, alice)
        levels.online(alice, 120.0, levels.today().minusDays(1))
        levels.online(alice, 120.0, levels.today().minusDays(2))
        compose.see("升到 Lv.3")
        compose.tap("看我的等级")
        compose.see("累计活跃 3 天")
        // Three active days reach Lv.3, and the page says three more are needed for Lv.4.
        compose.see("距 Lv.4 还差 3 天")
    }

    @Test
    fun rankingShowsTheBoardsItEnablesAndPages() {
        // The 55th account is given 30.0 instead of 120.0. It is only reached after the next page
        // has loaded.
        val others = (1..55).map { n ->
            server.accounts.register("user$n", "secret-1", "用户$n").also { levels.online(it, if (n == 55) 30.0 else 120.0) }
        }
        server.wallet.bind(alice)
        server.wallet.grant(alice, 20)
        // A funded wallet lets alice send one cake to the first account, giving 心意榜 an entry; a 20
        // is then awaited on that board.
        server.gifts.send(alice, buildJsonObject { put("to_user_id", others[0].id); put("kind", "gift"); put("gift_key", "cake"); put("count", 1) })
        compose.startAs(server, alice)
        compose.tap("空间")
        compose.tap("排行榜")
        compose.see("活跃榜")
        compose.see("用户1")
        // Rows off screen are not in the tree, so the first scrollable is scrolled until the 加载更多
        // foot exists.
        compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText("加载更多"))
        compose.tap("加载更多")
        // The next page is in once the foot (加载更多, then 加载中…) has gone.
        compose.waitUntilDoesNotExist(hasText("加载更多") or hasText("加载中…"), 10_000)
        compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText("用户55"))
        compose.tap("心意榜")
        compose.waitUntilAtLeastOneExists(hasText("20"), 10_000)
        compose.see("你的位置")
    }
}
