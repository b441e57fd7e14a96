package ink.kuke.chat.feature.auth

/** Content types of a Kid. */
internal enum class KidType { Label, Flag, Icon, Line, Str, Drop, BoolSlot, Bool }
