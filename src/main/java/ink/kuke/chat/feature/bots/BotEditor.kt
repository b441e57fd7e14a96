package ink.kuke.chat.feature.bots

import androidx.compose.runtime.MutableState

import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.userMessage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Uploads the picked image as a multipart form and stores the returned `url`
 * in [avatarUrl]; a failure is shown through [error]. [uploading] is cleared
 * afterwards in either case.
 */
internal suspend fun uploadAvatar(
    context: android.content.Context,
    uri: android.net.Uri,
    graph: AppGraph,
    avatarUrl: MutableState<String>,
    error: MutableState<String>,
    uploading: MutableState<Boolean>,
) {
    runCatching {
        // Reading the stream blocks, so it runs on the IO dispatcher. A null stream from the
        // resolver becomes a failure with a fixed message.
        val bytes = withContext(Dispatchers.IO) {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        } ?: throw IllegalStateException("读不到这张图片")
        // When the resolver reports no type, the part is sent as image/jpeg.
        val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
        val body = okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
            .addFormDataPart(
                "file", "avatar",
                bytes.toRequestBody(mime.toMediaTypeOrNull()),
            )
            .build()
        // A response that is not an object with a string url leaves avatarUrl unchanged and sets
        // no error.
        graph.api.upload("/uploads/avatar", body)
    }.onSuccess { data ->
        (data as? kotlinx.serialization.json.JsonObject)
            ?.get("url")?.jsonPrimitive?.contentOrNull
            ?.let { avatarUrl.value = it }
    }.onFailure { error.value = userMessage(it) }
    // Sits outside runCatching, so the flag is cleared after success and failure alike.
    uploading.value = false
}
