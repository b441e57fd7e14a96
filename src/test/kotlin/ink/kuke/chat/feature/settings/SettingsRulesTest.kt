/*
 * Tests rules that need no screen: penalty wording, profile draft fallbacks, clamping of stored
 * appearance values, and KeepAlive trying intents in order. Each test builds its inputs, calls one
 * function or store, and asserts the result. The appearance test writes to the shared appearance
 * DataStore and clears it at the end. The KeepAlive test switches Robolectric's activity checking
 * on and always switches it back off.
 */
package ink.kuke.chat.feature.settings

import android.content.Context
import android.content.Intent
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.test.core.app.ApplicationProvider
import ink.kuke.chat.feature.appearance.AppearanceStore
import ink.kuke.chat.feature.appearance.DarkMode
import ink.kuke.chat.feature.appearance.appearanceData
import ink.kuke.chat.service.KeepAlive
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun penaltiesReadAsWords() {
        // 72 hours is expected as 3 days, but 30 (next line) stays in hours because 30 is not a
        // whole number of days.
        assertEquals("禁言 3 天", describePenalty("mute:72"))
        assertEquals("封禁 30 小时", describePenalty("ban:30"))
        assertEquals("永久封禁", describePenalty("ban:permanent"))
        assertEquals("无", describePenalty(null))
        // The permanent flag is set next to an end date, and the expected text says permanent, so
        // the flag wins over penaltyEndsAt.
        val v = Violation(id = 1, penaltyKind = "ban", penaltyPermanent = true, penaltyEndsAt = "2030-01-01T00:00:00Z")
        assertEquals("封禁，永久", penaltyText(v))
        // Kind "none" gives the content-only wording even though the permanent flag is still set.
        assertEquals("仅处理内容，不记分", penaltyText(v.copy(penaltyKind = "none")))
    }

    @Test
    fun aProfileDraftFallsBackFromUnknownStylesAndPrefersThePendingCover() {
        // Unknown layout "grid?" falls back to classic and null card style to soft. The
        // three-digit accent "#abc" is replaced by the default. The pending cover is preferred
        // over the current one.
        val d = ProfileDraft.from(
            MyProfile(id = 1, profileLayout = "grid?", profileCardStyle = null, profileAccentColor = "#abc",
                profileCoverUrl = "/c/old.jpg", profileCoverPendingUrl = "/c/new.jpg"),
        )
        assertEquals("classic", d.layout)
        assertEquals("soft", d.cardStyle)
        assertEquals("#168bff", d.accent)
        assertEquals("/c/new.jpg", d.cover)
    }

    @Test
    fun storedAppearanceOutOfRangeIsClamped() = runBlocking {
        // Writes raw out-of-range ints under the store's own keys, so the clamping on read is what
        // gets tested.
        context.appearanceData.edit {
            it[intPreferencesKey("mode")] = 5
            it[intPreferencesKey("bubble_radius")] = 30
            it[intPreferencesKey("font_index")] = 7
        }
        // Mode 5 becomes System, radius 30 becomes 20 and font index 7 becomes 4. state.value is
        // read with no wait, so the values must already be present at construction.
        val look = AppearanceStore(context).state.value
        assertEquals(DarkMode.System, look.mode)
        assertEquals(20, look.bubbleRadius)
        assertEquals(4, look.fontIndex)
        // Clears the keys so other tests in this JVM start from defaults.
        context.appearanceData.edit { it.clear() }
        // runBlocking would otherwise return the edit's Preferences, and JUnit needs a test method
        // that returns nothing.
        Unit
    }

    @Test
    fun keepAliveTriesEachIntentUntilOneOpens() {
        val app = shadowOf(context as android.app.Application)
        val missing = Intent().setClassName("com.other.safe", "com.other.safe.Autostart")
        val vendorScreen = Intent().setClassName("com.vendor.safe", "com.vendor.safe.Autostart")
        // With checking on, starting an unresolvable intent fails instead of being recorded, which
        // is what lets open return false.
        app.checkActivities(true)
        try {
            assertFalse(KeepAlive.open(context, listOf(missing)))
            assertNull(app.nextStartedActivity)
            // Registers the vendor component so that only the second intent resolves.
            shadowOf(context.packageManager).addActivityIfNotPresent(vendorScreen.component!!)
            // The missing intent comes first; the result is true and the vendor screen is started,
            // so a failed intent is skipped.
            assertTrue(KeepAlive.open(context, listOf(missing, vendorScreen)))
            assertEquals(vendorScreen.component, app.nextStartedActivity.component)
        } finally {
            app.checkActivities(false)
        }
    }
}
