/*
 * Draws the header row for one due-date bucket in a lazy task list. The caller passes the bucket,
 * its rows, the collapsed flag and the toggle callback. A tap only reports bucket.key upward, so
 * the caller must flip closed and recompose for the chevron to turn.
 */
package ink.kuke.chat.feature.tasks

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcTheme

/**
 * 分桶 header：旋转 chevron + 标签 · 计数，点击切换折叠。
 */
internal class TaskBucketItem(
    private val onToggleCollapse: (String) -> Unit,
    private val bucket: DueBucket,
    private val closed: Boolean,
    private val colors: KcColors,
    private val rows: List<TaskItem>,
) {
    /**
     * The count comes from rows.size as passed in, so it does not depend on whether the bucket is
     * collapsed.
     */
    @Composable
    fun invoke(scope: LazyItemScope) {
        // 整行 ≥44dp 可点（chevron + 计数属同一控件）。
        Row(
            Modifier.fillMaxWidth()
                .heightIn(min = 44.dp)
                .clickable { onToggleCollapse(bucket.key) }
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // When closed changes, the angle animates from its current value toward the new
            // target: -90 when closed turns the down chevron sideways, and 0 when open. The first
            // composition starts at the target without animating.
            val angle by animateFloatAsState(
                if (closed) -90f else 0f, label = "rotate",
            )
            // The rotation is applied in graphicsLayer, so it changes only how the icon is drawn,
            // not its 16dp layout size.
            KcIcon(
                KcIcons.chevronDown, colors.muted, size = 16.dp,
                modifier = Modifier.graphicsLayer { rotationZ = angle },
            )
            // The label and count share one Text joined by a middle dot, so a bucket with 3 rows
            // reads "name · 3".
            Text(
                "${bucket.name} · ${rows.size}",
                style = KcTheme.type.group,
                // 只有「逾期」用 danger，其余 muted。
                color = if (bucket.key == "overdue") colors.danger else colors.muted,
                modifier = Modifier.padding(start = 6.dp),
            )
        }
    }
}
