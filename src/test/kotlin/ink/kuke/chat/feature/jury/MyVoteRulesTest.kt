/*
 * Checks how a juror's own vote is sorted and labelled. A JuryCase is decoded with the app's
 * kcJson, and the snake_case keys such as self_pick and cross_ref land on MyVote's fields.
 */
package ink.kuke.chat.feature.jury

import ink.kuke.chat.core.net.kcJson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MyVoteRulesTest {
    @Test
    fun onlyViolationLevelsCarryASelfPickedLevel() {
        // Only l1, l2 and l3 count as inside. Every other value, the empty string included, is
        // outside even when selfPick is set.
        for (v in listOf("l1", "l2", "l3")) assertFalse(v, isOutsideVote(MyVote(vote = v, selfPick = 2)))
        for (v in listOf("none", "abstain", "recuse", "need_context", "")) assertTrue(v, isOutsideVote(MyVote(vote = v, selfPick = 2)))
    }

    @Test
    fun myVoteIsReadFromTheCaseAndLabelled() {
        val case = kcJson.decodeFromString(
            JuryCase.serializer(),
            """{"case_id":7,"my_vote":{"vote":"l2","scheme":"v1","self_pick":3,"cross_ref":"动态","alt_level":"violation"}}""",
        )
        val m = case.myVote!!
        assertEquals("v1", schemeOf(m))
        assertEquals(3, m.selfPick)
        assertEquals("动态", m.crossRef)
        // l2 is labelled 一般违规.
        assertEquals("一般违规", voteText(m))
        // A vote that carries no choice reads as a dash.
        assertEquals("—", voteText(MyVote()))
    }
}
