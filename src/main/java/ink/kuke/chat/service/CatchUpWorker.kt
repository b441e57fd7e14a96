package ink.kuke.chat.service

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import ink.kuke.chat.KukeApp
import ink.kuke.chat.core.realtime.ConnectionState
import java.util.concurrent.TimeUnit

/**
 * Belt-and-braces: a fifteen-minute periodic sync that posts anything that arrived while the socket
 * was down, then restarts the long-lived [RealtimeService].
 *
 * This is **not** the thing that makes the app an IM. The foreground [RealtimeService] is.
 */
class CatchUpWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val graph = (applicationContext as KukeApp).graph
        // With no session in memory or on disk there is nobody to sync for, so this reports
        // success rather than retrying.
        val session = graph.session.session.value ?: graph.session.load() ?: return Result.success()

        // If the socket is up it already delivers messages as they happen; nothing to catch up on.
        if (graph.realtime.state.value == ConnectionState.Connected) return Result.success()

        // The socket being down is the whole reason this worker exists, so it can not be the
        // only way a message gets found.
        graph.conversations.refresh().onFailure { return Result.retry() }.onSuccess { all ->
            val mine = session.user.id
            // Each conversation is checked on its own, so a stale or failed entry only skips that
            // one.
            for (conversation in all) {
                val last = conversation.lastMessage ?: continue
                // A conversation the user has already read is never notified, even if its newest
                // message has not been shown yet.
                if (conversation.unreadCount <= 0) continue
                // Something this device has already told the user about is not news.
                if (last.id <= notifiedUpTo(applicationContext, conversation.id)) continue
                if (!Notifier.shouldNotify(conversation, last, mine, null, false)) continue
                Notifier.showMessage(applicationContext, conversation, last, mine, conversation.unreadCount)
                // This is recorded only after the notification is posted, so later runs skip this
                // message.
                markNotified(applicationContext, conversation.id, last.id)
            }
        }
        // Reached only after a successful refresh, because a failed refresh has already returned a
        // retry.
        RealtimeService.start(applicationContext)
        return Result.success()
    }

    companion object {
        /**
         * Scheduling is unique under this name, and KEEP keeps an existing schedule, so repeated
         * schedule calls do not restart the fifteen-minute period.
         */
        private const val NAME = "kukechat-catch-up"
        private const val PREFS = "notified_up_to"

        fun schedule(context: Context) {
            // Fifteen minutes is WorkManager's minimum periodic interval. Runs wait until a
            // network is connected.
            val request =
                PeriodicWorkRequestBuilder<CatchUpWorker>(15, TimeUnit.MINUTES)
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .build()
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(NAME)
            // Clearing the marks means the next session can notify again for messages that are
            // still unread.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
        }

        /**
         * Records the newest message notified for a conversation, so it is not notified again.
         */
        fun markNotified(
            context: Context,
            conversationId: Long,
            messageId: Long,
        ) {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // The mark only moves forward. An equal or lower id is ignored, which relies on
            // message ids growing over time.
            if (prefs.getLong(conversationId.toString(), 0L) < messageId) {
                prefs.edit().putLong(conversationId.toString(), messageId).apply()
            }
        }

        /**
         * Returns 0 when nothing is recorded, so any positive message id counts as new.
         */
        private fun notifiedUpTo(
            context: Context,
            conversationId: Long,
        ): Long =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getLong(conversationId.toString(), 0L)
    }
}
