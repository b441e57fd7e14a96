/*
 * Draws one entry of a lazy list of group files: for a given index it takes the GroupFile from
 * items, keeps a click handler bound to that file and the shared acting state, and passes the
 * file, the search flag and the handler to FileRow. The work is skipped when the composer reports
 * neither scope nor index changed and skipping is allowed.
 */
package ink.kuke.chat.feature.groupfiles

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import ink.kuke.chat.feature.groupplus.GroupFile

class FileItemContent(
    private val items: List<Any?>,
    private val searching: Boolean,
    private val acting: MutableState<*>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changedFlags: Int
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Record whether scope and index changed, unless the caller already knows.
        var dirty = changedFlags
        // Scope uses the bits in mask 6, where 4 means changed and 2 means unchanged; index
        // likewise uses mask 0x30 with 32 and 16.
        if ((changedFlags and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changedFlags
        }
        if ((changedFlags and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skipping needs bits 2, 16 and 128 set and bit 1 clear, so both scope and index must be
        // unchanged and bit 128 must come from changedFlags.
        if ((dirty and 0x93) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )
            }
            // Every element of items must be a GroupFile, or this cast throws.
            val file = items.get(index) as GroupFile
            composer.startReplaceGroup(-1960431015)
            val isSearching: Boolean = searching
            composer.startReplaceGroup(213856441)
            val fileChanged = composer.changed(file)
            var remembered: Any? = composer.rememberedValue()
            // The handler is rebuilt only when file changes or nothing was remembered yet, so
            // acting is captured just once per file.
            if (fileChanged || remembered === Composer.Empty) {
                remembered = `GroupFilesScreenKt$GroupFilesScreen$6$1$4$3$1$8$1$1`(file, acting)
                composer.updateRememberedValue(remembered)
            }
            val onClick = remembered as Function0<*>
            composer.endReplaceGroup()
            FileRow(file, isSearching, onClick, composer, 0, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }

}
