package ink.kuke.chat.core

import ink.kuke.chat.core.net.DeviceBan
import ink.kuke.chat.core.net.Suspension

/** Why the session was terminated. */
sealed interface SignedOut {
    /** The account is suspended. */
    data class Suspended(val info: Suspension) : SignedOut
    /** This device is banned. */
    data class DeviceBanned(val info: DeviceBan) : SignedOut
    /** The session is dead — token revoked or expired. */
    data object Expired : SignedOut
    /** The realtime connection reported `auth.password_reset`. Distinct from {@link Expired}. */
    data object PasswordReset : SignedOut
}
