/*
 * Marks its bot as the menu target by writing it to the shared menuBot state, after a haptic tick.
 */
package ink.kuke.chat.feature.bots

import android.view.View

import androidx.compose.runtime.MutableState

import ink.kuke.chat.ui.components.Haptics

/** 触感反馈后弹出该机器人的操作菜单 */
internal class SelectMenuBotAction(private val view: View, private val bot: Bot, private val menuBot: MutableState<Bot?>) : () -> Unit {
    override fun invoke() {
        Haptics.tick(view)
        menuBot.value = bot
    }
}
