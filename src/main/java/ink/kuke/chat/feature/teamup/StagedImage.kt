package ink.kuke.chat.feature.teamup

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ink.kuke.chat.core.net.Endpoints

/** A staged image: local preview until its upload resolves. */
internal class StagedImage(val id: String, val uri: Uri?, val remoteUrl: String?) {
    /**
     * Compose state, so previews recompose when the upload sets the url.
     */
    var url: String? by mutableStateOf(remoteUrl)
    /**
     * Uploading starts true only for a local pick with no remote url; an image that arrives with a
     * remote url is already uploaded.
     */
    var uploading: Boolean by mutableStateOf(uri != null && remoteUrl == null)
    var error: String? by mutableStateOf<String?>(null)

    /** Local uri for an optimistic preview, else the absolute media url. */
    val preview: Any?
        get() = uri ?: Endpoints.absolute(remoteUrl)
}
