// Stand-in for the KukeChat API host: accounts, sign-in tokens, devices and each last sign-in (/auth/...).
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
    /** The CCW profile this account is bound to; the CCW service is outside, so only a test's own call binds one. */
    var ccwProfile: String? = null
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
    /** Each account's last sign-in or registration, as `GET /users/me` answers it. */
    val lastSignIn = HashMap<Long, JsonObject>()

    fun find(username: String): Account? = byId.values.firstOrNull { it.username.equals(username, ignoreCase = true) }

    fun register(username: String, password: String, nickname: String? = null): Account {
        if (find(username) != null) throw HttpError(409, "username_taken", "用户名已被占用")
        return Account(server.nextId(), username, password).also { it.nickname = nickname; byId[it.id] = it }
    }

    /** Appeals to reset a forgotten password, waiting for staff. */
    val resetRequests = ArrayList<JsonObject>()
    /** The CCW code each account was last given to post, by account id. */
    val ccwChallenges = HashMap<Long, String>()
    /** Codes seen under the CCW work's comments: only a test's own call posts one. */
    val ccwComments = HashSet<String>()

    /** Sets a new password and ends every session: open sockets get `auth.password_reset`, then close 1008. */
    fun resetPassword(account: Account, password: String) {
        account.password = password
        revokeAll(account)
        server.push(account.id, "auth.password_reset", buildJsonObject { put("user_id", account.id) })
        server.disconnect(account.id, 1008)
    }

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

/** Records this call's sign-in of [account] (its time, the app's device headers, the caller's address) and answers it. */
private fun Call.signIn(account: Account): JsonObject {
    server.accounts.lastSignIn[account.id] = buildJsonObject {
        put("last_login_at", server.now())
        put("device_label", listOfNotNull(header("X-Kuke-Platform"), header("X-Kuke-Client")).joinToString(" · "))
        put("last_login_ip", address)
    }
    return server.accounts.signIn(account)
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
        signIn(account)
    }
    handle("POST", "/auth/register") {
        val name = str("username")?.trim().orEmpty()
        val password = str("password").orEmpty()
        if (name.length !in 3..50 || !Regex("^[A-Za-z0-9_.-]+$").matches(name)) {
            throw HttpError(422, "invalid_username", "用户名需要 3–50 个字符，只能用字母、数字、_ . -")
        }
        if (password.length < 6) throw HttpError(422, "weak_password", "密码至少 6 位")
        signIn(server.accounts.register(name, password, str("nickname")?.trim()?.ifEmpty { null }))
    }
    handle("GET", "/auth/account-lookup") {
        val account = server.accounts.find(query("username").orEmpty())
        buildJsonObject {
            put("exists", account != null)
            put("ccw_bound", account?.ccwProfile != null)
        }
    }
    fun Call.bound(): Account {
        val account = server.accounts.find(str("username").orEmpty()) ?: throw HttpError(404, "user_not_found", "没有这个账号")
        if (account.ccwProfile == null) throw HttpError(409, "ccw_not_bound", "这个账号没有绑定 CCW，请提交人工申诉")
        return account
    }
    handle("POST", "/auth/password-reset/ccw/request") {
        val account = bound()
        val code = "KC-" + UUID.randomUUID().toString().replace("-", "").take(8).uppercase()
        server.accounts.ccwChallenges[account.id] = code
        buildJsonObject {
            put("code", code)
            put("comment_url", CCW_WORK_URL)
            put("expires_in", 600)
        }
    }
    handle("POST", "/auth/password-reset/ccw/confirm") {
        val account = bound()
        val code = str("code")
        if (code == null || server.accounts.ccwChallenges[account.id] != code) {
            throw HttpError(410, "challenge_expired", "验证码已失效，请重新获取")
        }
        val password = str("new_password").orEmpty()
        if (password.length < 6) throw HttpError(422, "weak_password", "密码至少 6 位")
        // The CCW comment section is outside: the code counts as posted only once a test says so.
        if (code !in server.accounts.ccwComments) throw HttpError(404, "comment_not_found", "暂未检测到验证码评论")
        server.accounts.ccwChallenges.remove(account.id)
        server.accounts.resetPassword(account, password)
        buildJsonObject { put("ok", true) }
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

/** The CCW work whose comments a reset code is posted under. */
const val CCW_WORK_URL = "https://www.ccw.site/detail/kukechat-reset"

/** The device ban answered before any route, as the real host checks the device header first. */
fun StubServer.deviceBan(call: Call): HttpError? {
    val device = call.header("X-Kuke-Device") ?: return null
    val detail = accounts.bannedDevices[device] ?: return null
    return HttpError(403, "device_banned", "此设备已被封禁", detail)
}

