/*
 * Provides two chip groups over the shared skillList catalogue. The first toggles SkillItem
 * entries in the skill list, and the second toggles plain keys in the looking-for list. Each group
 * ignores a new selection once its list already holds 8 entries.
 */
package ink.kuke.chat.feature.teamup

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class SkillChipsContent(
    private val skills: SnapshotStateList<SkillItem>
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    fun FlowRowScope.Content() {
        skillList.forEach { meta ->
            val selected = skills.any { it.skill == meta.key }
            // A newly selected skill starts at level "skilled".
            Chip(label = meta.label, selected = selected, onClick = {
                if (selected) {
                    // removeAll deletes every entry with this key, so any duplicates disappear in
                    // one tap.
                    skills.removeAll { it.skill == meta.key }
                } else if (skills.size < 8) {
                    // At most 8 skills can be selected.
                    skills.add(SkillItem(meta.key, "skilled"))
                }
            })
        }
    }
}

internal class LookingForChipsContent(private val lookingFor: SnapshotStateList<String>) {
    @Composable
    fun FlowRowScope.invoke() {
        skillList.forEach { meta ->
            val on = meta.key in lookingFor
            // remove drops only the first matching key. With 8 keys already present, a ninth tap
            // does nothing.
            Chip(meta.label, on) {
                // At most 8 skills can be selected
                if (on) lookingFor.remove(meta.key) else if (lookingFor.size < 8) lookingFor += meta.key
            }
        }
    }
}
