package ink.kuke.chat.feature.group

/** Load state of a group's data. */
enum class GroupLoad { Loading, Ready, NotMember, Failed }
