package ink.kuke.chat.ui.shell

import kotlinx.serialization.Serializable

/** 商店页路由。 */
@Serializable
data object ShopRoute
