/*
 * Renders the profile editing form: an avatar preview with a button that opens the image-only
 * media picker, followed by nickname and bio text fields. Every edit replaces the caller-owned
 * draft state with a modified copy, so the caller sees each change. The uploading flag is set
 * elsewhere and is only read here. Whatever happens after an image is picked is decided by whoever
 * created the launcher.
 */
package ink.kuke.chat.feature.settings

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ink.kuke.chat.ui.components.Avatar

/** My profile form body: avatar picker button plus nickname / bio fields
 *  editing the given draft. */
@Composable
internal fun ColumnScope.ProfileFormContent(
    draft: MutableState<ProfileDraft>,
    profile: MyProfile,
    avatarPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    uploading: MutableState<Boolean>,
) {
    Column(Modifier.padding(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A blank avatar URL becomes null, and a blank nickname falls back to the username, so
            // an empty draft still shows a name.
            Avatar(draft.value.avatarUrl.ifBlank { null }, draft.value.nickname.ifBlank { profile.username }, profile.id, 64.dp)
            Column(Modifier.padding(start = 14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // While uploading, the label changes and the button is disabled, so a second pick
                // cannot start until the flag clears.
                SecondaryButton(
                    text = if (uploading.value) "上传中…" else "更换头像",
                    onClick = { avatarPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                    enabled = !uploading.value,
                )
            }
        }
        Spacer(Modifier.height(14.dp))
        FieldLabel("昵称")
        // The draft is replaced with a copy instead of mutated, because assigning a new value to
        // the state is what triggers recomposition.
        KcTextField(
            value = draft.value.nickname,
            onChange = { draft.value = draft.value.copy(nickname = it) },
            hint = profile.username,
            maxLength = 50,
        )
        Spacer(Modifier.height(12.dp))
        FieldLabel("简介")
        // The bio is multi-line, at least three lines tall and capped at 300 characters, versus 50
        // for the nickname.
        KcTextField(
            value = draft.value.bio,
            onChange = { draft.value = draft.value.copy(bio = it) },
            hint = "介绍一下自己吧",
            singleLine = false,
            minLines = 3,
            maxLength = 300,
        )
    }
}
