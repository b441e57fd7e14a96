// Stand-in for the KukeChat API host: app releases (/app/releases…) and their APK downloads.
package ink.kuke.chat.stub

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

class Release(
    val version: String,
    val platform: String,
    val channel: String,
    val changelog: String,
    val minSupported: String?,
    val publishedAt: String,
) {
    /** The package served for this release: only its bytes matter here. */
    val apk: ByteArray = "kukechat-$platform-$version".toByteArray()

    fun json(): JsonObject = buildJsonObject {
        put("version", version)
        put("changelog", changelog)
        put("published_at", publishedAt)
        put("size", apk.size)
        put("url", "${StubServer.API}/app/releases/$version/download?platform=$platform&channel=$channel")
        put("min_supported_version", minSupported)
    }
}

class AppUpdates(private val server: StubServer) {
    /** In the order they were published; only a test's own call publishes one. */
    val releases = ArrayList<Release>()

    /** Publishes [version] and tells every open socket, as the real host announces a release. */
    fun publish(
        version: String,
        changelog: String = "",
        minSupported: String? = null,
        platform: String = "android",
        channel: String = "stable",
    ): Release = synchronized(server) {
        val release = Release(version, platform, channel, changelog, minSupported, server.now())
        releases += release
        val event = buildJsonObject { put("platform", platform); put("channel", channel); put("version", version) }
        server.accounts.byId.keys.forEach { server.push(it, "release.published", event) }
        release
    }

    fun of(call: Call): List<Release> {
        val platform = call.query("platform") ?: "android"
        val channel = call.query("channel") ?: "stable"
        return releases.filter { it.platform == platform && it.channel == channel }
    }
}

val StubServer.appUpdates: AppUpdates get() = area { AppUpdates(this) }

fun StubServer.installAppUpdates() {
    handle("GET", "/app/releases/latest") {
        server.appUpdates.of(this).lastOrNull()?.json() ?: throw HttpError(404, "no_release", "还没有发布过版本")
    }
    handle("GET", "/app/releases") {
        JsonArray(server.appUpdates.of(this).reversed().map { it.json() })
    }
    handle("GET", "/app/releases/{version}/download") {
        val release = server.appUpdates.of(this).lastOrNull { it.version == param("version") }
            ?: throw HttpError(404, "not_found", "没有这个版本")
        MockResponse().setResponseCode(200)
            .setHeader("Content-Type", "application/vnd.android.package-archive")
            .setBody(Buffer().write(release.apk))
    }
}
