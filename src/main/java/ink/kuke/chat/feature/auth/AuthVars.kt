package ink.kuke.chat.feature.auth

/** Login/register toggle plus the entered name, nickname, password and confirmation. */
data class AuthVars(
    val register: Boolean = false,
    val name: String = "",
    val nick: String = "",
    val pw: String = "",
    val conf: String = "",
) {
    /**
     * Two empty fields never count as a match.
     */
    val passwordsMatch: Boolean get() = pw.isNotEmpty() && pw == conf

    /**
     * Stripping runs before take(22), so 25 characters containing 3 brackets still leave 22.
     */
    companion object {
        /** Strips brackets, braces, colons, backslashes and newlines; max 22 chars. */
        fun clean(s: String): String =
            s.replace(Regex("[\\[\\]()<>{}:\\\\\\n]"), "").take(22)
    }
}
