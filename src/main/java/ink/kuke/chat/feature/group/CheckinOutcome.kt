package ink.kuke.chat.feature.group

// 一次签到的结果：是否成功 + 提示文案。
class CheckinOutcome(val ok: Boolean, val text: String)
