package ink.kuke.chat.ui.components

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Animated content for a count badge; counts above 99 are shown as "99+". */
internal val NavigationBarItemBadgeContent: @Composable AnimatedContentScope.(Int) -> Unit = { count ->
    val label = if (count > 99) "99+" else count.toString()
    Text(text = label, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.W600, lineHeight = 18.sp)
}
