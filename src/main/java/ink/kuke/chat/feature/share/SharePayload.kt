/*
 * Turns an Android ACTION_SEND or ACTION_SEND_MULTIPLE intent into one result holding merged text,
 * attachments capped at MAX_ITEMS, and human-readable reasons for anything dropped. parse gathers
 * text from EXTRA_TEXT, its list form, EXTRA_SUBJECT and text-only ClipData items. It then
 * collects stream and ClipData Uris, screens each with safeSource, describes it with
 * describePicked and classifies it with kindOf. The getters recompute their splits and counts from
 * items on every access, so nothing is cached.
 */
package ink.kuke.chat.feature.share

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import ink.kuke.chat.feature.groupfiles.describePicked
import java.io.File

/**
 * 系统分享 Intent 的一次解析结果：合并后的文字与附件。
 */
class SharePayload(
  /** 已合并的文字（分享 EXTRA_TEXT + 常见 subject）；空串表示仅分享了附件。 */
  val text: String,
  /** 文字曾超过 [MAX_TEXT]，已截断。 */
  val textTruncated: Boolean,
  /** 解析出的附件（最多 [MAX_ITEMS] 个）。 */
  val items: List<ShareItem>,
  /** 解析时跳过的项（不支持的来源 / 读不到 / 超过 [MAX_ITEMS]）。 */
  val skipped: List<String>,
) {
  val images: List<ShareItem> get() = items.filter { it.kind == ShareKind.Image }
  /**
   * Videos land here together with plain files, so this is every item that is not an image.
   */
  val files: List<ShareItem> get() = items.filter { it.kind != ShareKind.Image }
  val hasText: Boolean get() = text.isNotBlank()
  /**
   * Whitespace-only text counts as no text.
   */
  val isEmpty: Boolean get() = !hasText && items.isEmpty()

  /** 是否有可直接发送的内容：文字或图片。 */
  val hasDirectSendable: Boolean get() = hasText || images.isNotEmpty()

  /** 摘要文案，如「链接 · 2 张图片」。 */
  fun summary(): String {
    val parts = mutableListOf<String>()
    if (hasText) parts.add(if (isLinkOnly()) "链接" else "文字")
    if (images.isNotEmpty()) parts.add("${images.size} 张图片")
    val videos = items.count { it.kind == ShareKind.Video }
    if (videos > 0) parts.add("$videos 个视频")
    val f = items.count { it.kind == ShareKind.File }
    if (f > 0) parts.add("$f 个文件")
    // For example, text plus two images and one file joins the parts in that fixed order, and an
    // empty payload yields "".
    return parts.joinToString(" · ")
  }

  /** 文字里的第一个链接，无则 null。 */
  fun firstLink(): String? = LinkRegex.find(text)?.value

  /** 文字去掉首尾空白后只是一个链接。 */
  private fun isLinkOnly(): Boolean = text.trim().let { it.isNotEmpty() && LinkRegex.matches(it) }

  companion object {
    /** 文字上限，超出部分截掉。 */
    const val MAX_TEXT = 2000

    /** 一次分享最多收几个附件，其余计入 skipped。 */
    const val MAX_ITEMS = 18

    /** 匹配文字中的 http(s) 链接。 */
    private val LinkRegex = Regex("""https?://[^\s<>"'，。！？、）】]+""")

    /**
     * 解析分享 Intent；不是 SEND/SEND_MULTIPLE 时返回 null。
     * 文字读完，附件只解析来源与元信息。
     */
    fun parse(context: Context, intent: Intent?): SharePayload? {
      intent ?: return null
      // Any other action, or a null intent, means the intent is not a share.
      if (intent.action != Intent.ACTION_SEND && intent.action != Intent.ACTION_SEND_MULTIPLE) return null
      val texts = arrayListOf<String>()
      intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()?.let { texts.add(it) }
      // 部分来源把 EXTRA_TEXT 作为列表传入。
      runCatching { intent.getCharSequenceArrayListExtra(Intent.EXTRA_TEXT) }
        .getOrNull()?.forEach { texts.add(it.toString()) }
      // Blank entries are dropped and duplicates removed, so text sent both as a single extra and
      // in the list form appears once.
      var merged = texts.mapNotNull { it.trim().takeIf { s -> s.isNotEmpty() } }
        .distinct()
        .joinToString("\n")
      // 部分来源把标题放在 subject，正文里不含它时前置。
      val subject = intent.getStringExtra(Intent.EXTRA_SUBJECT)?.trim().orEmpty()
      // A subject already contained in the body is not added twice.
      if (subject.isNotEmpty() && !merged.contains(subject)) merged = if (merged.isEmpty()) subject else "$subject\n$merged"

      // EXTRA_STREAM 与 ClipData 的 Uri 合并去重。
      val fileUris = LinkedHashSet<Uri>()
      // The linked set keeps first-seen order and drops a Uri that arrives both as EXTRA_STREAM
      // and in ClipData.
      fileUris.addAll(streamsOf(intent))
      intent.clipData?.let { clip ->
        for (i in 0 until clip.itemCount) {
          val item = clip.getItemAt(i)
          item.uri?.let { fileUris.add(it) }
          // 文字为空时用 ClipData 中的文字项补上。
          if (merged.isEmpty() && item.uri == null) item.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }?.let { merged = it }
        }
      }

      val skipped = mutableListOf<String>()
      // Screening runs before describing, so rejected Uris are never opened by describePicked.
      val items = fileUris
        .filter { safeSource(context, it).also { ok -> if (!ok) skipped.add("不支持的来源") } }
        .mapNotNull { u ->
          val d = runCatching { describePicked(context, u) }.getOrNull()
          // Both a thrown exception and a null description become one skip entry.
          if (d == null) { skipped.add("读不到的附件"); null } else {
            // 泛型 octet-stream 视作未知，退到来源给的具体 type，仍无则保留原值。
            val mime = d.mime.takeUnless { it == "application/octet-stream" }
              ?: intent.type?.takeUnless { it.endsWith("/*") } ?: d.mime
            ShareItem(u, d.name, d.size, mime, kindOf(mime, d.name))
          }
        }
      val capped = items.take(MAX_ITEMS)
      // The cap applies after filtering, so 20 readable attachments keep the first 18 and record
      // one entry for the other 2.
      if (items.size > MAX_ITEMS) skipped.add("超出的 ${items.size - MAX_ITEMS} 个附件")

      // 文字只保留前 MAX_TEXT 个字符。
      val truncated = merged.length > MAX_TEXT
      // The flag is computed from the untruncated length, and take counts UTF-16 chars.
      return SharePayload(text = merged.take(MAX_TEXT), textTruncated = truncated, items = capped, skipped = skipped)
    }

    /** SEND 取单个 EXTRA_STREAM，SEND_MULTIPLE 取列表；空/异常返回空列表。 */
    private fun streamsOf(intent: Intent): List<Uri> {
      val multi = intent.action == Intent.ACTION_SEND_MULTIPLE
      // API 33 and later use the typed getter; older releases use the deprecated one, where any
      // exception yields an empty list.
      return if (multi) {
        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
          intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
        else @Suppress("DEPRECATION") runCatching { intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM) }.getOrNull()
          )?.filterNotNull().orEmpty()
      } else {
        listOfNotNull(
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
          else @Suppress("DEPRECATION") runCatching { intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM) }.getOrNull()
        )
      }
    }

    /** 拒绝本包 FileProvider 的 content:// 与落在本包数据目录内的 file://，以及其他 scheme，免被别包诱导读本包沙箱文件。 */
    private fun safeSource(context: Context, uri: Uri): Boolean = when (uri.scheme) {
      // This package's FileProvider authority is refused, ignoring any user-id prefix and letter case.
      ContentResolver.SCHEME_CONTENT -> !uri.authority?.substringAfterLast('@').equals(context.packageName + ".fileprovider", ignoreCase = true)
      // Canonical paths resolve ".." and symlinks before the prefix check, and failing to resolve
      // either path rejects the Uri.
      ContentResolver.SCHEME_FILE -> {
        val p = runCatching { File(uri.path ?: "").canonicalPath }.getOrNull()
        val ours = runCatching { File(context.applicationInfo.dataDir).canonicalPath }.getOrNull()
        p != null && ours != null && !p.startsWith(ours)
      }
      else -> false
    }

    /** 按 [mime] / 文件名把附件归到三种类型之一。 */
    private fun kindOf(mime: String, name: String): ShareKind {
      val m = mime.lowercase()
      // A name with no dot gives an empty extension, which matches neither set.
      val ext = name.substringAfterLast('.', "").lowercase()
      return when {
        // SVG is left out of Image and ends up as File.
        m.startsWith("image/") && m != "image/svg+xml" -> ShareKind.Image
        m.startsWith("video/") -> ShareKind.Video
        m == "application/octet-stream" && ext in setOf("jpg", "jpeg", "png", "webp", "gif", "heic", "heif") -> ShareKind.Image
        m == "application/octet-stream" && ext in setOf("mp4", "mov", "mkv", "webm", "3gp") -> ShareKind.Video
        else -> ShareKind.File
      }
    }
  }
}
