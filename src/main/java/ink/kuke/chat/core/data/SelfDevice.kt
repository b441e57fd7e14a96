/*
 * Tells whether a self-chat message came from a non-phone client by reading a string device field
 * from its metadata. Missing metadata, a missing or non-primitive field, or JSON null counts as
 * this phone.
 */
package ink.kuke.chat.core.data

import ink.kuke.chat.core.model.Message
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** 自聊（「我的电脑」）里消息的来源端：metadata.device 记着发出它的客户端平台。 */
object SelfDevice {
    /** 由手机以外的端（电脑等）发出；"android"、"ios" 算手机，没有 device 的算本机。 */
    fun fromOtherDevice(message: Message): Boolean {
        val device = (message.metadata?.get("device") as? JsonPrimitive)?.contentOrNull ?: return false
        return device != "android" && device != "ios"
    }
}
