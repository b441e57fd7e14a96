/*
 * Draws one row under the login form: a muted note on the left and an accent "忘记密码？" link after
 * it. Tapping the link only sets forgot to true; the caller that owns forgot decides what that
 * flag opens and when to clear it.
 */
package ink.kuke.chat.feature.auth

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ink.kuke.chat.ui.theme.KcColors

/**
 * 说明文字 + “忘记密码？”入口。
 */
internal class LoginForgotRow(
    val colors: KcColors,
    val forgot: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            Modifier.fillMaxWidth().padding(top = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the note all the width the link does not use, so a long note wraps
            // instead of pushing the link off the row.
            Text(
                "登录后会自动保存登录状态", Modifier.weight(1f),
                color = colors.muted, fontSize = 12.5.sp, style = lineStyle(18.75f),
            )
            // clickable is applied before padding, so the 12.dp start gap is part of the tap area.
            // Size and lineStyle match the note so the two texts line up.
            Text(
                "忘记密码？",
                Modifier.clickable { forgot.value = true }.padding(start = 12.dp),
                color = colors.accent, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold,
                style = lineStyle(18.75f),
            )
        }
    }
}
