/*
 * Covers three pieces. CommandDiffer reports commands only for entity keys it has not seen before
 * but always returns the full frame. VisibleCommands culls commands by a query rectangle while
 * keeping unmeasured ones. LruCache, keyed by MeasureKey, evicts its least recently used entry.
 */
package app.textcache

import draw.Color
import draw.DrawCommand
import draw.Font
import draw.Point
import draw.Rect
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class TextCacheTest {
    /**
     * A 10 by 10 black box with its top-left corner at (left, top).
     */
    private fun box(left: Float, top: Float, z: Int = 0) =
        DrawCommand.BoxElement(Rect(left, top, left + 10f, top + 10f), Color(0xFF000000.toInt()), zIndex = z)

    @Test
    fun differReportsOnlyEntitiesWithNewKeysButAlwaysTheFullFrame() {
        val differ = CommandDiffer()
        val a = DrawEntity("a", listOf(box(0f, 0f)))
        val b = DrawEntity("b", listOf(box(20f, 0f)))
        val first = differ.diff(listOf(a))
        assertEquals(a.commands, first.addedCommands)
        // Key "a" was already seen, so its changed box is not reported as added; only b's commands
        // are.
        val second = differ.diff(listOf(a.copy(commands = listOf(box(5f, 5f))), b))
        assertEquals(b.commands, second.addedCommands)
        assertEquals(listOf(box(5f, 5f), box(20f, 0f)), second.fullFrame)
        // After clear no keys are known, so resubmitting the same entities reports the whole frame
        // as added.
        differ.clear()
        assertEquals(second.fullFrame, differ.diff(listOf(a.copy(commands = listOf(box(5f, 5f))), b)).addedCommands)
    }

    @Test
    fun visibleCommandsCullsOutsideTheQueryButKeepsUnboundedOnesInZOrder() {
        val inside = box(10f, 10f, z = 2)
        val far = box(500f, 500f, z = 0)
        // A text element has no rectangle, so it cannot be indexed and is returned by every
        // select.
        val unmeasured = DrawCommand.TextElement("t", Point(0f, 0f), Font("sans", 12f), Color(0), zIndex = 1)
        val visible = VisibleCommands.create(listOf(inside, far, unmeasured), Rect(0f, 0f, 1000f, 1000f))
        // far lies outside the query and is dropped. The rest come out by zIndex: the text at z 1
        // before the box at z 2.
        assertEquals(listOf(unmeasured, inside), visible.select(Rect(0f, 0f, 100f, 100f)))
        assertEquals(listOf(far, unmeasured), visible.select(Rect(400f, 400f, 600f, 600f)).sortedBy { it.zIndex })
        // Equal zIndex keeps the commands' own order, an indexed one before an always-selected one.
        val flat = box(10f, 10f)
        val label = unmeasured.copy(zIndex = 0)
        assertEquals(listOf(flat, label), VisibleCommands.create(listOf(flat, label), Rect(0f, 0f, 1000f, 1000f)).select(Rect(0f, 0f, 100f, 100f)))
        // Without a viewport nothing is indexed, so every command is selected.
        assertEquals(3, VisibleCommands.create(listOf(inside, far, unmeasured), null).select(Rect(0f, 0f, 1f, 1f)).size)
    }

    @Test
    fun lruCacheEvictsTheLeastRecentlyUsedKey() {
        val font = Font("sans", 12f)
        val cache = LruCache<String>(2)
        val a = MeasureKey("a", font, null)
        val b = MeasureKey("b", font, null)
        val c = MeasureKey("c", font, null)
        cache.put(a, "A")
        cache.put(b, "B")
        // Reading a makes it the most recent entry, so adding c evicts b instead.
        cache.get(a)
        cache.put(c, "C")
        assertNull(cache.get(b))
        assertEquals("A", cache.get(a))
        var computed = 0
        // c is cached, so its lambda does not run. b was evicted, so only its lambda runs, leaving
        // computed at 1.
        assertEquals("C", cache.getOrPut(c) { computed++; "X" })
        assertEquals("B2", cache.getOrPut(b) { computed++; "B2" })
        assertEquals(1, computed)
    }
}
