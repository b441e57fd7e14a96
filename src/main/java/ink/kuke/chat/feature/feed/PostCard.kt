/*
 * Renders one feed post as a Compose card and forwards every tap to the callbacks in the
 * PostCardActions it is given. PostCard stacks these parts in one themed column: the header, the
 * body text, a summary of a reposted post, CCW creation cards, an image grid, a like summary and
 * an action row. A null optional callback (open, likes list, repost, edit, pin or delete) hides
 * its tap target or menu entry. PostHeader keeps the only local state, a remembered flag for the
 * creator menu. ImageGrid and CcwCreationCard are public, and both pass image paths through
 * Endpoints.absolute before loading them with Coil's AsyncImage.
 */
package ink.kuke.chat.feature.feed

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ink.kuke.chat.core.net.Endpoints
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.icons.duotone
import ink.kuke.chat.ui.theme.KcTheme

/**
 * 帖子卡片。
 * 头部 → 正文(话题高亮) → 转发片 / CCW 作品 → 图片网格 → 「N 人赞过」→ 赞/评/转/分享 行；
 * 置顶/审核 标签、创作者菜单(编辑/置顶/删除)。`flat` 为 true 时无圆角、不可点开、正文不截断。
 */
@Composable
fun PostCard(
    post: Post,
    actions: PostCardActions,
    modifier: Modifier = Modifier,
    flat: Boolean = false,
    trailing: (@Composable () -> Unit)? = null,
) {
    val c = KcTheme.colors
    val t = KcTheme.type
    // A flat card gets 0dp corners, so it sits edge to edge with its surroundings. A card in a
    // list gets 14dp corners.
    val shape = RoundedCornerShape(if (flat) 0.dp else 14.dp)
    // The caller's modifier comes first in the chain, so its own sizing and padding apply outside
    // the clip and the panel background.
    val background = modifier
        .fillMaxWidth()
        .clip(shape)
        .background(c.panel)

    val onOpen = actions.onOpen
    // onOpen is copied into a local val so that the null check smart-casts it for the tap call. A
    // flat card is never tappable, even when onOpen is set.
    val cardModifier = if (!flat && onOpen != null) {
        background.tap(scale = 0.99f, onClick = onOpen)
    } else {
        background
    }
    Column(
        modifier = cardModifier.padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        PostHeader(post = post, actions = actions, trailing = trailing)

        // 正文：flat 展开多行，流里 8 行截断；`#话题` 渲染为强调色（点击交给 onTopic）。
        if (post.content.isNotBlank()) {
            val uriHandler = LocalUriHandler.current
            // The annotated body is rebuilt only when the content or the accent colour changes.
            // actions.onTopic and uriHandler are not keys, so the lambdas captured on the first
            // build are kept until one of the keys changes.
            val styledBody = remember(post.content, c.accent) {
                // runCatching discards any exception from openUri, so a link that cannot be opened
                // does nothing instead of ending the composition with an error.
                postAnnotated(
                    content = post.content,
                    linkColor = c.accent,
                    onTopic = actions.onTopic,
                    onUrl = { url -> runCatching { uriHandler.openUri(url) } },
                )
            }
            // Int.MAX_VALUE lifts the line limit for a flat card. In the feed, text past 8 lines
            // ends in an ellipsis.
            Text(
                text = styledBody,
                modifier = Modifier.padding(top = 10.dp),
                color = c.text,
                style = t.body,
                maxLines = if (flat) Int.MAX_VALUE else 8,
                overflow = TextOverflow.Ellipsis,
            )
        }

        // 转发的原帖摘要。
        post.repostOf?.let { original ->
            Column(
                modifier = Modifier
                    .padding(top = 8.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(c.panelMuted)
                    .padding(10.dp),
            ) {
                // If the original post has no author object, the label falls back to "用户" followed
                // by the numeric authorId.
                Text(
                    text = original.author?.displayName ?: "用户 ${original.authorId}",
                    color = c.muted,
                    style = t.caption,
                    fontWeight = FontWeight.W600,
                )
                // A blank original body is shown as a fixed placeholder, so an image-only repost
                // still shows a line of text.
                Text(
                    text = original.content.ifBlank { "（图片动态）" },
                    modifier = Modifier.padding(top = 2.dp),
                    color = c.text,
                    style = t.secondary,
                    maxLines = 4,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        // Each creation gets its own card with 8dp of space above it. An empty list draws nothing.
        post.ccwCreations.forEach { creation ->
            CcwCreationCard(
                creation = creation,
                modifier = Modifier.padding(top = 8.dp),
            )
        }

        if (post.imageUrls.isNotEmpty()) {
            // onImage gets the full URL list plus the tapped index, so a viewer can open at that
            // image and page through the rest.
            ImageGrid(
                urls = post.imageUrls,
                onClick = { i -> actions.onImage(post.imageUrls, i) },
                modifier = Modifier.padding(top = 10.dp),
            )
        }

        // The whole like summary row is skipped when likeCount is zero or negative.
        if (post.likeCount > 0) {
            val openLike = actions.onLikes
            // The row is clipped to 12dp corners and made tappable only when a likes-list callback
            // exists. Otherwise it stays a plain padded row.
            val likeSummaryModifier = Modifier
                .padding(top = 10.dp)
                .let { base ->
                    if (openLike == null) {
                        base
                    } else {
                        base
                            .clip(RoundedCornerShape(12.dp))
                            .tap(scale = 0.98f, onClick = openLike)
                    }
                }
            Row(
                modifier = likeSummaryModifier,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // 赞过用户头像叠放，点整行打开赞过列表。
                val likers = post.recentLikes.take(3)
                // The width is (n − 1) × 14 + 22 dp for n likers, capped at 3. For example, 3
                // likers give 50dp. 0 likers are coerced to 1, which gives 22dp, so the text keeps
                // the same start position.
                Box(
                    modifier = Modifier
                        .width(((likers.size.coerceAtLeast(1) - 1) * 14 + 22).dp)
                        .height(22.dp),
                ) {
                    // Each 22dp avatar is offset 14dp from the previous one, so neighbours overlap
                    // by 8dp. Box draws its children in order, so later likers appear on top.
                    likers.forEachIndexed { i, u ->
                        Avatar(
                            url = u.avatarUrl,
                            name = u.displayName,
                            seed = u.id,
                            size = 22.dp,
                            modifier = Modifier
                                .offset(x = (i * 14).dp)
                                .clip(CircleShape),
                        )
                    }
                }
                // weight(1f, fill = false) lets a long summary shrink and ellipsize without
                // stretching, which keeps the chevron right after the text.
                Text(
                    text = likeSummary(post),
                    modifier = Modifier
                        .padding(start = 8.dp)
                        .weight(1f, fill = false),
                    color = c.muted,
                    style = t.caption,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The chevron appears under the same condition that makes the row tappable, so it
                // only shows when the likes list can be opened.
                if (actions.onLikes != null) {
                    KcIcon(
                        icon = KcIcons.chevron,
                        tint = c.subtle,
                        modifier = Modifier.padding(start = 2.dp),
                        size = 14.dp,
                    )
                }
            }
        }

        // 底部互动区：赞(已赞为危险色) / 评 / 转 / 分享，铺满宽度，两端对齐排开。
        Row(
            modifier = Modifier
                .padding(top = 8.dp)
                .fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // A liked post switches to the duotone heart and the danger colour. The label is the
            // compact count, or the word "赞" when the count is zero.
            ActionButton(
                icon = if (post.likedByMe) KcIcons.heart.duotone() else KcIcons.heart,
                label = if (post.likeCount > 0) compactCount(post.likeCount) else "赞",
                color = if (post.likedByMe) c.danger else c.muted,
                onClick = actions.onLike,
            )
            ActionButton(
                icon = KcIcons.message,
                label = if (post.commentCount > 0) compactCount(post.commentCount) else "评论",
                color = c.muted,
                onClick = actions.onComment,
            )
            // When repost is unavailable, only three buttons remain, and SpaceBetween spreads
            // those three across the full width.
            if (actions.onRepost != null) {
                ActionButton(
                    icon = KcIcons.forward,
                    label = "转发",
                    color = c.muted,
                    onClick = actions.onRepost,
                )
            }
            ActionButton(
                icon = KcIcons.share,
                label = "分享",
                color = c.muted,
                onClick = actions.onShare,
            )
        }
    }
}

@Composable
private fun PostHeader(
    post: Post,
    actions: PostCardActions,
    trailing: (@Composable () -> Unit)?,
) {
    val c = KcTheme.colors
    val t = KcTheme.type
    // The menu-open flag is remembered per PostHeader composition. Each item's click resets it,
    // and so does dismissing the menu.
    val menuOpen = remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Tapping the avatar reports post.authorId to onUser.
        Box(
            modifier = Modifier.tap(scale = 0.94f, onClick = { actions.onUser(post.authorId) }),
        ) {
            Avatar(
                url = post.author?.avatarUrl,
                name = post.authorName,
                seed = post.authorId,
                size = 42.dp,
            )
        }
        // weight(1f) gives the name and time column all the width left over after the avatar, the
        // trailing slot and the menu button.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 10.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // fill = false lets a long name ellipsize while the level, pinned and review tags
                // stay visible after it.
                Text(
                    text = post.authorName,
                    modifier = Modifier.weight(1f, fill = false),
                    color = c.text,
                    style = t.rowTitle,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A missing author is shown at level 0.
                LevelTag(post.author?.accountLevel ?: 0)
                // A post counts as pinned whenever pinnedAt is non-null, whatever its value.
                if (post.pinnedAt != null) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        KcIcon(KcIcons.pin, c.warn, size = 12.dp)
                        Text("置顶", color = c.warn, fontSize = 11.sp, fontWeight = FontWeight.W600, modifier = Modifier.padding(start = 2.dp))
                    }
                }
                // Only the exact strings "pending" and "rejected" produce a tag. Any other status,
                // including null, shows none.
                if (post.moderationStatus == "pending") {
                    SmallTag("审核中", c.warn, c.warn.copy(alpha = 0.14f))
                }
                if (post.moderationStatus == "rejected") {
                    SmallTag("未通过", c.danger, c.danger.copy(alpha = 0.14f))
                }
            }
            Text(
                text = "${postTime(post.createdAt)} · ${visibilityLabel(post.visibility)}",
                color = c.subtle,
                style = t.caption,
            )
        }
        // The caller's trailing content is placed before the menu button, so the menu button
        // always comes last.
        trailing?.invoke()
        // The overflow button appears only if at least one of edit, pin or delete is supplied.
        val hasMenu =
            actions.onDelete != null || actions.onPin != null || actions.onEdit != null
        if (hasMenu) {
            Box {
                CircleIconButton(
                    icon = KcIcons.more,
                    tint = c.muted,
                    onClick = { menuOpen.value = true },
                    size = 36,
                )
                // Placing the DropdownMenu inside the same Box as the button anchors the menu to
                // that button.
                DropdownMenu(
                    expanded = menuOpen.value,
                    onDismissRequest = { menuOpen.value = false },
                ) {
                    if (actions.onEdit != null) {
                        // Each item closes the menu before calling its action, so the menu is
                        // already shut if the action changes or removes this post.
                        DropdownMenuItem(
                            text = { Text("编辑") },
                            onClick = {
                                menuOpen.value = false
                                actions.onEdit.invoke()
                            },
                        )
                    }
                    if (actions.onPin != null) {
                        // The label switches between pin and unpin based on pinnedAt. The same
                        // onPin callback is called in both cases.
                        DropdownMenuItem(
                            text = { Text(if (post.pinnedAt != null) "取消置顶" else "置顶") },
                            onClick = {
                                menuOpen.value = false
                                actions.onPin.invoke()
                            },
                        )
                    }
                    if (actions.onDelete != null) {
                        DropdownMenuItem(
                            text = { Text("删除", color = c.danger) },
                            onClick = {
                                menuOpen.value = false
                                actions.onDelete.invoke()
                            },
                        )
                    }
                }
            }
        }
    }
}

/** CCW 创作作品专属卡片。 */
@Composable
fun CcwCreationCard(
    creation: CcwCreation,
    modifier: Modifier = Modifier,
) {
    val c = KcTheme.colors
    val uriHandler = LocalUriHandler.current
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(c.panelMuted)
            .tap(scale = 0.98f) {
                // A blank URL makes the tap do nothing. Exceptions from openUri are discarded.
                if (creation.url.isNotBlank()) runCatching { uriHandler.openUri(creation.url) }
            }
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The cover box is fixed at 88×56dp. Its faint fill shows while the image loads, or in
        // place of an image that fails to load.
        Box(
            modifier = Modifier
                .size(88.dp, 56.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(c.fill.copy(alpha = 0.12f)),
        ) {
            AsyncImage(
                model = Endpoints.absolute(creation.coverUrl),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.matchParentSize(),
            )
        }
        Column(modifier = Modifier.weight(1f).padding(start = 10.dp)) {
            Text(
                text = creation.title.ifBlank { "CCW 作品" },
                color = c.text,
                style = KcTheme.type.rowTitle,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Blank or null parts are left out before joining. For example, with a blank author
            // and both counts null, meta is an empty string and the caption is blank.
            val meta = listOfNotNull(
                creation.authorName.takeIf { it.isNotBlank() },
                creation.likeCount?.let { "${compactCount(it)} 赞" },
                creation.viewCount?.let { "${compactCount(it)} 浏览" },
            ).joinToString(" · ")
            Text(meta, color = c.muted, style = KcTheme.type.caption, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The trailing external icon marks the card as opening a URL.
        KcIcon(KcIcons.external, c.subtle, size = 18.dp)
    }
}

/** 底部动作按钮：图标 + 计数 / 文案，按下微缩。 */
@Composable
private fun ActionButton(
    icon: ImageVector,
    label: String,
    color: Color,
    onClick: () -> Unit,
) {
    // The tap modifier comes before the horizontal padding, so the padded area is part of the
    // 40dp-high tap target.
    Row(
        modifier = Modifier
            .height(40.dp)
            .tap(scale = 0.92f, onClick = onClick)
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        KcIcon(icon = icon, tint = color, size = 20.dp)
        Text(
            text = label,
            color = color,
            style = KcTheme.type.secondary,
            modifier = Modifier.padding(start = 6.dp),
        )
    }
}

/**
 * 图片网格：1→单张(4:3)；(2,4)→双列；其余→三列。`onClick(index)` 回传点击的序号。
 */
@Composable
fun ImageGrid(
    urls: List<String>,
    onClick: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = KcTheme.colors
    // One image gets one column, two or four get two, and any other count gets three. For example,
    // 5 images give 3 columns, with a row of 3 and then a row of 2.
    val columns = when (urls.size) {
        1 -> 1
        2, 4 -> 2
        else -> 3
    }
    val radius = RoundedCornerShape(10.dp)
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // withIndex is applied before chunked, so every cell keeps its position in the whole urls
        // list and onClick reports that index, not the position within its row.
        urls.withIndex().chunked(columns).forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                row.forEach { (index, url) ->
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .aspectRatio(if (columns == 1) 4f / 3f else 1f)
                            .clip(radius)
                            .background(c.panelMuted)
                            .tap(scale = 0.98f, onClick = { onClick(index) }),
                    ) {
                        AsyncImage(
                            model = Endpoints.absolute(url),
                            contentDescription = null,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier.matchParentSize(),
                        )
                    }
                }
                // A short last row is filled with weighted spacers. For example, with 5 images the
                // second row has 2 cells and 1 spacer, so its cells match the width of the cells
                // above.
                repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}
