/*
 * Keeps a device token and a hashed machine id, and turns them into request headers. On first use,
 * the token is loaded once under a lock from the file first and preferences second, and whichever
 * store lacks the chosen value is rewritten. accept() later replaces the token in memory and in
 * both stores. The machine id is derived once from the injected source and is never stored.
 * create() wires these pieces to an app's files directory, preferences and ANDROID_ID.
 */
package ink.kuke.chat.core.net

import android.content.Context
import android.provider.Settings
import java.io.File
import java.security.MessageDigest

/**
 * 设备 & 客户端身份。
 *
 * 设备 token：kd_ 开头的串，持久化到文件并在 SharedPreferences 中另存一份。
 *
 * 机器标识：对 ANDROID_ID 单向哈希而来，仅内存驻留。
 *
 * 存储层由调用方注入闭包。
 */
class DeviceIdentity(
    private val file: File,
    private val prefsRead: () -> String?,
    private val prefsWrite: (String) -> Unit,
    machineSource: () -> String?
) {
    /**
     * Shared by loading and accept(), so a replacement can never interleave with the first load.
     */
    private val lock = Any()

    @Volatile private var loaded = false
    @Volatile private var token: String? = null

    /** Android ID 的单向哈希；取不到或为空时为 null，machine 头缺省。 */
    val machine: String? by lazy {
        // A throwing, null or blank source leaves machine null and drops its header. lazy caches
        // the result, so the source is read at most once.
        runCatching(machineSource).getOrNull()?.trim()?.takeIf(String::isNotEmpty)
            ?.let(::machineHash)
    }

    /** 当前设备 token，首次调用时从存储加载；没有则为 null。 */
    fun token(): String? {
        ensureLoaded()
        return token
    }

    /**
     * 采纳一个新的 token：落盘并替换内存态。形态不合法或与当前相同时返回 false、不重写；
     * 真正换了新值返回 true。
     */
    fun accept(candidate: String?): Boolean {
        // A null, blank or malformed candidate returns false before the lock is taken and without
        // touching storage.
        val next = candidate?.trim()?.takeIf(::isValidToken) ?: return false
        synchronized(lock) {
            // Loading first lets the equality check see the stored token, so re-accepting the
            // current value returns false rather than rewriting.
            ensureLoaded()
            if (token == next) return false
            token = next
            writeFile(next)
            // Both writes are best effort, so true is returned even if neither store was updated.
            runCatching { prefsWrite(next) }
            return true
        }
    }

    /** 设备相关请求头：token 与 machine 存在时才带，平台头始终带。 */
    fun headers(): Map<String, String> = buildMap {
        token()?.let { put(HEADER_DEVICE, it) }
        machine?.let { put(HEADER_MACHINE, it) }
        put(HEADER_PLATFORM, PLATFORM)
    }

    /** 首读时：文件优先，否则取偏好；两边不一致时互相回填，读写失败不致命。 */
    private fun ensureLoaded() {
        if (loaded) return
        synchronized(lock) {
            if (loaded) return
            // Example: the file holds garbage and the preferences hold a valid token. fromFile is
            // then null, resolved takes the preference value, and that value is written back to
            // the file.
            val fromFile = runCatching { file.takeIf(File::isFile)?.readText() }.getOrNull()
                ?.trim()?.takeIf(::isValidToken)
            val fromPrefs = runCatching(prefsRead).getOrNull()?.trim()?.takeIf(::isValidToken)
            val resolved = fromFile ?: fromPrefs
            if (resolved != null) {
                if (fromFile != resolved) writeFile(resolved)
                if (fromPrefs != resolved) runCatching { prefsWrite(resolved) }
                token = resolved
            }
            // This is set even when no store had a token, so an empty result is not re-read on
            // every call.
            loaded = true
        }
    }

    /** 原子写：先写同目录 .tmp 再 rename，避免崩溃留半截文件；尽力而为，失败不致命。 */
    private fun writeFile(value: String) {
        runCatching {
            file.parentFile?.mkdirs()
            val tmp = File(file.parentFile, file.name + ".tmp")
            tmp.writeText(value)
            if (!tmp.renameTo(file)) {
                file.writeText(value)
                tmp.delete()
            }
        }
    }

    companion object {
        const val HEADER_DEVICE = "X-Kuke-Device"
        const val HEADER_MACHINE = "X-Kuke-Machine"
        const val HEADER_PLATFORM = "X-Kuke-Platform"
        const val HEADER_ISSUE = "X-Kuke-Device-Issue"
        const val PLATFORM = "android"

        private const val PREFS = "device_identity"
        private const val PREFS_KEY = "device_token"

        /**
         * The pattern allows 24 to 84 characters ("kd_" plus two 10–40 segments and a dot). The
         * 64-character check below narrows the upper end.
         */
        @Suppress("RegExpSimplifiable")
        private val TOKEN = Regex("^kd_[A-Za-z0-9_-]{10,40}\\.[A-Za-z0-9_-]{10,40}$")

        /** 形态校验：kd_ 开头、符合字符集与长度。 */
        fun isValidToken(value: String?): Boolean =
            value != null && value.length <= 64 && TOKEN.matches(value)

        /** ANDROID_ID 单向哈希（前缀 + UTF-8 + SHA-256 hex）。 */
        fun machineHash(androidId: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
                .digest("KukeChat-machine-v1|$androidId".toByteArray(Charsets.UTF_8))
            return buildString(digest.size * 2) {
                // Masking to 0–255 gives each of the 32 digest bytes exactly two hex digits, so
                // the result is 64 characters.
                for (b in digest) append("%02x".format(b.toInt() and 0xff))
            }
        }

        /** 应用级工厂：固定绑到 context.filesDir + 专用 SharedPreferences + 运行期 ANDROID_ID。 */
        fun create(context: Context): DeviceIdentity {
            // Using the application context keeps the instance from holding on to an Activity.
            val app = context.applicationContext
            val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            return DeviceIdentity(
                file = File(app.filesDir, PREFS_KEY),
                prefsRead = { prefs.getString(PREFS_KEY, null) },
                prefsWrite = { prefs.edit().putString(PREFS_KEY, it).apply() },
                machineSource = { Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID) }
            )
        }
    }
}
