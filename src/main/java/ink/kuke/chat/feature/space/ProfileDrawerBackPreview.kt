package ink.kuke.chat.feature.space

import androidx.activity.BackEventCompat
import ink.kuke.chat.ui.shell.BackFx
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow

/** Predictive back: progress drives the drawer preview; closes when the flow completes. */
internal suspend fun collectBackPreview(flow: Flow<BackEventCompat>, state: ProfileDrawerState) {
    BackFx.gesture.value = false
    try {
        // Progress is scaled so 40% of the gesture gives 1.0. For example, 0.2 becomes 0.5.
        flow.collect { e -> state.backPreview(e.progress / 0.4f) }
    } catch (c: CancellationException) {
        // The drawer is reopened before rethrowing, so cancellation still propagates.
        state.open(); throw c // cancel: restore
    }
    try {
        state.close()
    } catch (c: CancellationException) {
        state.open(); throw c
    }
}
