/*
 * Shows the skill chip picker, then one row for each selected skill, with a tappable pill for
 * every value in skillLevels. Tapping a pill replaces that skill's entry in the shared
 * SnapshotStateList with a copy carrying the new level. Because the list is snapshot state, the
 * chips and the rows then recompose to match. The selection and each skill's level therefore live
 * in the same list.
 */
package ink.kuke.chat.feature.teamup

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import ink.kuke.chat.feature.feed.tap
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

internal class SkillLevelsContent(
    private val skills: SnapshotStateList<SkillItem>,
    private val type: KcType,
    private val colors: KcColors
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    fun Content() {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) { SkillChipsContent(skills = skills).apply { Content() } }
        // toList walks a copy taken during composition, so each row shows the item as it was then.
        skills.toList().forEach { item ->
            Row(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(skillMeta(item.skill).label, modifier = Modifier.weight(1f), color = colors.text, style = type.secondary)
                skillLevels.forEach { level ->
                    val active = item.level == level
                    Text(
                        text = levelLabel(level),
                        modifier = Modifier
                            .padding(start = 6.dp)
                            .tap(scale = 0.94f) {
                                // The index is looked up again at tap time instead of reusing the
                                // composed item's position, because the list may have changed
                                // since then. If the skill was deselected meanwhile, indexOfFirst
                                // returns -1 and the tap is ignored. Replacing the entry in place
                                // keeps the skill's position in the list.
                                val index = skills.indexOfFirst { it.skill == item.skill }
                                if (index >= 0) skills[index] = item.copy(level = level)
                            }
                            .clip(RoundedCornerShape(10.dp))
                            .background(if (active) colors.accentSoft else colors.panelMuted)
                            .padding(horizontal = 10.dp, vertical = 5.dp),
                        color = if (active) colors.accent else colors.muted,
                        style = type.caption
                    )
                }
            }
        }
    }
}
