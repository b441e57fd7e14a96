/*
 * Posts and clears the app's Android notifications for incoming chat messages, and builds the
 * ongoing notification for the background connection. On API 26 and later, ensureChannels must run
 * before anything is posted, because the builders name channels that only exist once it has run. A
 * caller first filters a message through shouldNotify, then calls showMessage, which checks
 * canPost itself. Each message notification is keyed by the tag plus the conversation id narrowed
 * to Int. That key lets showMessage replace and cancel remove one conversation's entry, and the
 * same number is the PendingIntent request code.
 */
package ink.kuke.chat.service

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import ink.kuke.chat.MainActivity
import ink.kuke.chat.R
import ink.kuke.chat.core.model.Conversation
import ink.kuke.chat.core.model.Message
import ink.kuke.chat.core.ui.messagePreview

/** 系统通知：新消息一条会话一条，前台服务常驻一条（id 1）。 */
object Notifier {
    const val CHANNEL_MESSAGES = "messages"
    const val CHANNEL_SERVICE = "realtime"
    /**
     * The tag gives message notifications their own id space, so a conversation id cannot replace
     * an untagged notification that happens to have the same number.
     */
    private const val TAG_MESSAGE = "conversation"

    fun ensureChannels(context: Context) {
        // Channels exist only from API 26. Below that, the builders ignore the channel id, and
        // importance comes from the priority set on each notification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java)
        // Creating a channel whose id already exists does not reset an importance the user has
        // changed, so calling this on every start is harmless.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_MESSAGES, "新消息", NotificationManager.IMPORTANCE_HIGH),
        )
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_SERVICE, "后台连接", NotificationManager.IMPORTANCE_MIN),
        )
    }

    fun canPost(context: Context): Boolean {
        // From API 33, POST_NOTIFICATIONS is a runtime permission; without it, anything posted is
        // dropped.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return false
        // This also catches the user turning notifications off in system settings.
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    /** 自己发的、已撤回的、免打扰的、正开着的会话里的消息都不提醒。 */
    fun shouldNotify(
        conversation: Conversation,
        message: Message,
        selfUserId: Long,
        visibleConversationId: Long?,
        appResumed: Boolean,
    ): Boolean = when {
        // The first matching branch decides.
        message.senderId == selfUserId -> false
        message.isRecalled -> false
        conversation.quiet -> false
        // Both conditions must hold: if the app is in the background with this conversation still
        // open, a notification is still shown.
        appResumed && visibleConversationId == conversation.id -> false
        else -> true
    }

    /**
     * unread sets the badge number and the subtext; for example, 3 gives "3 条未读", while 1 gives no
     * subtext.
     */
    fun showMessage(context: Context, conversation: Conversation, message: Message, selfUserId: Long, unread: Int) {
        if (!canPost(context)) return
        // SINGLE_TOP hands the intent to a MainActivity that is already on top instead of stacking
        // a new one; the extra names the conversation to open.
        val open = Intent(context, MainActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("kukechat_conversation_id", conversation.id)
        // A distinct request code per conversation keeps each PendingIntent separate. With
        // UPDATE_CURRENT, sharing a code would overwrite another conversation's extra. Android 12
        // and later require FLAG_IMMUTABLE or FLAG_MUTABLE.
        val pending = PendingIntent.getActivity(
            context, conversation.id.toInt(), open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val preview = messagePreview(message)
        // Group chats prefix the sender, for example "sender: preview"; direct chats show only the
        // preview.
        val text = if (conversation.isGroup) "${message.senderName}: $preview" else preview
        val notification = NotificationCompat.Builder(context, CHANNEL_MESSAGES)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(conversation.name())
            .setContentText(text)
            .setNumber(unread)
            .setSubText(if (unread > 1) "$unread 条未读" else null)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        // runCatching absorbs exceptions from notify, for example a permission revoked between
        // canPost and this call.
        runCatching { NotificationManagerCompat.from(context).notify(TAG_MESSAGE, conversation.id.toInt(), notification) }
    }

    fun cancel(context: Context, conversationId: Long) {
        // This must use the same tag and Int id as showMessage, or nothing matches.
        NotificationManagerCompat.from(context).cancel(TAG_MESSAGE, conversationId.toInt())
    }

    fun cancelAll(context: Context) {
        // This removes every notification the app posted, not only the tagged message ones.
        NotificationManagerCompat.from(context).cancelAll()
    }

    /**
     * Builds but does not post; the caller posts it. The request code 0 and the intent without
     * extras just open the app.
     */
    fun serviceNotification(context: Context, text: String): Notification {
        val open = PendingIntent.getActivity(
            context, 0, Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(context, CHANNEL_SERVICE)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("KukeChat")
            .setContentText(text)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setContentIntent(open)
            .build()
    }
}
