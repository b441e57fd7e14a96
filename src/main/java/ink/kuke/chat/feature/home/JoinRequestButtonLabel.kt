/*
 * Shows one of two fixed labels in a row, picking the first while busy is true and the second
 * otherwise.
 */
package ink.kuke.chat.feature.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.JoinRequestButtonLabel(
    busy: Boolean,
) {
    Text(if (busy) {
        "\u63d0\u4ea4\u4e2d\u2026"
    } else {
        "\u63d0\u4ea4\u7533\u8bf7"
    })
}
