/*
 * Hosts the signed-in app's navigation and the layers drawn over it. A NavHost starting at
 * TabsRoute registers every route type through page, so each screen is wrapped in PopRound and
 * rendered by a page object or content function that gets graph, and sometimes controller or
 * appNav. Forward navigation slides the new page in from the right edge while the old page drifts
 * left. Pops write the entry ids into BackFx. The back arrow and the global overlays are composed
 * after the NavHost in the same Box, so they draw above whichever page is showing.
 */
package ink.kuke.chat.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable

import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.feature.birthday.BirthdayCelebration
import ink.kuke.chat.feature.gifts.GiftToastHost
import ink.kuke.chat.feature.user.IntimacyCelebrationHost
import ink.kuke.chat.ui.components.NoticeHost
import ink.kuke.chat.ui.components.easeSmooth
import ink.kuke.chat.ui.theme.KcTheme

/** 登录后主壳内容，包含 [NavHost] 与各全局浮层。 */
internal class MainShellContent(
    private val controller: NavHostController,
    private val graph: AppGraph,
    private val appNav: MainShellAppNav,
) {
    /**
     * Must be called from composition. Navigation state lives in controller, so the back stack
     * survives recomposition of this function and is not rebuilt by it.
     */
    @Composable
    fun Content() {
        // Box children draw in call order. The NavHost comes first and is therefore at the bottom,
        // and each later call draws over the ones before it.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Both slide offsets are computed from the full width the animation passes in. With a
            // 1080 px width, the entering page starts at x = 1080 and moves to 0. The leaving page
            // moves to -1080 * 28 / 100 = -302, because integer division truncates. The pop fades
            // only go to 0.999 alpha, so they change nothing visible, but the transition still
            // lasts 320 ms and both entries stay composed for that time.
            NavHost(
                navController = controller,
                startDestination = TabsRoute,
                modifier = Modifier.fillMaxSize().background(KcTheme.colors.list),
                enterTransition = {
                    slideInHorizontally(
                        animationSpec = tween(320, easing = easeSmooth),
                    ) { it }
                },
                // 退出页往左轻移 28%
                exitTransition = {
                    slideOutHorizontally(
                        animationSpec = tween(320, easing = easeSmooth),
                    ) { -it * 28 / 100 }
                },
                // 返回：两页仅做 0.999 的近似不透明淡入淡出，并把两端条目 id 交给 BackFx
                popEnterTransition = {
                    BackFx.enterId = targetState.id
                    fadeIn(animationSpec = tween(320, 0, easing = LinearEasing), initialAlpha = 0.999f)
                },
                popExitTransition = {
                    BackFx.exitId = initialState.id
                    fadeOut(animationSpec = tween(320, 0, easing = LinearEasing), targetAlpha = 0.999f)
                },
            ) {
                // Each destination lambda builds its page object and calls it with the back stack
                // entry. The object is created again whenever this lambda recomposes, so it keeps
                // no state across recompositions unless it saves that state elsewhere.
                page<TabsRoute> { TabsPage(graph, controller)(it) }
                // Among the page classes, only ChatPage also receives controller and appNav, which
                // lets it navigate on its own and use app-level actions.
                page<ChatRoute> { ChatPage(graph, controller, appNav)(it) }
                // 群相关：发群 / 群文件 / 聊天内搜索 / 群信息
                page<GroupPlusRoute> { GroupPlusPage(graph)(it) }
                page<GroupFilesRoute> { GroupFilesPage(graph)(it) }
                page<ChatSearchRoute> { ChatSearchPage(graph)(it) }
                page<GroupInfoRoute> { GroupInfoPage(graph)(it) }
                // This route is drawn from controller and appNav alone. It gets neither graph nor
                // the back stack entry, so it cannot read route arguments.
                page<KeepAliveRoute> { KeepAliveRouteContent(controller, appNav) }
                // 用户页 / 亲密度 / 通知中心
                page<UserRoute> { UserRouteContent(graph, it) }
                // User and intimacy screens are plain content functions that take the entry
                // directly instead of a page object.
                page<IntimacyRoute> { IntimacyRouteContent(graph, it) }
                page<NotificationsRoute> { NotificationsPage(graph)(it) }
                // 通知分类 / 搜索 / 添加朋友 / 创建群聊
                page<NotificationCategoryRoute> { NotificationCategoryPage(graph)(it) }
                page<SearchRoute> { SearchPage(graph)(it) }
                page<AddFriendRoute> { AddFriendPage(graph)(it) }
                page<CreateGroupRoute> { CreateGroupPage(graph)(it) }
                // 拉黑 / 在线用户
                page<BlocksRoute> { BlocksPage(graph)(it) }
                page<OnlineUsersRoute> { OnlineUsersPage(graph)(it) }
                // 社区：帖子详情、发帖、赞列表、话题页
                page<PostRoute> { PostPage(graph)(it) }
                page<ComposePostRoute> { ComposePostPage(graph)(it) }
                page<PostLikesRoute> { PostLikesPage(graph)(it) }
                page<TopicRoute> { TopicPage(graph)(it) }
                // 发现：主页 / 组队 / 组队档案
                page<HomeRoute> { HomePage(graph)(it) }
                page<TeamupRoute> { TeamupPage(graph)(it) }
                page<TeamupProfileRoute> { TeamupProfilePage(graph)(it) }
                // 设置：主页 / 二级页
                page<SettingsRoute> { SettingsPage(graph)(it) }
                page<SettingsPageRoute> { SettingsDetailPage(graph)(it) }
                // 商店 / 红包记录 / 等级 / 排行榜 / 礼物记录
                page<ShopRoute> { ShopPage(graph)(it) }
                page<RedPacketRecordsRoute> { RedPacketRecordsPage(graph)(it) }
                page<LevelRoute> { LevelPage(graph)(it) }
                page<RankingRoute> { RankingPage(graph)(it) }
                page<GiftRecordsRoute> { GiftRecordsPage(graph)(it) }
                // 收藏 / 表情包
                page<FavoritesRoute> { FavoritesPage(graph)(it) }
                page<StickersRoute> { StickerManagerPage(graph)(it) }
                // 公告列表
                page<AnnouncementsRoute> { AnnouncementsPage(graph)(it) }
                // 任务：列表 / 详情
                page<TasksRoute> { TasksPage(graph)(it) }
                page<TaskRoute> { TaskPage(graph)(it) }
                // 群管理：群任务 / 群公告 / 公告详情 / 公告编辑 / 公告确认
                page<GroupTasksRoute> { GroupTasksPage(graph)(it) }
                page<GroupAnnouncementsRoute> { GroupAnnouncementsPage(graph)(it) }
                page<GroupAnnouncementRoute> { GroupAnnouncementPage(graph)(it) }
                page<GroupAnnouncementEditRoute> { GroupAnnouncementEditPage(graph)(it) }
                page<GroupAnnouncementConfirmsRoute> { GroupAnnouncementConfirmsPage(graph)(it) }
                // 邀请码页
                page<InviteRoute> { InvitePage(graph)(it) }
                // 机器人：列表 / 详情 / 陪审
                page<BotsRoute> { BotsPage(graph)(it) }
                page<BotRoute> { BotPage(graph)(it) }
                page<JuryRoute> { JuryPage(graph)(it) }
            }
            // Drawn right after the NavHost, so the arrow sits above every page. The overlays that
            // follow draw above it, and GiftToastHost, added last, is the topmost layer.
            BackArrow()
            // 亲密度升级庆祝浮层
            IntimacyCelebrationHost(graph)
            // 全局实时事件监听
            LiveEvents(graph, appNav)
            // 全局提示浮层
            NoticeHost()
            // 生日庆祝
            BirthdayCelebration(graph)
            // 礼物到账提示
            GiftToastHost(graph)
        }
    }
}

/**
 * Registers the destination of route type [R]. Its page is drawn inside [PopRound], which gives
 * it the predictive-back preview and the pop animation that [BackFx] drives.
 */
private inline fun <reified R : Any> NavGraphBuilder.page(
    noinline content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit,
) = composable<R> { entry -> PopRound(entry) { content(entry) } }
