package ink.kuke.chat.ui.shell

import kotlinx.serialization.Serializable

/** 排行榜页路由。 */
@Serializable
data object RankingRoute
