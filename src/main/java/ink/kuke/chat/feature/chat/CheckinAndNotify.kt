/*
 * Checks in to the group, vibrates only when the check-in succeeds, and shows the returned text as
 * a toast either way.
 */
package ink.kuke.chat.feature.chat

import android.content.Context
import android.view.View
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.feature.group.groupCheckin
import ink.kuke.chat.ui.components.Haptics

/** 群打卡：签到成功时震动确认，并提示结果。 */
suspend fun checkinAndNotify(graph: AppGraph, cid: Long, view: View, ctx: Context) {
    val o = groupCheckin(graph, cid)
    if (o.ok) Haptics.confirm(view)
    toast(ctx, o.text)
}
