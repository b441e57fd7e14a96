package ink.kuke.chat.feature.groupplus

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ink.kuke.chat.ui.components.pressScale
import ink.kuke.chat.ui.components.rememberInteraction
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.theme.KcTheme

@Composable
fun GroupPlusScreen(gid: Long, nav: AppNav) {
    var errorText by remember { mutableStateOf<String?>(null) }
    var purchaseIntent by remember { mutableStateOf<PurchaseIntent?>(null) }
    var donePurchase by remember { mutableStateOf<PurchaseDone?>(null) }
    var overlayOpen by remember { mutableStateOf(false) }

    // 浮层打开时,返回先关闭浮层;否则退出本页
    val backOrClose: () -> Unit = remember(nav) {
        {
            // The lambda is remembered only per nav, but it reads overlayOpen through the state
            // delegate when it runs, so it always sees the current value rather than the one at
            // creation.
            if (overlayOpen) {
                overlayOpen = false
            } else {
                nav.back()
            }
        }
    }
    // Always enabled, so every system back press on this page is routed through backOrClose.
    BackHandler(onBack = backOrClose)
}

@Composable
private fun PlusPage(
    title: String,
    showTitle: Boolean,
    onBack: () -> Unit,
    trailing: (@Composable () -> Unit)?,
    content: @Composable () -> Unit,
) {
    val c = KcTheme.colors
    val ink = plusInk()
    // 标题随 showTitle 淡入淡出
    val titleAlpha by animateFloatAsState(if (showTitle) 1f else 0f, tween(160), label = "plusTitle")
    Column(Modifier.fillMaxSize().background(c.panel), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .height(56.dp)
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // One interaction source feeds both pressScale and clickable, so the scale follows the
            // real press; indication is null, leaving the scale as the only feedback.
            val backSrc = rememberInteraction()
            Box(
                Modifier
                    .size(44.dp)
                    .pressScale(backSrc, 0.90f)
                    .clip(CircleShape)
                    .clickable(interactionSource = backSrc, indication = null, onClick = onBack),
                contentAlignment = Alignment.Center,
            ) {
                KcIcon(KcIcons.chevronLeft, ink.ink, size = 24.dp, contentDescription = "返回")
            }
            // Weight 1 takes the leftover width, keeping trailing pinned at the right edge; long
            // titles ellipsize on one line.
            Text(
                title,
                Modifier
                    .weight(1f)
                    .alpha(titleAlpha),
                color = ink.ink,
                style = KcTheme.type.title,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (trailing != null) trailing()
        }
        // 标题栏分隔线:与标题同步淡入淡出
        Box(Modifier.fillMaxWidth().height(1.dp).alpha(titleAlpha).background(ink.line))
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) { content() }
    }
}

@Composable
private fun PlusTextAction(label: String, onClick: () -> Unit) {
    val ink = plusInk()
    // Padding order matters: the outer 8dp end gap sits outside the clickable area, while the
    // inner padding enlarges the touch target inside the clip.
    Text(
        label,
        Modifier
            .padding(end = 8.dp)
            .clip(RoundedCornerShape(50))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        color = ink.sub,
        fontSize = 13.5.sp,
        fontWeight = FontWeight.W500,
    )
}
