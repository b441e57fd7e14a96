/*
 * Shows one fixed line of small hint text in the theme's subtle colour, spaced 6 dp below the
 * element above it.
 */
package ink.kuke.chat.feature.auth

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ink.kuke.chat.ui.theme.KcColors

internal class SubtleHint(
    private val colors: KcColors,
) {
    @Composable
    operator fun invoke() {
        // The text states a 3 to 50 character limit and says the value cannot be changed later.
        // Nothing here enforces either rule.
        Text(
            text = "3–50 个字符，之后不能修改。",
            color = colors.subtle,
            fontSize = 12.sp,
            style = lineStyle(18f),
            modifier = Modifier.padding(top = 6.dp),
        )
    }
}
