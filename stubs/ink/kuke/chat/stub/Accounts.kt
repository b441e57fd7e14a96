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
}

/** The device ban answered before any route, as the real host checks the device header first. */
fun StubServer.deviceBan(call: Call): HttpError? {
    val device = call.header("X-Kuke-Device") ?: return null
    val detail = accounts.bannedDevices[device] ?: return null
    return HttpError(403, "device_banned", "此设备已被封禁", detail)
}

