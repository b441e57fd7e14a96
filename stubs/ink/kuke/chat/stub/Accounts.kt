// Stand-in for the KukeChat API host: accounts, sign-in tokens and devices (/auth/...).
package ink.kuke.chat.stub

import java.util.UUID
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class Account(val id: Long, var username: String, var password: String) {
    var nickname: String? = null
    var avatarUrl: String? = null
    var bio: String? = null
    var level: Int = 1
    /** Set by [Accounts.suspend]: every signed-in call then answers 403 account_suspended. */
    var suspension: JsonObject? = null
    /** Fields other areas add to the user object (presence, cosmetics, …). */
    val fields = LinkedHashMap<String, JsonElement>()

    fun json(): JsonObject = buildJsonObject {
        put("id", id)
        put("username", username)
        put("nickname", nickname)
        put("avatar_url", avatarUrl)
        put("bio", bio)
        put("account_level", level)
        fields.forEach { (k, v) -> put(k, v) }
    }
}

class Accounts(private val server: StubServer) {
    val byId = LinkedHashMap<Long, Account>()
    private val tokens = HashMap<String, Long>()
    val devices = LinkedHashSet<String>()
    /** Banned device tokens with the detail the 403 carries. */
    val bannedDevices = HashMap<String, JsonObject>()

    fun find(username: String): Account? = byId.values.firstOrNull { it.username.equals(username, ignoreCase = true) }

    fun register(username: String, password: String, nickname: String? = null): Account {
        if (find(username) != null) throw HttpError(409, "username_taken", "用户名已被占用")
        return Account(server.nextId(), username, password).also { it.nickname = nickname; byId[it.id] = it }
    }

    /** Appeals to reset a forgotten password, waiting for staff. */
    val resetRequests = ArrayList<JsonObject>()

    /** A sign-in answer: a fresh token and the user. */
    fun signIn(account: Account): JsonObject = buildJsonObject {
        put("access_token", issueToken(account))
        put("user", account.json())
    }

    fun issueToken(account: Account): String =
        ("kt_" + UUID.randomUUID().toString().replace("-", "")).also { tokens[it] = account.id }

    fun userOf(token: String?): Account? {
        val account = tokens[token ?: return null]?.let { byId[it] } ?: return null
        account.suspension?.let { throw HttpError(403, "account_suspended", "账号已被封禁", it) }
        return account
    }

    /** Signs every session of [account] out: its tokens stop working. */
    fun revokeAll(account: Account) {
        tokens.values.removeAll { it == account.id }
    }

    fun suspend(account: Account, reason: String, until: String?, permanent: Boolean) {
        account.suspension = buildJsonObject {
            put("reason", reason)
            put("banned_until", until)
            put("permanent", permanent)
        }
    }

    fun banDevice(device: String, reason: String, expiresAt: String?, permanent: Boolean) {
        bannedDevices[device] = buildJsonObject {
            put("reason", reason)
            put("expires_at", expiresAt)
            put("permanent", permanent)
        }
    }

    fun newDevice(): String {
        fun part() = UUID.randomUUID().toString().replace("-", "").take(20)
        return "kd_${part()}.${part()}".also { devices += it }
    }
}

fun StubServer.installAccounts() {
    handle("GET", "/auth/device") {
        // A known device keeps its token; anything else gets a fresh one.
        val known = header("X-Kuke-Device")?.takeIf { it in server.accounts.devices }
        buildJsonObject { put("device", known ?: server.accounts.newDevice()) }
    }
    handle("GET", "/auth/me") { me.json() }
    handle("POST", "/auth/login") {
        val account = server.accounts.find(str("username")?.trim().orEmpty())
            ?.takeIf { it.password == str("password") }
            ?: throw HttpError(401, "invalid_credentials", "用户名或密码不对")
        account.suspension?.let { throw HttpError(403, "account_suspended", "账号已被封禁", it) }
        server.accounts.signIn(account)
    }
    handle("POST", "/auth/register") {
        val name = str("username")?.trim().orEmpty()
        val password = str("password").orEmpty()
        if (name.length !in 3..50 || !Regex("^[A-Za-z0-9_.-]+$").matches(name)) {
            throw HttpError(422, "invalid_username", "用户名需要 3–50 个字符，只能用字母、数字、_ . -")
        }
        if (password.length < 6) throw HttpError(422, "weak_password", "密码至少 6 位")
        server.accounts.signIn(server.accounts.register(name, password, str("nickname")?.trim()?.ifEmpty { null }))
    }
    handle("GET", "/auth/account-lookup") {
        // No account here is bound to CCW: that service is outside and is never reached.
        buildJsonObject {
            put("exists", server.accounts.find(query("username").orEmpty()) != null)
            put("ccw_bound", false)
        }
    }
    handle("POST", "/auth/password-reset/ccw/request") {
        throw HttpError(409, "ccw_not_bound", "这个账号没有绑定 CCW，请提交人工申诉")
    }
    handle("POST", "/auth/password-reset/ccw/confirm") {
        throw HttpError(404, "comment_not_found", "暂未检测到验证码评论")
    }
    handle("POST", "/auth/password-reset-requests") {
        val account = server.accounts.find(str("username").orEmpty()) ?: throw HttpError(404, "user_not_found", "没有这个账号")
        val request = buildJsonObject {
            put("id", server.nextId())
            put("user_id", account.id)
            put("ccw_profile_url", str("ccw_profile_url"))
            put("reason", str("reason"))
            put("status", "pending")
            put("created_at", server.now())
        }
        server.accounts.resetRequests += request
        request
    }
}

/** The device ban answered before any route, as the real host checks the device header first. */
fun StubServer.deviceBan(call: Call): HttpError? {
    val device = call.header("X-Kuke-Device") ?: return null
    val detail = accounts.bannedDevices[device] ?: return null
    return HttpError(403, "device_banned", "此设备已被封禁", detail)
}

