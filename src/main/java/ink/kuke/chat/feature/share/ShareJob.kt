package ink.kuke.chat.feature.share

/** 一次确认发送的作业：目标与附件。 */
class ShareJob(
  val target: ShareTarget,
  val files: List<ShareItem>,
  val direct: Boolean,
  val fileLimit: Long,
)
