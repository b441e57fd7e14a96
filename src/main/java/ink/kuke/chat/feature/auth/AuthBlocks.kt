package ink.kuke.chat.feature.auth

/**
 * Specs are looked up by string id; spec() throws for any id outside LoginIds and RegisterIds.
 */
internal object AuthBlocks {
    const val BRAND: String = "KukeChat"

    /** The blocks of the login sequence, in order. */
    val LoginIds = listOf("hat", "say", "pw", "open", "chat")

    /** The blocks of the register sequence, in order; `ifc` nests the account creation. */
    val RegisterIds = listOf("hat", "say", "nick", "ifc")

    fun sayText(v: AuthVars): String {
        // An empty name falls back to a placeholder, so the greeting never ends in a bare comma.
        val nm = v.name.ifEmpty { "Scratcher" }
        // Register and login modes show different greetings around the same name.
        return if (v.register) "\u6b22\u8fce\u52a0\u5165\uff0c$nm!" else "\u4f60\u597d\uff0c$nm!"
    }

    /**
     * One bullet per character, capped at 14, e.g. a 20-character password shows 14 bullets, so
     * the length is hidden past 14.
     */
    private fun dots(s: String): String = "\u2022".repeat(minOf(s.length, 14)) // •

    /** The ordered block ids for the current mode. Register's `nick` only materializes
     * when non-empty. */
    fun wantIds(v: AuthVars): List<String> =
        if (v.register) RegisterIds.filter { it != "nick" || v.nick.isNotEmpty() } else LoginIds

    /** Build the Spec for a block id from the current variables. */
    fun spec(id: String, v: AuthVars): Spec = when (id) {
        "hat" -> Spec(BlockShape.Hat, Cats.events, listOf(Part.Label("\u5f53"), Part.Flag, Part.Label("\u88ab\u70b9\u51fb")))
        "say" -> Spec(BlockShape.Stack, Cats.looks, listOf(Part.Label("\u8bf4"), Part.Str(sayText(v))))
        "pw" -> Spec(BlockShape.Stack, Cats.variables, listOf(Part.Label("\u5c06"), Part.Drop("\u5bc6\u7801"), Part.Label("\u8bbe\u4e3a"), Part.Str(dots(v.pw))))
        "nick" -> Spec(BlockShape.Stack, Cats.variables, listOf(Part.Label("\u5c06"), Part.Drop("\u6635\u79f0"), Part.Label("\u8bbe\u4e3a"), Part.Str(v.nick)))
        "open" -> Spec(BlockShape.Stack, Cats.kuke, listOf(Part.ExtIcon, Part.Label("\u5c06"), Part.Label(BRAND), Part.Label("\u7a97\u53e3"), Part.Drop("\u6253\u5f00")))
        "chat" -> Spec(BlockShape.Stack, Cats.kuke, listOf(Part.ExtIcon, Part.Label("\u63a8\u8350\u6dfb\u52a0\u597d\u53cb"), Part.Str("1"), Part.Label("\u9644\u52a0\u6d88\u606f"), Part.Str("\u4e00\u8d77\u804a\u5929\u5427!")))
        // the "if passwords match" C block; its mouth holds the account creation
        "ifc" -> Spec(
            BlockShape.CBlock, Cats.control,
            listOf(
                Part.Label("\u5982\u679c"),
                Part.Bool(Cats.operators, listOf(Part.Str(dots(v.pw)), Part.Label("="), Part.Str(dots(v.conf))), true),
                Part.Label("\u90a3\u4e48"),
            ),
            listOf(
                Spec(BlockShape.Stack, Cats.custom, listOf(Part.Label("\u521b\u5efa"), Part.Str(v.name.ifEmpty { "\u65b0\u7684 $BRAND" }), Part.Label("\u8d26\u53f7"))),
            ),
        )
        else -> error("unknown block $id")
    }
}
