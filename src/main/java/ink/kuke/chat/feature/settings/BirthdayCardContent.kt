/*
 * Draws the birthday section of settings and hands edits to the save and delete routines. If the
 * loader has failed, only a notice is shown. Otherwise three digit-only fields for year, month and
 * day, a switch for showing the year, and save and clear buttons are shown. All input lives in
 * MutableState objects owned by the caller, so values survive recomposition and the save handler
 * reads them at click time. Save checks the date locally before launching saveBirthday in the
 * given scope, clear launches deleteBirthday, and busyState drives the save button's loading
 * indicator.
 */
package ink.kuke.chat.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement

@Composable
internal fun ColumnScope.BirthdayCardContent(
    loader: Loader<JsonElement?>,
    type: KcType,
    colors: KcColors,
    yearState: MutableState<String>,
    monthState: MutableState<String>,
    dayState: MutableState<String>,
    showYearState: MutableState<Boolean>,
    toast: ToastState,
    scope: CoroutineScope,
    graph: AppGraph,
    busyState: MutableState<Boolean>,
) {
    Column(modifier = Modifier.padding(14.dp)) {
        // Only Load.Failed hides the form, so any other loader state shows the editable fields,
        // including a state where data has not yet arrived.
        if (loader.state is Load.Failed) {
            Text("生日功能暂时不可用", color = colors.muted, style = type.secondary)
        } else {
            Text(
                "生日当天别人能看到「今天生日」。资料上默认只显示几月几日，年份要你打开下面的开关才会公开。",
                color = colors.muted,
                style = type.caption,
            )
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // With weights 1.4, 1 and 1, the year column gets 1.4/3.4, about 41% of the row
                // width after spacing, and month and day get about 29% each.
                Column(modifier = Modifier.weight(1.4f)) {
                    FieldLabel("年")
                    // Non-digit characters are dropped on every change, so a pasted "20-08" is
                    // stored as "2008".
                    KcTextField(
                        value = yearState.value,
                        onChange = { yearState.value = it.filter(Char::isDigit) },
                        hint = "2008",
                        maxLength = 4,
                        numeric = true,
                    )
                }
                Column(modifier = Modifier.weight(1f)) {
                    FieldLabel("月")
                    KcTextField(
                        value = monthState.value,
                        onChange = { monthState.value = it.filter(Char::isDigit) },
                        hint = "10",
                        maxLength = 2,
                        numeric = true,
                    )
                }
                Column(modifier = Modifier.weight(1f)) {
                    FieldLabel("日")
                    KcTextField(
                        value = dayState.value,
                        onChange = { dayState.value = it.filter(Char::isDigit) },
                        hint = "12",
                        maxLength = 2,
                        numeric = true,
                    )
                }
            }
            Row(
                modifier = Modifier.padding(top = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "公开出生年份",
                    modifier = Modifier.weight(1f),
                    color = colors.text,
                    style = type.secondary,
                )
                // The switch only changes local state, and nothing is sent until save is pressed.
                KcSwitch(checked = showYearState.value, onChange = { showYearState.value = it })
            }
            Row(
                modifier = Modifier.padding(top = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The click handler does not check busyState itself and only shows the loading
                // flag from it.
                PrimaryButton(
                    "保存生日",
                    onClick = {
                        val y = yearState.value.toIntOrNull()
                        val m = monthState.value.toIntOrNull()
                        val d = dayState.value.toIntOrNull()
                        val date = if (y != null && m != null && d != null) {
                            // LocalDate.of throws for impossible dates such as month 13 or
                            // 2023-02-29, and runCatching turns that into null so the case is
                            // handled by the toast branch below.
                            runCatching { LocalDate.of(y, m, d) }.getOrNull()
                        } else {
                            // An empty field parses to null through toIntOrNull, so any blank part
                            // skips date building.
                            null
                        }
                        // 日期不能早于 1900 年，也不能晚于东八区的今天
                        if (y == null || m == null || d == null || date == null || date.year < 1900 || date.isAfter(LocalDate.now(ZoneOffset.ofHours(8)))) {
                            // Examples that reach here are year 1899, or any date after today's
                            // date in UTC+8, where "today" is taken at the moment of the click.
                            toast.show("请填写有效的日期", scope)
                        } else {
                            scope.launch {
                                // The parsed integers are passed rather than the LocalDate, and
                                // showYearState is passed as a state object, not a snapshot of its
                                // value.
                                saveBirthday(graph, y, m, d, showYearState, busyState, toast, scope, loader)
                            }
                        }
                    },
                    modifier = Modifier.weight(1f),
                    loading = busyState.value,
                )
                // Clearing does no validation and does not reset the three text fields here.
                SecondaryButton(
                    "清空",
                    onClick = {
                        scope.launch { deleteBirthday(graph, busyState, toast, scope, loader) }
                    },
                )
            }
        }
    }
}
