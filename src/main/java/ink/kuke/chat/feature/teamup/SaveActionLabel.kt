/*
 * Draws the save button as a pill-shaped text label inside a row. When it is tapped, it passes all
 * of the editor's shared state to saveTeamupEditor. The label's wording follows saving.value, so
 * the wording changes whenever other code sets that state. canSave, busyUploading and profile are
 * plain values captured at construction, so changes to them only show up in a new instance. The
 * MutableState and SnapshotStateList fields are shared with the rest of the editor and are read
 * live.
 */
package ink.kuke.chat.feature.teamup

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.feature.feed.tap
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

import kotlinx.coroutines.CoroutineScope

internal class SaveActionLabel(
    private val type: KcType,
    private val canSave: Boolean,
    private val colors: KcColors,
    private val busyUploading: Boolean,
    private val scope: CoroutineScope,
    private val profile: TeamupProfile?,
    private val graph: AppGraph,
    private val onSaved: (TeamupProfile) -> Unit,
    private val saving: MutableState<Boolean>,
    private val headline: MutableState<String>,
    private val error: MutableState<String?>,
    private val works: SnapshotStateList<WorkItem>,
    private val intro: MutableState<String>,
    private val skills: SnapshotStateList<SkillItem>,
    private val lookingFor: SnapshotStateList<String>,
    private val images: SnapshotStateList<StagedImage>,
    private val background: MutableState<StagedImage?>,
    private val contactNote: MutableState<String>
) {
    @Composable
    fun RowScope.Content() {
        // The modifier order matters here. The 12dp end padding comes before tap, so that margin
        // is outside the touch area. Clip, background and the inner padding come after tap, so the
        // whole coloured pill responds to taps. canSave goes to tap and also chooses between the
        // fill colours and the muted colours.
        Text(
            text = if (saving.value) "保存中" else "保存",
            modifier = Modifier
                .padding(end = 12.dp)
                .tap(canSave, scale = 0.94f) {
                    // Every state holder is passed by reference, so saveTeamupEditor reads the
                    // current values at the moment of the tap. busyUploading and profile are the
                    // exceptions: they are the values captured when this label was built.
                    saveTeamupEditor(
                        busyUploading = busyUploading,
                        scope = scope,
                        headline = headline,
                        error = error,
                        saving = saving,
                        works = works,
                        graph = graph,
                        onSaved = onSaved,
                        intro = intro,
                        profile = profile,
                        skills = skills,
                        lookingFor = lookingFor,
                        images = images,
                        background = background,
                        contactNote = contactNote
                    )
                }
                .clip(RoundedCornerShape(16.dp))
                .background(if (canSave) colors.fill else colors.panelMuted)
                .padding(horizontal = 16.dp, vertical = 7.dp),
            color = if (canSave) colors.onFill else colors.subtle,
            style = type.rowTitle
        )
    }
}
