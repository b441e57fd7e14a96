package ink.kuke.chat.feature.jury

import androidx.compose.runtime.Composable
import ink.kuke.chat.ui.components.KcPage

// Case detail page: shows a jury case under its review number with a back action.
@Composable
fun JuryCaseDetailPage(ctx: JuryCtx, caseId: Long) {
    // Back delegates to ctx, so this page holds no navigation state.
    KcPage(
        title = reviewNo(caseId),
        onBack = { ctx.back() },
    ) {
        CaseDetailBody(ctx, caseId, null)
    }
}
