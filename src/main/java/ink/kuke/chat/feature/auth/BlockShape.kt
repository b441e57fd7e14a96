/*
 * Lists the outline kinds; BlockLayout gives Hat, Stack and CBlock a notch.
 */
package ink.kuke.chat.feature.auth

enum class BlockShape { Hat, Stack, Cap, CBlock, CBlockFinal, Reporter, Boolean }
