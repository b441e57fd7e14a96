package ink.kuke.chat.feature.feed
