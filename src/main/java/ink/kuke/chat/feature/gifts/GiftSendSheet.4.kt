package ink.kuke.chat.feature.gifts

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcTheme

/**
 * Card showing the chosen gift recipient, or a prompt to pick one when none is set.
 * The card is clickable only when [onPicker] is given.
 */
@Composable
internal fun RecipientCard(recipient: GiftRecipient?, onPicker: (() -> Unit)?) {
    val c = KcTheme.colors
    val type = KcTheme.type
    // The click handler still needs the safe call: the lambda's type stays nullable there, and
    // enabled only stops clicks from arriving.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(c.panelMuted)
            .clickable(enabled = onPicker != null) { onPicker?.invoke() }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (recipient == null) {
            Box(
                Modifier.size(40.dp).clip(CircleShape).background(GiftColors.roseSoft),
                contentAlignment = Alignment.Center,
            ) {
                KcIcon(KcIcons.userPlus, tint = GiftColors.rose, size = 20.dp)
            }
            // The weight fills the space between icon and chevron, keeping the chevron at the
            // trailing edge.
            Text(
                "选择收礼人",
                modifier = Modifier.padding(start = 12.dp).weight(1f),
                color = GiftColors.rose,
                style = type.rowTitle,
            )
            KcIcon(KcIcons.chevron, tint = c.subtle, size = 18.dp)
        } else {
            Avatar(recipient.avatarUrl, recipient.name, recipient.id, size = 40.dp)
            // weight(1f) gives this column the leftover width, so a long name is cut to one line
            // with an ellipsis instead of pushing the birthday chip and change link off the row.
            Column(Modifier.padding(start = 12.dp).weight(1f)) {
                Text("送给", color = c.muted, style = type.caption)
                Text(
                    recipient.name,
                    color = c.text,
                    fontWeight = FontWeight.W600,
                    style = type.rowTitle,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            if (recipient.birthday) {
                BirthdayChip(Modifier.padding(start = 6.dp))
            }
            // The change link and its chevron appear only when a picker exists, so the card never
            // shows an affordance it cannot act on.
            if (onPicker != null) {
                Text(
                    "换一个人",
                    modifier = Modifier.padding(start = 8.dp),
                    color = GiftColors.rose,
                    style = type.caption,
                    fontWeight = FontWeight.W600,
                )
                KcIcon(
                    KcIcons.chevron,
                    tint = GiftColors.rose.copy(alpha = 0.7f),
                    size = 14.dp,
                )
            }
        }
    }
}
