/*
 * Fixed registry of navigation entries in their default order, where contacts and feed have no
 * route. Icons are lambdas, so KcIcons is read only when an icon is requested.
 */
package ink.kuke.chat.feature.settings

import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.shell.AnnouncementsRoute
import ink.kuke.chat.ui.shell.BotsRoute
import ink.kuke.chat.ui.shell.FavoritesRoute
import ink.kuke.chat.ui.shell.HomeRoute
import ink.kuke.chat.ui.shell.JuryRoute
import ink.kuke.chat.ui.shell.LevelRoute
import ink.kuke.chat.ui.shell.RankingRoute
import ink.kuke.chat.ui.shell.ShopRoute
import ink.kuke.chat.ui.shell.TasksRoute
import ink.kuke.chat.ui.shell.TeamupRoute

/** 全部导航入口。 */
object NavFeatures {
    val all: List<NavFeature> = listOf(
        NavFeature("contacts", "联系人", null) { KcIcons.contacts },
        NavFeature("feed", "动态", null) { KcIcons.feed },
        NavFeature("teamup", "组队中心", TeamupRoute) { KcIcons.users },
        NavFeature("tasks", "任务", TasksRoute) { KcIcons.listChecks },
        NavFeature("bots", "机器人", BotsRoute) { KcIcons.bot },
        NavFeature("jury", "风纪", JuryRoute) { KcIcons.scale },
        NavFeature("shop", "商店", ShopRoute) { KcIcons.store },
        NavFeature("home", "主页", HomeRoute) { KcIcons.home },
        NavFeature("favorites", "收藏", FavoritesRoute) { KcIcons.bookmark },
        NavFeature("announcements", "公告", AnnouncementsRoute) { KcIcons.announcement },
        NavFeature("level", "账号等级", LevelRoute) { KcIcons.star },
        NavFeature("ranking", "排行榜", RankingRoute) { KcIcons.trophy },
    )
    /**
     * The ids of all in declaration order, so the list starts with contacts and then feed.
     */
    val defaultOrder: List<String> = all.map { it.id }
    /**
     * Linear scan that returns null for an unknown id and the first match if an id repeats.
     */
    fun byId(id: String): NavFeature? = all.firstOrNull { it.id == id }
}
