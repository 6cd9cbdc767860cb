/*
 * Checks PlantUML json and yaml tree diagrams in three ways: the drawn text through a streaming
 * session, the geometry from StructLayouter on its own, and the JSON snapshot store fed block by
 * block. The store keeps the last tree it could read while later blocks leave the document
 * incomplete or broken. It reports the broken line only when the final call is made with true.
 */
package diagram.render

import app.diagram.headlessMeasurer
import draw.DrawCommand
import engine.DiagramEngine
import ir.SourceLanguage
import ir.StructElement
import options.LayoutOptions
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import store.ModelSource
import store.SnapshotStoreFactory
import structure.StructLayouter

class StructSessionTest {
    private fun render(source: String) =
        DiagramEngine.createSession(SourceLanguage.PlantUml, textMeasurer = headlessMeasurer()).run {
            source.chunked(13).forEach { appendText(it) }
            finish()
        }

    private fun texts(source: String) =
        render(source).drawCommands.filterIsInstance<DrawCommand.TextElement>().map { it.text }

    @Test
    fun streamedJsonAndYamlDrawEveryKeyScalarAndCount() {
        val json = texts("@startjson\n{\n  \"name\": \"box\",\n  \"size\": {\"w\": 2, \"h\": 3.5},\n  \"tags\": [1, 2],\n  \"ok\": true,\n  \"gone\": null\n}\n@endjson\n")
        // A container's text starts with "[-]", then its key if it has one, then its child count
        // in braces for objects or brackets for arrays. Scalars read "key: value", and array items
        // show only the value.
        assertEquals(listOf("[-] {5}", "name: box", "[-] size: {2}", "w: 2", "h: 3.5", "[-] tags: [2]", "1", "2", "ok: true", "gone: null"), json)
        val yaml = texts("@startyaml\n' a comment\nserver:\n  host: example\n  ports:\n    - 80\n    - 443\nempty: []\n@endyaml\n")
        // The comment line draws nothing, and the empty list gets no "[-]" marker but still shows
        // its count of 0.
        assertEquals(listOf("[-] {2}", "[-] server: {2}", "host: example", "[-] ports: [2]", "80", "443", "empty: [0]"), yaml)
    }

    @Test
    fun childrenStandRightOfTheirParentAndNoBoxesOverlap() {
        val store = SnapshotStoreFactory.create(ModelSource.Yaml)
        "a:\n  b: [1, 2, {c: 3, d: [4, 5]}]\n  e: {f: 6}\ng: 7\n".lines().forEach { store.textBlock(it) }
        // The layouter reads a store snapshot directly, with no session and no previous layout.
        val laid = StructLayouter(headlessMeasurer()).layout(null, store.snapshot(), LayoutOptions())
        val boxes = laid.nodeBoxes.values.toList()
        boxes.forEachIndexed { i, a ->
            boxes.drop(i + 1).forEach { b ->
                assertTrue(a.right <= b.left || b.right <= a.left || a.bottom <= b.top || b.bottom <= a.top, "$a overlaps $b")
            }
        }
        // A tree with n nodes has n − 1 parent-child edges, one per child.
        assertEquals(boxes.size - 1, laid.edgeLayouts.size)
        laid.edgeLayouts.forEach { edge ->
            val parent = laid.nodeBoxes.getValue(edge.from)
            val child = laid.nodeBoxes.getValue(edge.to)
            // Children stand strictly right of their parent, and each edge runs from the parent's
            // right edge to the child's left edge.
            assertTrue(child.left > parent.right, "${edge.to} not right of ${edge.from}")
            assertEquals(parent.right, edge.points.first().x)
            assertEquals(child.left, edge.points.last().x)
        }
    }

    @Test
    fun storeKeepsTheLastTreeWhileStreamingAndReportsABadDocumentAtTheEnd() {
        val store = SnapshotStoreFactory.create(ModelSource.Json)
        listOf("{\"a\": [true, null, 1],", "\"b\": {").forEach { store.textBlock(it) }
        // The document is still open after two blocks, so the mid-stream call still leaves the
        // root as a plain value.
        store.booleanBlock(false)
        assertTrue(store.snapshot().root() is StructElement.ValueElement, "nothing read yet")
        listOf("\"c\": 2}}").forEach { store.textBlock(it) }
        val tree = store.snapshot()
        // Entries are "path|kind" joined by "||", and paths use child indexes rather than key
        // names. For example, "a" is root.0, its third item is root.0.2 and "c" under "b" is
        // root.1.0.
        assertEquals("root.0.0|boolean||root.0.1|null||root.0.2|number||root.1.0|number", tree.meta().attributes()["plantuml.struct.scalarKinds"])
        // Only containers are collapsible here: the root, the array "a" and the object "b".
        assertEquals("root||root.0||root.1", tree.meta().attributes()["plantuml.struct.collapsiblePaths"])
        store.textBlock("skinparam backgroundColor red")
        store.textBlock("]")
        assertEquals(emptyList<Any>(), store.booleanBlock(false).applied)
        // The skinparam and the extra "]" leave the snapshot at the last tree that could be read,
        // and the mid-stream call applies nothing.
        assertEquals(tree, store.snapshot())
        val end = store.booleanBlock(true).applied
        assertEquals(1, end.size)
        // The stray "]" was the fifth text block, and lines are counted per textBlock call.
        assertEquals(listOf(5), store.diagnosticsSnapshot().map { it.line })
    }
}
