package ink.kuke.chat.feature.teamup

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// 技能筛选行。
@Composable
internal fun LazyItemScope.SkillRowItem(vm: TeamupViewModel) = SkillRow(vm)
