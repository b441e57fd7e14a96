/*
 * Renders the drawer's menu rows for tasks, jury and announcements, each opening its route through
 * drawerPanelGo with the held nav. The panel data is re-read from dataState through
 * drawerPanelData, so badges follow that state, and a null value gives a badge of 0.
 */
package ink.kuke.chat.feature.space

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.shell.AnnouncementsRoute
import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.shell.JuryRoute
import ink.kuke.chat.ui.shell.TasksRoute

class DrawerPanelMenu(
    private val nav: AppNav,
    private val me: SpaceMe?,
    private val dataState: MutableState<SpaceData?>,
) {
    @Composable
    fun Content() {
        // The click lambda is remembered per nav, so recomposition reuses one instance until nav
        // changes.
        drawerPanelData(dataState).let { data -> MenuRow("任务", KcIcons.listChecks, featureTint("tasks"), badge = data?.tasksDue ?: 0, onClick = remember(nav) { { drawerPanelGo(nav, TasksRoute) } }) }
        // The jury row shows only with a jury badge on me, or with juryPending above zero; null
        // data and no badge hide it.
        if (me?.juryBadge != null || drawerPanelData(dataState)?.juryPending.let { it != null && it > 0 })
            MenuRow("风纪", KcIcons.scale, featureTint("jury"), badge = drawerPanelData(dataState)?.juryPending ?: 0, onClick = remember(nav) { { drawerPanelGo(nav, JuryRoute) } })
        MenuRow("公告", KcIcons.announcement, featureTint("announcements"), onClick = remember(nav) { { drawerPanelGo(nav, AnnouncementsRoute) } })
    }
}
