/*
 * Draws the comment board heading with the profile's comment count on a full-width panel strip.
 */
package ink.kuke.chat.feature.teamup

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

@Composable
internal fun ProfileCommentsTitle(profile: TeamupProfile, type: KcType, colors: KcColors) {
    // The top padding comes before the background, so it leaves a 10dp gap above the panel colour,
    // while the later padding falls inside the coloured area.
    Text(
        "留言板 ${profile.commentCount} 条",
        color = colors.text,
        style = type.title,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp)
            .background(colors.panel)
            .padding(horizontal = 16.dp, vertical = 12.dp),
    )
}
