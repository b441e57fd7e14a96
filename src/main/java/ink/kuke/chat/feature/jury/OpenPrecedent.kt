/*
 * A callable that, when invoked, navigates to one precedent's page.
 */
package ink.kuke.chat.feature.jury

internal data class OpenPrecedent(private val ctx: JuryCtx, private val item: Precedent) : () -> Unit {
    override fun invoke() {
        ctx.go(JuryPage.Precedent(item.id))
    }
}
