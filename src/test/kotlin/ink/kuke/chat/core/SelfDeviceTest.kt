/*
 * Checks SelfDevice.fromOtherDevice on messages whose metadata carries a device name: web and
 * windows count as another device, while android, ios and unmarked messages count as this one.
 */
package ink.kuke.chat.core

import ink.kuke.chat.core.data.SelfDevice
import ink.kuke.chat.core.model.Message
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SelfDeviceTest {
    /**
     * Only ids and, for a non-null name, metadata {device: name}; null leaves metadata null.
     */
    private fun sentFrom(device: String?) = Message(
        id = 1, conversationId = 2,
        metadata = device?.let { buildJsonObject { put("device", JsonPrimitive(it)) } },
    )

    @Test
    fun onlyAComputerCountsAsTheOtherDeviceWhilePhonesAndUnmarkedMessagesAreThisOne() {
        assertTrue(SelfDevice.fromOtherDevice(sentFrom("web")))
        assertTrue(SelfDevice.fromOtherDevice(sentFrom("windows")))
        assertFalse(SelfDevice.fromOtherDevice(sentFrom("android")))
        assertFalse(SelfDevice.fromOtherDevice(sentFrom("ios")))
        assertFalse(SelfDevice.fromOtherDevice(sentFrom(null)))
    }
}
