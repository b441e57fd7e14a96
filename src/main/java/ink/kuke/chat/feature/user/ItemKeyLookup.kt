package ink.kuke.chat.feature.user
