// Stand-in for the KukeChat API host: account levels (/levels/...): active days earned from online
// time by the rules below, the level they give, each day's record, the level board and the
// account.level.up event.
package ink.kuke.chat.stub

import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class Levels(private val server: StubServer) {
    class Day(val date: LocalDate) {
        var minutes = 0.0
        var earned = 0.0
    }

    private val days = HashMap<Long, java.util.TreeMap<LocalDate, Day>>()

    /** Online minutes a day → active days earned that day; [DAILY_CAP] at most. */
    private val tiers = listOf(30 to 0.5, 120 to 1.0)

    fun today(): LocalDate = LocalDate.now(ZoneId.of("Asia/Shanghai"))

    /** Active days needed for Lv.[n]: n(n−1)/2. */
    fun daysFor(n: Int): Double = n * (n - 1) / 2.0

    fun levelFor(active: Double): Int = (1..MAX_LEVEL).last { daysFor(it) <= active }

    private fun track(user: Account) = days.getOrPut(user.id) { java.util.TreeMap() }

    fun activeDays(user: Account): Double = track(user).values.sumOf { it.earned }

    private fun gained(user: Account, from: LocalDate) = track(user).tailMap(from).values.sumOf { it.earned }

    /**
     * The user was online [minutes] more on [date] (the host counts this from the realtime link):
     * that day's earnings follow the tiers, and a higher level is stored and announced.
     */
    fun online(user: Account, minutes: Double, date: LocalDate = today()) {
        val day = track(user).getOrPut(date) { Day(date) }
        day.minutes += minutes
        day.earned = tiers.filter { day.minutes >= it.first }.maxOfOrNull { it.second }?.coerceAtMost(DAILY_CAP) ?: 0.0
        val level = levelFor(activeDays(user))
        if (level > user.level) {
            user.level = level
            server.push(user.id, "account.level.up", buildJsonObject { put("level", level); put("active_days", activeDays(user)) })
        }
    }

    fun rules(): JsonObject = buildJsonObject {
        put("max_level", MAX_LEVEL)
        put("formula", "升到 Lv.n 需要累计活跃 n(n−1)/2 天；每天按在线时长计活跃天数。")
        put("icons", JsonArray(listOf(Triple("crown", "皇冠", 64), Triple("sun", "太阳", 16), Triple("moon", "月亮", 4), Triple("star", "星星", 1)).map { (k, label, n) ->
            buildJsonObject { put("key", k); put("label", label); put("levels", n) }
        }))
        put("daily_cap", DAILY_CAP)
        put("online", JsonArray(tiers.map { (m, d) -> buildJsonObject { put("minutes", m); put("days", d) } }))
        put("bonuses", JsonArray(emptyList()))
        put("milestones", JsonArray(listOf(4, 16, 64).map { buildJsonObject { put("level", it); put("days", daysFor(it)) } }))
    }

    /** The board: everyone with active days, by total ("all") or by this month's gain ("month"). */
    fun ranked(period: String): List<Pair<Account, Double>> {
        val from = if (period == "month") today().withDayOfMonth(1) else LocalDate.MIN
        return server.accounts.byId.values.map { it to gained(it, from) }.filter { it.second > 0 }
            .sortedWith(compareByDescending<Pair<Account, Double>> { it.second }.thenBy { it.first.id })
    }

    fun boardItem(rank: Int, a: Account): JsonObject = buildJsonObject {
        put("rank", rank); put("user", a.json()); put("level", a.level)
        put("active_days", activeDays(a)); put("gained", gained(a, today().withDayOfMonth(1)))
    }

    fun me(user: Account): JsonObject {
        val active = activeDays(user)
        val next = (user.level + 1).takeIf { it <= MAX_LEVEL }
        val track = track(user)
        val today = track[today()]
        var streak = 0
        while (track[today().minusDays(streak.toLong())]?.earned?.let { it > 0 } == true) streak++
        return buildJsonObject {
            put("level", user.level); put("active_days", active); put("level_days", daysFor(user.level))
            put("next_level", next); put("next_level_days", next?.let { daysFor(it) })
            put("days_to_next", next?.let { (daysFor(it) - active).coerceAtLeast(0.0) })
            put("streak", streak)
            put("rank", ranked("all").indexOfFirst { it.first.id == user.id }.takeIf { it >= 0 }?.plus(1))
            put("registered_days", track.keys.firstOrNull()?.let { ChronoUnit.DAYS.between(it, today()).toInt() + 1 } ?: 1)
            put("today", buildJsonObject {
                put("date", today().toString()); put("online_minutes", today?.minutes ?: 0.0)
                put("base", today?.earned ?: 0.0); put("bonuses", JsonArray(emptyList()))
                put("earned", today?.earned ?: 0.0); put("cap", DAILY_CAP)
            })
        }
    }

    fun history(user: Account, n: Int): JsonArray = JsonArray(track(user).descendingMap().values
        .filter { !it.date.isBefore(today().minusDays(n.toLong() - 1)) }
        .map { d ->
            buildJsonObject {
                put("date", d.date.toString()); put("online_minutes", d.minutes)
                put("base", d.earned); put("bonus", 0.0); put("earned", d.earned)
            }
        })

    companion object {
        const val MAX_LEVEL = 256
        const val DAILY_CAP = 1.0
    }
}

val StubServer.levels: Levels get() = area { Levels(this) }

fun StubServer.installLevels() {
    handle("GET", "/levels/rules") { server.levels.rules() }
    handle("GET", "/levels/me") { server.levels.me(me) }
    handle("GET", "/levels/me/history") { server.levels.history(me, query("days")?.toIntOrNull() ?: 30) }
    handle("GET", "/levels/leaderboard") {
        val period = if (query("period") == "month") "month" else "all"
        val limit = query("limit")?.toIntOrNull() ?: 50
        val offset = query("offset")?.toIntOrNull() ?: 0
        val ranked = server.levels.ranked(period)
        val mine = ranked.indexOfFirst { it.first.id == me.id }
        buildJsonObject {
            put("period", period)
            put("items", JsonArray(ranked.drop(offset).take(limit).mapIndexed { i, (a, _) -> server.levels.boardItem(offset + i + 1, a) }))
            put("total", ranked.size)
            if (mine >= 0) put("me", server.levels.boardItem(mine + 1, me))
        }
    }
}
