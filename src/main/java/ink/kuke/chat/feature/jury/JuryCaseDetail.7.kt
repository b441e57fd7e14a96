package ink.kuke.chat.feature.jury
