package ink.kuke.chat.feature.contacts
