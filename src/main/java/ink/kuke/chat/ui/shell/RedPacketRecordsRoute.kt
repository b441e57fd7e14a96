package ink.kuke.chat.ui.shell

import kotlinx.serialization.Serializable

/** 红包记录页路由。 */
@Serializable
data object RedPacketRecordsRoute
