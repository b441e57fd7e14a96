/*
 * Each Unit signal awaits loadLatest before refreshPendingRedPackets(0L), so the red packet
 * refresh always follows the reload.
 */
package ink.kuke.chat.feature.chat

import kotlinx.coroutines.flow.FlowCollector

/** 每次收到信号时重新加载最新消息，再刷新待领红包。 */
internal class LatestLoadCollector(
    private val controller: ChatController,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        controller.loadLatest()
        controller.refreshPendingRedPackets(0L)
    }
}
