package ink.kuke.chat.feature.settings

import androidx.compose.ui.graphics.vector.ImageVector

/** 导航入口。route=null 表示没有路由（联系人/动态）。 */
class NavFeature(val id: String, val label: String, val route: Any?, val icon: () -> ImageVector)
