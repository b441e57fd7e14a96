/*
 * Invoked on click, navigates ctx to the bulletin case page for row.caseId.
 */
package ink.kuke.chat.feature.jury

internal class BulletinClick(private val ctx: JuryCtx, private val row: PublicCase) : () -> Unit {
    override fun invoke() {
        ctx.go(JuryPage.BulletinCase(row.caseId))
    }
}
