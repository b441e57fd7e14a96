package ink.kuke.chat.feature.feed

import org.junit.Assert.assertEquals
import org.junit.Test

class ImageCompressTest {
    @Test
    fun sampleSizeKeepsAtLeastTheMaxEdge() {
        // Small or unknown sizes decode in full.
        assertEquals(1, sampleSizeFor(1000, 800, 2048))
        assertEquals(1, sampleSizeFor(0, 0, 2048))
        // 4096 halves once to exactly 2048; halving again would drop below it.
        assertEquals(2, sampleSizeFor(4096, 3000, 2048))
        // The longest edge decides, whichever side it is: 12000 → 3000 at 4, 1500 at 8.
        assertEquals(4, sampleSizeFor(9000, 12000, 2048))
    }
}
