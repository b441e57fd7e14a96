package ink.kuke.chat.feature.space

import android.content.Context
import ink.kuke.chat.feature.settings.ToastState
import kotlinx.coroutines.CoroutineScope

/** Runs the drawer action with the captured context, id, toast state and scope. */
internal class DrawerAction(
    private val context: Context,
    private val id: Long,
    private val state: ToastState,
    private val scope: CoroutineScope,
) : () -> Unit {
    /**
     * Each call reruns runDrawerAction with the same captured context, id, state and scope.
     */
    override fun invoke() = runDrawerAction(context, id, state, scope)
}
