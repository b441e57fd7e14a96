/*
 * Handles a tap on the birthday card. BirthdayCardClick holds the card's state and passes it on to
 * birthdayCardTap, which checks the entered year, month and day. If they pass, it starts
 * saveBirthday in the given coroutine scope. The busy flag and loader go to the save, which uses
 * them to mark progress and reload the card afterwards.
 */
package ink.kuke.chat.feature.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.AppGraph
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement

/** No-argument click handler that forwards the captured card state to birthdayCardTap. */
private class BirthdayCardClick(
    private val rowScope: RowScope,
    private val toast: ToastState,
    private val scope: CoroutineScope,
    private val yearState: MutableState<Int?>, private val monthState: MutableState<Int?>,
    private val dayState: MutableState<Int?>, private val showYearState: MutableState<Boolean>,
    private val graph: AppGraph,
    private val busyState: MutableState<Boolean>,
    private val loader: Loader<JsonElement?>,
) : () -> Unit {
    override fun invoke() {
        // birthdayCardTap is an extension on RowScope, so the captured rowScope serves as its
        // receiver; every other field is passed through unchanged.
        rowScope.birthdayCardTap(
            toast = toast, scope = scope,
            yearState = yearState, monthState = monthState, dayState = dayState,
            showYearState = showYearState, graph = graph,
            busyState = busyState, loader = loader,
        )
    }
}

/**
 * 「保存生日」：日期须真实存在、不早于 1900 年、不晚于东八区的今天，否则只提示；通过后保存。
 */
internal fun RowScope.birthdayCardTap(
    toast: ToastState,
    scope: CoroutineScope,
    yearState: MutableState<Int?>,
    monthState: MutableState<Int?>,
    dayState: MutableState<Int?>,
    showYearState: MutableState<Boolean>,
    graph: AppGraph,
    busyState: MutableState<Boolean>,
    loader: Loader<JsonElement?>,
) {
    val y = yearState.value
    val m = monthState.value
    val d = dayState.value
    // runCatching turns the exception from an impossible date into null. For example, 2023-02-29
    // becomes null, so it gets the same toast as a missing field.
    val date = if (y != null && m != null && d != null) runCatching { LocalDate.of(y, m, d) }.getOrNull() else null
    // isAfter is strict, so a birthday equal to today's UTC+8 date is accepted.
    if (date == null || date.year < 1900 || date.isAfter(LocalDate.now(ZoneOffset.ofHours(8)))) {
        toast.show("请填写有效的日期", scope)
        return
    }
    // All three of y, m and d are non-null here because date parsed, which saveBirthday's !!
    // relies on. This function returns before the request finishes.
    scope.launch { saveBirthday(graph, y, m, d, showYearState, busyState, toast, scope, loader) }
}
