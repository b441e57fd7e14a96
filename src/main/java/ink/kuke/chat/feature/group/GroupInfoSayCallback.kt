package ink.kuke.chat.feature.group

import android.content.Context
import ink.kuke.chat.feature.chat.toast

/**
 * 群信息各处操作的统一响应回调：把收到的消息 toast 出来；null（操作成功）不提示。
 */
fun GroupInfoSayCallback(context: Context): (String?) -> Unit = { m: String? -> if (m != null) toast(context, m) }
