package ink.kuke.chat.feature.jury

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import ink.kuke.chat.feature.tasks.Card
import ink.kuke.chat.ui.theme.KcTheme

// Accessors for the remembered state held by the jury pages.

private fun handbookQuery(state: MutableState<String>): String = state.value

private fun setHandbookQuery(state: MutableState<String>, text: String) {
    state.value = text
}

private fun handbookRules(state: MutableState<ModerationRules?>): ModerationRules? = state.value

/**
 * Only a non-null value is accepted, so this setter can never put the state back to null.
 */
private fun setHandbookRules(state: MutableState<ModerationRules?>, rules: ModerationRules) {
    state.value = rules
}

private fun handbookSelection(state: MutableState<String>): String = state.value

private fun setHandbookSelection(state: MutableState<String>, text: String) {
    state.value = text
}

private fun handbookIndex(state: MutableIntState): Int = state.intValue

private fun setHandbookIndex(state: MutableIntState, index: Int) {
    state.intValue = index
}

/** Card with one accent dot per line, followed by the line text. */
@Composable
private fun Bullets(lines: List<String>) {
    val c = KcTheme.colors
    Card {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // An empty list still draws the card, with only its 14dp padding.
            lines.forEach { line ->
                Row(verticalAlignment = Alignment.Top) {
                    // Padding comes before size, so the dot stays 5dp and clip and background
                    // paint only that circle, not the padding. The 8dp top inset lowers the dot
                    // toward the first text line, since the Row aligns to Top.
                    Box(Modifier.padding(end = 8.dp, top = 8.dp).size(5.dp).clip(CircleShape).background(c.accent))
                    Text(line, color = c.text, style = KcTheme.type.secondary)
                }
            }
        }
    }
}

private fun setMineQuery(state: MutableState<String>, text: String) {
    state.value = text
}

private fun setMineVotes(state: MutableState<List<VoteItem>>, votes: List<VoteItem>) {
    state.value = votes
}

/**
 * With Compose's standard int state, writing the current value is not a change. Anything keyed on
 * it does not rerun, so a refresh needs a different number.
 */
private fun setMineRefresh(state: MutableIntState, value: Int) {
    state.intValue = value
}

/**
 * Like the rules setter, this never writes null.
 */
private fun setMineStats(state: MutableState<MyStats?>, stats: MyStats) {
    state.value = stats
}

private fun setMineSelection(state: MutableState<String>, text: String) {
    state.value = text
}

private fun setMinePageIndex(state: MutableIntState, index: Int) {
    state.intValue = index
}

private fun setBulletinQuery(state: MutableState<String>, text: String) {
    state.value = text
}

private fun setBulletinCases(state: MutableState<List<PublicCase>>, cases: List<PublicCase>) {
    state.value = cases
}

/**
 * As with the mine refresh, the value must differ from the current one to count as a change.
 */
private fun setBulletinRefresh(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setBulletinSelection(state: MutableState<String>, text: String) {
    state.value = text
}

private fun setBulletinPageIndex(state: MutableIntState, index: Int) {
    state.intValue = index
}

private fun setPublicCase(state: MutableState<PublicCase?>, pc: PublicCase) {
    state.value = pc
}

private fun setPublicCaseQuery(state: MutableState<String>, text: String) {
    state.value = text
}

private fun setPublicCaseIndex(state: MutableIntState, index: Int) {
    state.intValue = index
}

private fun setRankingQuery(state: MutableState<String>, text: String) {
    state.value = text
}

private fun setRankingBoard(state: MutableState<Leaderboard?>, leaderboard: Leaderboard) {
    state.value = leaderboard
}

private fun setRankingSelection(state: MutableState<String>, text: String) {
    state.value = text
}

private fun setRankingIndex(state: MutableIntState, index: Int) {
    state.intValue = index
}
