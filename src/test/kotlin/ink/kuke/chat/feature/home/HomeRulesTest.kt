package ink.kuke.chat.feature.home

import org.junit.Assert.assertEquals
import org.junit.Test

/** What a group row offers: membership first, then a pending request, then the join mode. */
class HomeRulesTest {
    @Test
    fun aGroupRowOffersWhatItsStateAllows() {
        val g = HomeGroup(1, title = "群")
        assertEquals("加入群聊", g.actionLabel)
        assertEquals("申请加入", g.copy(joinMode = "question").actionLabel)
        // Auto-approval lets an approval group be joined at once.
        assertEquals("加入群聊", g.copy(joinMode = "approval", autoApprove = true).actionLabel)
        assertEquals("等待审核", g.copy(joinMode = "approval", joinRequestStatus = "pending").actionLabel)
        assertEquals("进入群聊", g.copy(joinMode = "approval", joinRequestStatus = "pending", joined = true).actionLabel)
        assertEquals("群聊 7", HomeGroup(7, title = " ").name)
    }
}
