package ink.kuke.chat.feature.jury

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

// ─── 分区 ──────────────────────────────────────

internal data class Section(
    val page: JuryPage,
    val label: String,
    val icon: ImageVector,
    val tint: Color,
    val lockedReason: String?,
    val badge: Int = 0,
)
