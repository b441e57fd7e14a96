/*
 * Names every jury screen as one sealed type: fixed screens are singleton objects and detail
 * screens are data classes holding the id they open, so a when over JuryPage can be exhaustive.
 */
package ink.kuke.chat.feature.jury

/**
 * 陪审员权能的页（路由）。
 */
sealed interface JuryPage {
    /** 入选页。 */
    data object Home : JuryPage

    /** 手册。 */
    data object Handbook : JuryPage

    /** 陪审我的。 */
    data object Mine : JuryPage

    /** 陪审大厅。 */
    data object Hall : JuryPage

    /** 陪审要闻。 */
    data object Bulletin : JuryPage

    data object Exam : JuryPage

    data object Practice : JuryPage

    data object Senior : JuryPage

    /** 评审台卷宗柜。 */
    data object Desk : JuryPage

    /** 判例集。 */
    data object Precedents : JuryPage

    /** 个人成长。 */
    data object Growth : JuryPage

    /** 声望榜。 */
    data object Ranking : JuryPage
    /**
     * Equality goes by id, so two HallPost values with the same postId are equal.
     */
    data class HallPost(val postId: Long) : JuryPage
    data class BulletinCase(val caseId: Long) : JuryPage
    data class Precedent(val precedentId: Long) : JuryPage
    data class MineCase(val caseId: Long) : JuryPage
}
