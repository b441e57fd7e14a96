package ink.kuke.chat.feature.teamup

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class SkillChipsContent(private val lookingFor: SnapshotStateList<String>) {
    @Composable
    fun FlowRowScope.invoke() {
        skillList.forEach { meta ->
            val on = meta.key in lookingFor
            // Deselecting always works; tapping an unselected chip while eight are selected does
            // nothing and gives no feedback.
            Chip(meta.label, on) {
                // At most 8 skills can be selected
                if (on) lookingFor.remove(meta.key) else if (lookingFor.size < 8) lookingFor += meta.key
            }
        }
    }
}
