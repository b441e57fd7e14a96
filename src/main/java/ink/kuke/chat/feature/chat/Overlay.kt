/*
 * Models each chat-screen popup as one sealed type, so an exhaustive when can handle every case;
 * the objects carry no data, and the data classes carry what their popup needs, such as message
 * ids, a poll or a message.
 */
package ink.kuke.chat.feature.chat

import ink.kuke.chat.core.model.Message

/** 聊天页上的弹出层 —— 同一时刻开一个。 */
sealed interface Overlay {
    data object SelfInfo : Overlay
    data object More : Overlay
    data object Bookmarks : Overlay
    data object Featured : Overlay
    data object Search : Overlay
    data object RedPacketSend : Overlay
    /** 转发:消息 id 列表。 */
    data class Forward(val ids: List<Long>) : Overlay
    data class RedPacket(val meta: RedPacketMeta) : Overlay
    data object GiftSend : Overlay
    data object PokePick : Overlay
    data object PollCreate : Overlay
    /** 投票的投票者列表。 */
    data class Voters(val poll: PollData) : Overlay
    /** 举报。 */
    data class Report(val target: ReportTarget) : Overlay
    /**
     * Carries the whole Message rather than its id.
     */
    data class Bundle(val message: Message) : Overlay
    /** 清空确认。 */
    data object ConfirmClear : Overlay
}
