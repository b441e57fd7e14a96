package ink.kuke.chat.feature.groupplus

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ink.kuke.chat.core.net.userMessage

internal const val PLUS_RECORD_PAGE_SIZE: Int = 10

@Composable
private fun RecordsView(api: GroupPlusApi, conversationId: Long) {
    val ink = plusInk()
    var offset by remember { mutableIntStateOf(0) }
    var retry by remember { mutableIntStateOf(0) }
    var page by remember { mutableStateOf<PlusRecordsPage?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Keyed on retry as well as offset, so the retry button re-runs the same request. The old page
    // is kept while the next one loads, so it stays on screen until the new result arrives.
    LaunchedEffect(conversationId, offset, retry) {
        error = null
        runCatching { api.records(conversationId, PLUS_RECORD_PAGE_SIZE, offset) }
            .onSuccess { page = it }
            .onFailure { error = it.userMessage() }
    }
    Column(Modifier.fillMaxSize()) {
        Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())) {
            // A local copy is needed because a delegated var cannot be smart-cast.
            val current = page
            // The full-screen error and retry button appear only before any page has loaded.
            if (error != null && current == null) {
                Column(Modifier.fillMaxWidth().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(error!!, color = ink.bad, fontSize = 13.5.sp, textAlign = TextAlign.Center)
                    PlusButton("重试", { retry++ }, Modifier.padding(top = 14.dp), height = 36.dp)
                }
            } else if (current == null) {
                Text("加载中…", modifier = Modifier.fillMaxWidth().padding(vertical = 40.dp),
                    color = ink.sub, fontSize = 13.5.sp, textAlign = TextAlign.Center)
            } else if (current.items.isEmpty()) {
                Text("还没有购买记录。", modifier = Modifier.fillMaxWidth().padding(vertical = 40.dp),
                    color = ink.sub, fontSize = 13.5.sp, textAlign = TextAlign.Center)
            } else {
                current.items.forEachIndexed { index, record ->
                    RecordRow(record)
                    // Dividers go between rows only, never after the last one.
                    if (index < current.items.lastIndex) Box(
                        Modifier.padding(start = 20.dp).fillMaxWidth().height(1.dp).background(ink.line),
                    )
                }
            }
            // If a later page fails, the last loaded page stays visible and this short error shows
            // under it.
            if (error != null && page != null) Text(error!!, modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp), color = ink.bad, fontSize = 12.5.sp)
        }
        // 底部分页条
        val current = page
        // The pager is hidden when everything fits on one page.
        if (current != null && current.total > PLUS_RECORD_PAGE_SIZE) {
            Box(Modifier.fillMaxWidth().height(1.dp).background(ink.line))
            Row(
                Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 20.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Shows the 1-based range, capped at total. For example, offset 20 and total 23
                // gives "21–23 / 23".
                Text("${offset + 1}–${minOf(offset + PLUS_RECORD_PAGE_SIZE, current.total)} / ${current.total}",
                    modifier = Modifier.weight(1f), color = ink.sub, fontSize = 12.5.sp)
                PlusButton("上一页", { offset = maxOf(0, offset - PLUS_RECORD_PAGE_SIZE) }, enabled = offset > 0, height = 34.dp)
                // Enabled only while a further item exists. With total 20 and offset 10, 20 < 20
                // is false, so the button is disabled.
                PlusButton("下一页", { offset += PLUS_RECORD_PAGE_SIZE }, enabled = offset + PLUS_RECORD_PAGE_SIZE < current.total, height = 34.dp)
            }
        }
    }
}
