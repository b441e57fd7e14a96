/*
 * Draws a full-width list footer with the text "加载中…", 12 dp of padding and centred 12 sp text in
 * the faint colour of the given PlusInk.
 */
package ink.kuke.chat.feature.groupannouncement

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ink.kuke.chat.feature.groupplus.PlusInk

private class LoadingFooter(private val k: PlusInk) {
    @Composable
    fun LazyItemScope.Content() {
        Text(
            "加载中…",
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            color = k.faint,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
        )
    }
}
