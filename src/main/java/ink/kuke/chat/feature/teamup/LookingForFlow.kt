package ink.kuke.chat.feature.teamup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.dp

internal class LookingForFlow(private val lookingFor: SnapshotStateList<String>) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke() {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // LookingForChipsContent.invoke is an extension on FlowRowScope, so with(...) supplies that
            // receiver and the chips become this FlowRow's children.
            with(LookingForChipsContent(lookingFor)) { invoke() }
        }
    }
}
