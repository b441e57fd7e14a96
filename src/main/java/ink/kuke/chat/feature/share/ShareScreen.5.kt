package ink.kuke.chat.feature.share

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import ink.kuke.chat.feature.groupplus.PlusButton
import ink.kuke.chat.feature.groupplus.plusInk
import ink.kuke.chat.ui.theme.KcTheme

@Composable
private fun SendBar(model: ShareModel, function: (ShareOutcome) -> Unit) {
    val ink = plusInk(); val type = KcTheme.type
    Column(
        Modifier
            .fillMaxWidth()
            .background(KcTheme.colors.panel)
            .imePadding()
            .navigationBarsPadding(),
    ) {
        Box(Modifier.fillMaxWidth().height(1.dp).background(ink.line))
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the field all width left beside the button; the 23.dp radius is
            // half the 46.dp minimum height, so it is a pill at minimum size.
            Box(
                Modifier
                    .weight(1f)
                    .heightIn(min = 46.dp)
                    .clip(RoundedCornerShape(23.dp))
                    .background(ink.wash2)
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The placeholder sits in the same Box beneath the field and shows only while the
                // note is empty.
                if (model.note.isEmpty()) {
                    Text("留言（可选）", style = type.secondary, color = ink.faint)
                }
                BasicTextField(
                    value = model.note,
                    onValueChange = { if (it.length <= 500) model.note = it },
                    textStyle = type.secondary.copy(color = ink.ink),
                    cursorBrush = SolidColor(ink.ink),
                    maxLines = 4,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            val n = model.selected.size
            // The sending state outranks the count, and the count appears only when more than one
            // chat is selected.
            val label = when { model.sending -> "准备中…"; n > 1 -> "发送（$n）"; else -> "发送" }
            PlusButton(label, { model.send(function) }, Modifier.padding(start = 10.dp), enabled = model.canSend)
        }
        // The hint shows only while nothing is selected, animating in and out.
        AnimatedVisibility(
            model.selected.isEmpty(),
            enter = fadeIn() + expandVertically(),
            exit = fadeOut() + shrinkVertically(),
        ) {
            Text(
                "选择要发送的聊天，可以多选",
                modifier = Modifier.padding(start = 20.dp, bottom = 10.dp),
                style = type.caption,
                color = ink.faint,
            )
        }
    }
}
