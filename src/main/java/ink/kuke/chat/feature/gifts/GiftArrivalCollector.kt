/*
 * Plays gift effects for fresh gift messages among the last 12 each time any value is emitted,
 * ignoring the emitted pair, while the shared seen set plays each message id at most once.
 */
package ink.kuke.chat.feature.gifts

import ink.kuke.chat.core.model.Message
import ink.kuke.chat.core.ui.parseInstant

import java.time.Duration
import java.time.Instant

import kotlinx.coroutines.flow.FlowCollector

private class GiftArrivalCollector(
    private val messages: List<Message>,
    private val seen: HashSet<Long>,
    private val stage: GiftStage,
) : FlowCollector<Pair<Long, Int>> {
    override suspend fun emit(value: Pair<Long, Int>) {
        val now = Instant.now()
        for (m in messages.takeLast(12)) {
            if (m.type != "gift" || !seen.add(m.id)) continue
            val created = parseInstant(m.createdAt)
            // Gifts with an unparseable time or more than 60 seconds off in either direction stay
            // in seen, so they never play later.
            if (created == null || Duration.between(created, now).abs().seconds > 60) continue
            giftEffectOf(m)?.let(stage::play)
        }
    }
}
