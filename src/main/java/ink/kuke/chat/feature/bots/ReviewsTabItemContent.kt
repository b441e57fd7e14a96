/*
 * Renders one bot review as a Compose card, and is itself a composable function value, so it can
 * be passed wherever a `@Composable () -> Unit` is expected. The review's fields become a header
 * (avatar, name, stars, date), optional body text, a panel per reply and an action row. Like taps
 * launch suspend actions on the supplied scope with the api, the bot and the `onChanged` callback.
 * Reply taps only write the shared `replyTarget` and `replyText` states, which the caller owns and
 * reads to drive its reply input. The pair holds the review plus either a reply id or null for a
 * top-level reply.
 */
package ink.kuke.chat.feature.bots

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Body of a single review card: author header, content, replies and the like/reply actions.
internal class ReviewsTabItemContent(
    private val review: BotReview,
    private val type: KcType,
    private val colors: KcColors,
    private val scope: CoroutineScope,
    private val api: BotApi,
    private val bot: Bot,
    private val onChanged: () -> Unit,
    private val replyTarget: MutableState<Pair<BotReview, Long?>?>,
    private val replyText: MutableState<String>,
) : @Composable () -> Unit {
    /**
     * Everything here reads the constructor's `review`. The card shows different likes or replies
     * only when it is built again with another `BotReview`.
     */
    @Composable
    override fun invoke() {
        androidx.compose.foundation.layout
            .Column(
                modifier =
                    Modifier.padding(
                        14.dp,
                    ),
                verticalArrangement =
                    androidx.compose.foundation.layout.Arrangement
                        .spacedBy(6.dp),
            ) {
                androidx.compose.foundation.layout.Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The seed falls back from `user.id` to `review.userId`, so the avatar gets a
                    // seed even when the user object is absent. The name falls back to "?".
                    ink.kuke.chat.ui.components.Avatar(
                        url = review.user?.avatarUrl,
                        name = review.user?.displayName ?: "?",
                        seed = review.user?.id ?: review.userId,
                        size = 30.dp,
                    )
                    // `weight(1f)` gives the name and rating column the row's width left over
                    // after the 30dp avatar.
                    androidx.compose.foundation.layout.Column(
                        modifier = Modifier.weight(1f).padding(start = 10.dp),
                    ) {
                        // With no user object, the label is "用户 " followed by the numeric id. For
                        // example, userId 42 shows "用户 42".
                        Text(
                            review.user?.displayName ?: "用户 ${review.userId}",
                            color = colors.text,
                            fontWeight = FontWeight.W600,
                            style = type.secondary,
                        )
                        androidx.compose.foundation.layout.Row(
                            horizontalArrangement =
                                androidx.compose.foundation.layout.Arrangement
                                    .spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Stars are drawn at 12dp next to the formatted creation date, sharing
                            // the 6dp spacing.
                            Stars(review.rating, 12.dp)
                            Text(
                                dateText(review.createdAt),
                                color = colors.subtle,
                                style = type.caption,
                            )
                        }
                    }
                }
                // Null, empty and whitespace-only content are all skipped, so a rating-only review
                // shows no blank text line.
                if (!review.content.isNullOrBlank()) {
                    Text(
                        review.content,
                        color = colors.text,
                        style = type.body,
                    )
                }
                // Replies render in list order. Because `clip` comes before `background`, the
                // muted fill follows the 8dp rounded corners.
                review.replies.forEach { reply ->
                    androidx.compose.foundation.layout.Column(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(8.dp))
                                .background(
                                    colors.panelMuted,
                                ).padding(10.dp),
                    ) {
                        // The reply author is followed by " 回复 " and the parent author's name when
                        // `parentAuthor` is set. For example, author A answering B gives "A 回复 B".
                        // Otherwise only the author is shown.
                        Text(
                            (reply.user?.displayName ?: "用户 ${reply.userId}") +
                                (
                                    reply.parentAuthor?.let {
                                        " 回复 ${it.displayName}"
                                    }
                                        ?: ""
                                ),
                            color = colors.accent,
                            style = type.caption,
                        )
                        Text(reply.content, color = colors.text, style = type.secondary)
                        androidx.compose.foundation.layout.Row(
                            modifier = Modifier.padding(top = 4.dp),
                            horizontalArrangement =
                                androidx.compose.foundation.layout.Arrangement
                                    .spacedBy(14.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // The label and colour both switch on `likedByMe`, e.g. "已赞 3" in
                            // accent versus "赞 3" in muted. The tap launches a coroutine so the
                            // suspend action runs outside composition.
                            Text(
                                if (reply.likedByMe) {
                                    "已赞 ${reply.likeCount}"
                                } else {
                                    "赞 ${reply.likeCount}"
                                },
                                modifier =
                                    Modifier.clickable(
                                        onClick = {
                                            scope.launch {
                                                // The whole review is passed along with the reply,
                                                // and `onChanged` is handed to the action rather
                                                // than called here.
                                                likeReplyAction(api, bot, review, reply, onChanged)
                                            }
                                        },
                                    ),
                                color = if (reply.likedByMe) colors.accent else colors.muted,
                                style = type.caption,
                            )
                            // Targets this specific reply by storing (review, reply.id). It also
                            // clears `replyText` so the composer starts with an empty draft
                            // instead of text meant for another target.
                            Text(
                                "回复",
                                modifier =
                                    Modifier.clickable(
                                        onClick = {
                                            replyTarget.value = review to reply.id
                                            replyText.value = ""
                                        },
                                    ),
                                color = colors.muted,
                                style = type.caption,
                            )
                        }
                    }
                }
                // Review-level actions mirror the per-reply ones but use 16dp spacing.
                androidx.compose.foundation.layout.Row(
                    horizontalArrangement =
                        androidx.compose.foundation.layout.Arrangement
                            .spacedBy(16.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Same like pattern as for replies, but it calls `likeReviewAction`, which
                    // receives no reply.
                    Text(
                        if (review.likedByMe) "已赞 ${review.likeCount}" else "赞 ${review.likeCount}",
                        modifier =
                            Modifier.clickable(
                                onClick = {
                                    scope.launch { likeReviewAction(api, bot, review, onChanged) }
                                },
                            ),
                        color = if (review.likedByMe) colors.accent else colors.muted,
                        style = type.caption,
                    )
                    // A null second element marks a reply to the review itself rather than to one
                    // of its replies. The draft is cleared the same way.
                    Text(
                        "回复",
                        modifier =
                            Modifier.clickable(
                                onClick = {
                                    replyTarget.value = review to null
                                    replyText.value = ""
                                },
                            ),
                        color = colors.muted,
                        style = type.caption,
                    )
                }
            }
    }
}
