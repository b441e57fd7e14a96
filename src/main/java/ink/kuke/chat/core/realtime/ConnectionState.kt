/*
 * The four connection phases that the realtime client publishes as its state.
 */
package ink.kuke.chat.core.realtime

enum class ConnectionState { Idle, Connecting, Connected, Waiting }
