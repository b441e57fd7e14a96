/*
 * Holds a jury's configuration as one serializable value, where every field defaults so partial
 * input still decodes; absent optional limits and rule groups stay null, and callers test
 * capabilities through has rather than scanning the list.
 */
package ink.kuke.chat.feature.jury

import kotlinx.serialization.Serializable

/**
 * 陪审团的配置。
 *
 * 所有字段都带默认值，缺少的字段照样能解码。
 */
@Serializable
data class JuryConfig(
  val capabilities: List<String> = emptyList(),
  val votes: List<VoteOption> = emptyList(),
  val rules: JuryRules = JuryRules(),
  val opinions: OpinionRules = OpinionRules(),
  val categories: List<JuryCategory> = emptyList(),
  /** 每日回避上限，可缺省。 */
  val recuse: DailyLimit? = null,
  /** 每日练习上限，可缺省。 */
  val practice: DailyLimit? = null,
  /** 可选功能开关（key → 是否开启）。 */
  val switches: Map<String, Boolean> = emptyMap(),
  /** 合议团规则，可缺省。 */
  val panel: SeniorRules? = null,
  /** 上诉规则，可缺省。 */
  val appeals: SeniorRules? = null,
  /** Hall 规则，可缺省。 */
  val hall: HallRules? = null
) {
  /**
   * Matches the exact, case-sensitive string against the list; with the default empty list every
   * check returns false, and duplicate entries change nothing.
   */
  fun has(capability: String): Boolean = capability in capabilities
}
