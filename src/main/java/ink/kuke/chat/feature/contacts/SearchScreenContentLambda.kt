/*
 * Packages the search list content as an object implementing Function1<LazyListScope, Unit>, so it
 * can be handed to a lazy list as its content block. Each invocation forwards every stored value
 * plus the receiving scope to searchScreenContent.
 */
package ink.kuke.chat.feature.contacts

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap

import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.model.User
import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

import kotlinx.coroutines.CoroutineScope

/**
 * MutableState and map fields are shared references, so searchScreenContent sees their latest
 * values; the plain Boolean and Int fields are fixed when the instance is built, so changing them
 * needs a new instance.
 */
class SearchScreenContentLambda(private val recommending: Boolean, private val showGroups: Boolean, private val limit: Int, private val showUsers: Boolean, private val hasMore: Boolean, private val type: KcType, private val colors: KcColors, private val keyword: MutableState<String>, private val tab: MutableState<String>, private val groups: MutableState<Load<List<GroupInfo>>>, private val users: MutableState<Load<List<User>>>, private val status: State<NetworkStatus>, private val nav: AppNav, private val working: MutableState<Boolean>, private val user: User, private val friendResult: SnapshotStateMap<Long, String>, private val pendingFriendIds: MutableState<Set<Long>>, private val lastKeyword: MutableState<String?>, private val scope: CoroutineScope, private val social: SocialApi, private val loadingGroups: MutableState<Boolean>, private val loadingUsers: MutableState<Boolean>, private val groupResult: SnapshotStateMap<Long, String>, private val groupWorking: MutableState<Boolean>, private val graph: AppGraph, private val pendingGroupIds: MutableState<Set<Long>>, private val refreshKey: MutableState<Int>) : Function1<LazyListScope, Unit> {
  override fun invoke(listScope: LazyListScope) {
    // Arguments are positional and several share a type, such as the Boolean and
    // MutableState<Boolean> flags, so a reordering would still compile but swap meanings.
    return searchScreenContent(recommending, showGroups, limit, showUsers, hasMore, type, colors, keyword, tab, groups, users, status, nav, working, user, friendResult, pendingFriendIds, lastKeyword, scope, social, loadingGroups, loadingUsers, groupResult, groupWorking, graph, pendingGroupIds, refreshKey, listScope)
  }
}
