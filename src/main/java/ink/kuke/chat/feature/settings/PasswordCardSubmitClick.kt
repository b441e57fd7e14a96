package ink.kuke.chat.feature.settings

import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.AppGraph

/** 改密提交：转交 passwordCardSubmit。 */
internal suspend fun passwordCardSubmitClick(
    busy: MutableState<Boolean>, graph: AppGraph, code: MutableState<String>,
    password: MutableState<String>, done: MutableState<Boolean>,
    waiting: MutableState<Boolean>, error: MutableState<String>,
) = passwordCardSubmit(
    busy = busy, graph = graph, code = code, password = password,
    done = done, waiting = waiting, error = error,
)
