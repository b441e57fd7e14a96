package ink.kuke.chat.feature.gifts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcTheme

// UnboundView is the card that explains that gifts need a bound CCW account and offers
// the cancel and bind buttons.
@Composable
private fun UnboundView(onCancel: () -> Unit, onBind: () -> Unit) {
    val c = KcTheme.colors
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 14.dp)) {
        // Clip must come before background so the gold tint takes the rounded corners, and the
        // final padding sits inside the tinted area.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(GiftColors.gold.copy(alpha = 0.12f))
                .padding(14.dp),
        ) {
            KcIcon(KcIcons.wallet, tint = GiftColors.gold, size = 22.dp)
            Column(Modifier.padding(start = 12.dp)) {
                Text("绑定 CCW 账号后才能送礼物", color = c.text, style = KcTheme.type.rowTitle, fontWeight = FontWeight.W600)
                Text(
                    "礼物是用金币送的：你在 CCW 给 KukeChat 官方作品投过多少币，这里就有多少，按绑定的 CCW 账号核实。绑定之后，以前投过的也算数。",
                    color = c.muted, style = KcTheme.type.secondary, modifier = Modifier.padding(top = 4.dp),
                )
            }
        }
        // Weights 1 and 1.6 split the width left after the 10dp gap, so cancel gets about 38% and
        // bind about 62%, keeping the bind action the wider target.
        Row(modifier = Modifier.padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Cancel is drawn unhighlighted so only bind shows as the primary action.
            GiftButton("取消", modifier = Modifier.weight(1f), highlighted = false, onClick = onCancel)
            GiftButton("去绑定 CCW 账号", modifier = Modifier.weight(1.6f), onClick = onBind)
        }
    }
}
