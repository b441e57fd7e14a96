/*
 * Pairs a voice session with the text heard, the attempts left and whether attempts are exhausted.
 */
package ink.kuke.chat.feature.chat

class VoiceClaimUi(
  val session: VoiceSession,
  val heard: String?,
  val attemptsLeft: Int?,
  val exhausted: Boolean,
)
