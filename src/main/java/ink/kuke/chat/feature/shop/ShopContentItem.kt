package ink.kuke.chat.feature.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.feature.settings.Loader
import ink.kuke.chat.feature.settings.PrimaryButton
import ink.kuke.chat.feature.settings.SettingsLoadState
import ink.kuke.chat.feature.settings.SettingsPage
import ink.kuke.chat.feature.settings.openExternal
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.shell.SettingsPageRoute
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

import kotlinx.coroutines.CoroutineScope

@Composable
private fun ShopContent(
    shop: ShopOverview,
    state: SettingsLoadState,
    nav: AppNav,
    colors: KcColors,
    type: KcType,
    graph: AppGraph,
    scope: CoroutineScope,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    loader: Loader<ShopOverview>,
) {
    // The context is read here in composable scope because LocalContext can't be read inside the
    // click lambda that calls openExternal.
    val context = LocalContext.current
    // 刷新进行中时禁用刷新按钮。
    var refreshing by remember { mutableStateOf(false) }
    // This holds the last refresh failure message shown under the banner; null means none.
    var refreshError by remember { mutableStateOf<String?>(null) }
    // 刷新节流用的时间点，交给 refreshBalance 维护。
    var readyAt by remember { mutableLongStateOf(0L) }

    // 距「可再刷新」还剩几秒（0 = 可刷新）。
    var cooldown by remember { mutableIntStateOf(0) }
    // Keyed on retryAfterSeconds, so the countdown restarts only when a load brings a different
    // value; a reload with the same value leaves the running count alone. For example, 30 gives
    // thirty one-second ticks, and the refresh button unlocks when it reaches 0.
    LaunchedEffect(shop.balance.retryAfterSeconds) {
        cooldown = shop.balance.retryAfterSeconds
        // The loop runs only while the count is positive, so 0 means no wait at all.
        while (cooldown > 0) {
            kotlinx.coroutines.delay(1000)
            cooldown -= 1
        }
    }
    // This reads the state during composition, so each tick recomposes the button label and its
    // enabled flag together.
    val wait = cooldown

    // The retry action is passed only in the Error state; otherwise SettingsPage gets null.
    SettingsPage(
        title = "商店",
        onBack = onBack,
        onRetry = if (state is SettingsLoadState.Error) onRetry else null,
    ) {
        // The whole page is one lazy item, so the banner and notes scroll together.
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            item {
                val balance = shop.balance
                if (!balance.bound) {
                    // 没绑定：引导去绑定，绑好了才能买、核实才认得上账号。
                    Column(
                        Modifier
                            .padding(horizontal = 16.dp, vertical = 4.dp)
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(18.dp))
                            .background(Brush.linearGradient(listOf(GoldTop, GoldBottom)))
                            .padding(18.dp),
                    ) {
                        Text(
                            "绑定 CCW 账号后才能购买",
                            style = type.title,
                            color = GoldInk,
                            fontWeight = FontWeight.W700,
                        )
                        Text(
                            "金币是你在 CCW 给 KukeChat 官方作品投出的币，按绑定的 CCW 账号核实；以前投过的也算数。没绑定也可以先逛逛。",
                            style = type.secondary,
                            color = GoldInk.copy(alpha = 0.8f),
                            modifier = Modifier.padding(top = 6.dp),
                        )
                        Spacer(Modifier.height(12.dp))
                        // Binding is done on the security settings page, which this banner can
                        // only navigate to.
                        PrimaryButton(
                            "去绑定 CCW 账号",
                            onClick = { nav.go(SettingsPageRoute("security")) },
                            contentColor = GoldInk,
                            containerColor = Color.White,
                        )
                    }
                } else {
                    // 已绑定：金币余额横幅 + 核实按钮 + 来源说明。
                    Column(
                        Modifier
                            .padding(horizontal = 16.dp, vertical = 4.dp)
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(18.dp))
                            .background(Brush.linearGradient(listOf(GoldTop, GoldBottom)))
                            .padding(18.dp),
                    ) {
                        Text("金币余额", style = type.caption, color = GoldInk.copy(alpha = 0.75f))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                formatCoins(balance.balance),
                                color = GoldInk,
                                fontSize = 36.sp,
                                fontWeight = FontWeight.W800,
                                modifier = Modifier.weight(1f),
                            )
                            Box(
                                Modifier
                                    .size(40.dp)
                                    .clip(CircleShape)
                                    .background(Color.White.copy(alpha = 0.45f)),
                                contentAlignment = Alignment.Center,
                            ) {
                                KcIcon(KcIcons.wallet, GoldInk, size = 22.dp)
                            }
                        }
                        Text(
                            "累计投币 ${formatCoins(balance.donated)} · 已花 ${formatCoins(balance.spent)}${balanceExtras(balance)} · ${verifiedLabel(balance.verifiedAt)}",
                            style = type.caption,
                            color = GoldInk.copy(alpha = 0.8f),
                            modifier = Modifier.padding(top = 4.dp),
                        )
                        Row(
                            Modifier.padding(top = 14.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // Clicks are accepted only when no refresh is running and the
                            // countdown is exactly 0. Delegated state can't be passed by
                            // reference, so refreshBalance gets the current wait plus setter
                            // lambdas for refreshing, the error and readyAt.
                            Box(
                                Modifier
                                    .weight(1f)
                                    .heightIn(min = 44.dp)
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(Color.White.copy(alpha = 0.5f))
                                    .clickable(enabled = !refreshing && wait == 0, onClick = {
                                        refreshBalance(wait, scope, { refreshing = it }, { refreshError = it }, graph, loader, { readyAt = it })
                                    }),
                                contentAlignment = Alignment.Center,
                            ) {
                                // 刷新中、冷却中各有提示，否则可点刷新。
                                Text(
                                    when { refreshing -> "核实中…"; wait > 0 -> "$wait 秒后可刷新"; else -> "刷新余额" },
                                    color = GoldInk,
                                    fontWeight = FontWeight.W600,
                                    style = type.rowTitle,
                                )
                            }
                            // Only a URL starting with "http" (https included) enables the donate
                            // button; a null URL counts as not ready.
                            val donateReady = shop.donateUrl?.startsWith("http") == true
                            // When not ready, the button is dimmed to 0.35 alpha and its click is
                            // disabled, so the empty-string fallback in onClick is never opened.
                            Box(
                                Modifier
                                    .weight(1f)
                                    .heightIn(min = 44.dp)
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(GoldInk.copy(alpha = if (donateReady) 1f else 0.35f))
                                    .clickable(
                                        enabled = donateReady,
                                        onClick = { openExternal(context, shop.donateUrl ?: "") },
                                    ),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text("去投币", color = Color.White, fontWeight = FontWeight.W600, style = type.rowTitle)
                            }
                        }
                    }
                    Column(Modifier.padding(horizontal = 20.dp, vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // stale：上次核实没成功，显示的是之前的余额。
                        if (balance.stale) Text(
                            "上次向 CCW 核实没有成功，这里显示的是之前的余额，可能不是最新的。过一会儿再刷新。",
                            style = type.caption, color = colors.warn,
                        )
                        // A null value shows no error row. Only refreshBalance sets it, so a
                        // message stays until that callback changes it.
                        refreshError?.let {
                            Text(it, style = type.caption, color = colors.danger)
                        }
                        val donateUrl = shop.donateUrl
                        // This test differs from donateReady. A non-blank URL that doesn't start
                        // with "http" shows the how-to text below while the donate button stays
                        // disabled.
                        if (donateUrl.isNullOrBlank()) {
                            Text("暂时不能充值：服务端还没有配置投币的官方作品。", style = type.caption, color = colors.warn)
                        } else {
                            Text(
                                "金币怎么来：点「去投币」打开 KukeChat 官方作品页，投币后回来点「刷新余额」。币只用来换这里的装扮，没有现金价值。",
                                style = type.caption,
                                color = colors.muted,
                            )
                        }
                    }
                }
            }
        }
    }
}
