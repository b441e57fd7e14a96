/*
 * Opens the detail page of the tapped post, identified only by its id.
 */
package ink.kuke.chat.feature.jury

/** 点击卡片跳到帖子详情。 */
internal class HallPostOpenAction(private val ctx: JuryCtx, private val post: HallPost) : () -> Unit {
    override fun invoke() {
        ctx.go(JuryPage.HallPost(post.id))
    }
}
