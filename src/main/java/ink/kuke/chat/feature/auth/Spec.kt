/*
 * Describes a block by shape, category, parts and nested specs, and builds a string code from them
 * once, on first use.
 */
package ink.kuke.chat.feature.auth

class Spec(val shape: BlockShape, val cat: Cat, val parts: List<Part>, val inner: List<Spec> = emptyList()) {

    /** Compact textual encoding of this spec, its parts and its inner specs. */
    val code: String by lazy {
        val b = StringBuilder()

        fun spec(sp: Spec) {
            b.append(sp.shape.name).append('{')
            // A Bool part writes its own parts inside angle brackets, and every part, nested or
            // not, ends with '|'.
            fun part(p: Part) {
                when (p) {
                    is Part.Label -> b.append("L:").append(p.text)
                    Part.Flag -> b.append("F")
                    Part.ExtIcon -> b.append("I")
                    is Part.Str -> b.append("S:").append(p.text)
                    is Part.Drop -> b.append("D:").append(p.text)
                    Part.BoolSlot -> b.append("B")
                    is Part.Bool -> {
                        b.append("<")
                        for (q in p.parts) part(q)
                        b.append(">")
                    }
                }
                b.append('|')
            }
            for (p in sp.parts) part(p)
            // Inner specs follow all parts, each in its own braces; a shape named A with one Flag
            // and one inner B with no parts gives A{F|B{}}.
            for (i in sp.inner) spec(i)
            b.append('}')
        }
        spec(this)
        b.toString()
    }
}
