package ink.kuke.chat.feature.feed

import ink.kuke.chat.core.net.kcJson
import org.junit.Assert.assertEquals
import org.junit.Test

class AsItemsTest {
    @Test
    fun readsAnArrayOrAnObjectsItemsAndNothingElse() {
        assertEquals(2, asItems(kcJson.parseToJsonElement("""[{"id":1},{"id":2}]""")).size)
        assertEquals(1, kcJson.parseToJsonElement("""{"items":[{"id":1}],"total":9}""").asItems().size)
        // An object without an items array, or a bare value, has no items.
        assertEquals(0, asItems(kcJson.parseToJsonElement("""{"items":{"id":1}}""")).size)
        assertEquals(0, asItems(kcJson.parseToJsonElement("null")).size)
    }
}
