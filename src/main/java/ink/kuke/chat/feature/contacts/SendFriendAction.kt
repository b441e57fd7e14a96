package ink.kuke.chat.feature.contacts

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import ink.kuke.chat.core.model.User

import kotlinx.coroutines.CoroutineScope

// 搜索到的用户直接发好友申请。
internal class SendFriendAction(private val user: User, private val scope: CoroutineScope, private val working: MutableState<Boolean>, private val social: SocialApi, private val friendResult: SnapshotStateMap<Long, String>, private val pendingFriendIds: MutableState<Set<Long>>) : () -> Unit { override fun invoke() { sendFriend(scope, working, social, friendResult, pendingFriendIds, user) }
 }
