/*
 * Builds the headers a client attaches to a request: a millisecond timestamp, a 16-hex-character
 * random nonce, and a proof. The proof is the lowercase hex SHA-256 of the method, path, timestamp
 * and nonce joined by '|'. headers() creates the timestamp and nonce and passes the same values to
 * proof(), so the receiver can recompute the hash from the headers.
 */
package ink.kuke.chat.core.net

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale

object ClientProof {
    private const val CLIENT = "kukechat-web/android-2.0.0"
    private val random = SecureRandom()

    fun headers(method: String, path: String): Map<String, String> {
        val timestamp = System.currentTimeMillis().toString()
        val nonce = ByteArray(8).also(random::nextBytes).joinToString("") {
            "%02x".format(it)
        }

        return mapOf(
            "X-Kuke-Client" to CLIENT,
            "X-Kuke-Timestamp" to timestamp,
            "X-Kuke-Nonce" to nonce,
            "X-Kuke-Proof" to proof(
                method = method,
                path = path,
                timestamp = timestamp,
                nonce = nonce
            )
        )
    }

    fun proof(
        method: String,
        path: String,
        timestamp: String,
        nonce: String
    ): String {
        // The query is dropped, so "/a?x=1" and "/a" hash alike. Upper-casing the method with
        // Locale.ROOT keeps the result independent of the device locale.
        val pathOnly = path.substringBefore('?')
        val canonical =
            "${method.uppercase(Locale.ROOT)}|$pathOnly|$timestamp|$nonce|KukeChat"

        return MessageDigest
            .getInstance("SHA-256")
            .digest(canonical.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }
}
