package ink.kuke.chat.feature.jury

import androidx.compose.runtime.DisposableEffectResult
import ink.kuke.chat.feature.chat.VoicePlayer

/** Stops voice playback on dispose if the clip with [key] is still playing. */
class JuryEvidenceVoiceDispose(
  private val key: String,
) : DisposableEffectResult {
  override fun dispose() {
    // Checks ownership first, so a different clip started since keeps playing.
    if (VoicePlayer.playingId == key) VoicePlayer.stop()
  }
}
