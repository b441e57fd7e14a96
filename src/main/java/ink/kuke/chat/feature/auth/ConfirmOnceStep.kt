/*
 * Gives the confirmOnce step a suspend entry point for the auth flow.
 */
package ink.kuke.chat.feature.auth

import androidx.compose.runtime.MutableState

import ink.kuke.chat.core.AppGraph

/**
 * Forwards every state holder and argument to confirmOnce unchanged and in the same order.
 */
private suspend fun confirmOnceStep(challenge: MutableState<CcwChallenge?>, confirming: MutableState<Boolean>, graph: AppGraph, name: String, newPassword: MutableState<String>, autoVerify: MutableState<Boolean>, ccwDone: MutableState<Boolean>, ccwError: MutableState<String?>) = confirmOnce(challenge, confirming, graph, name, newPassword, autoVerify, ccwDone, ccwError)
