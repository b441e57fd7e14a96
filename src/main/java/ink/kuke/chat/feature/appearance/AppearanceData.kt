/*
 * Binds a single Preferences DataStore named "appearance" to every Context, so all callers share
 * one backing file.
 */
@file:JvmName("AppearanceStoreKt")

package ink.kuke.chat.feature.appearance

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.appearanceData: DataStore<Preferences> by preferencesDataStore(name = "appearance")
