// Stand-in for the KukeChat API host: the coin wallet (CCW coins) that the shop, gifts, red packets,
// spark relight and Group Plus spend through, and the balance refresh (POST /shop/balance/refresh).
// The CCW account service is outside code: no account is bound and nothing is donated unless a
// test's own call binds it ([Wallet.bind]) or grants coins ([Wallet.grant]).
package ink.kuke.chat.stub

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class Wallet(private val server: StubServer) {
    private class Purse {
        var bound = false
        var granted = 0.0
        /** Coins by kind of spending ("shop", "gift", "red_packet", "group_plus", …). */
        val spent = LinkedHashMap<String, Double>()
        /** Coins that came back from others' spending ("red_packet_received", "red_packet_refunded"). */
        val credited = LinkedHashMap<String, Double>()
        var verifiedAt: String? = null
        var refreshedAt = 0L
    }

    private val purses = HashMap<Long, Purse>()

    private fun purse(user: Account) = purses.getOrPut(user.id) { Purse() }

    fun balance(user: Account): Double = purse(user).let { it.granted + it.credited.values.sum() - it.spent.values.sum() }

    fun bound(user: Account): Boolean = purse(user).bound

    /** For tests only: plays the user binding a CCW account in the outside service. */
    fun bind(user: Account) {
        purse(user).bound = true
    }

    /** For tests only: the one source of coins here. */
    fun grant(user: Account, n: Number) {
        purse(user).granted += n.toDouble()
        changed(user)
    }

    /**
     * Takes [n] coins from a bound account, or answers ccw_not_bound / [code] (with the shortfall,
     * the balance and the donate link) as the real host does.
     */
    fun spend(user: Account, n: Number, kind: String = "shop", code: String = "insufficient_balance") {
        val cost = n.toDouble()
        if (!bound(user)) throw HttpError(409, "ccw_not_bound", "还没有绑定 CCW 账号")
        val balance = balance(user)
        if (cost > balance) throw HttpError(402, code, "金币不够", buildJsonObject {
            put("shortfall", cost - balance)
            put("balance", balance)
            put("donate_url", DONATE_URL)
        })
        purse(user).spent.merge(kind, cost, Double::plus)
        changed(user)
    }

    /** Coins moving to [user] out of another user's spending (a red packet received or refunded). */
    fun credit(user: Account, n: Number, kind: String) {
        purse(user).credited.merge(kind, n.toDouble(), Double::plus)
        changed(user)
    }

    /** The balance as the app's ShopBalance reads it. */
    fun json(user: Account): JsonObject = purse(user).let { p ->
        buildJsonObject {
            put("bound", p.bound)
            put("donated", 0.0)
            put("spent", p.spent.filterKeys { it !in BROKEN_OUT }.values.sum())
            put("balance", balance(user))
            put("verified_at", p.verifiedAt)
            put("stale", false)
            put("red_packet_sent", p.spent["red_packet"])
            put("red_packet_received", p.credited["red_packet_received"])
            put("red_packet_refunded", p.credited["red_packet_refunded"])
            put("gift_spent", p.spent["gift"])
            put("group_plus_spent", p.spent["group_plus"])
            put("granted", p.granted)
            put("retry_after_seconds", cooldownLeft(p))
        }
    }

    private fun cooldownLeft(p: Purse): Int =
        ((p.refreshedAt + REFRESH_COOLDOWN_S * 1000L - System.currentTimeMillis() + 999) / 1000).toInt().coerceAtLeast(0)

    private fun changed(user: Account) = server.push(user.id, "shop.balance.changed", buildJsonObject { put("balance", json(user)) })

    /** A refresh re-reads the account's CCW record, at most once per [REFRESH_COOLDOWN_S]. */
    fun refresh(user: Account): JsonObject {
        val p = purse(user)
        if (!p.bound) throw HttpError(409, "ccw_not_bound", "还没有绑定 CCW 账号，绑定后才能核实余额")
        val left = cooldownLeft(p)
        if (left > 0) throw HttpError(429, "rate_limited", "刚核实过，$left 秒后再试", buildJsonObject { put("retry_after_seconds", left) })
        p.verifiedAt = server.now()
        p.refreshedAt = System.currentTimeMillis()
        return json(user)
    }

    companion object {
        const val REFRESH_COOLDOWN_S = 60
        const val DONATE_URL = "https://www.ccw.site/detail/000000000000000000000000"
        private val BROKEN_OUT = setOf("red_packet", "gift", "group_plus")
    }
}

val StubServer.wallet: Wallet get() = area { Wallet(this) }

fun StubServer.installWallet() {
    handle("POST", "/shop/balance/refresh") { server.wallet.refresh(me) }
}
