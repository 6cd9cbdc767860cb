/*
 * Streams git graphs through engine sessions and checks the parsed commits and the finished
 * layout. The first test covers branches, kinds, parents and tags, lane and column placement,
 * label and tag boxes, overlaps and one edge per parent. The second feeds mostly bad lines and
 * checks that each becomes a diagnostic on its line while the valid commit still draws.
 */
package diagram.mermaid

import app.diagram.headlessMeasurer
import draw.DrawCommand
import engine.DiagramEngine
import ir.CommitKind.*
import ir.GitGraphIR
import ir.NodeId
import ir.SourceLanguage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class GitGraphSessionTest {
    private val source = """
        gitGraph
          title Release flow
          commit id: "init"
          branch develop
          commit type: HIGHLIGHT id: "feat"
          branch hotfix
          commit id: "fix" type: REVERSE tag: "rc-1"
          checkout main
          merge develop tag: "v1.0"
          cherry-pick id: "fix"
    """.trimIndent() + "\n"

    /**
     * Each call makes a fresh session, appends the text in chunks of 23 characters by default, and
     * returns the finished result.
     */
    private fun final(text: String, chunk: Int = 23) =
        DiagramEngine.createSession(SourceLanguage.Mermaid, textMeasurer = headlessMeasurer()).run {
            text.chunked(chunk).forEach { appendText(it) }
            finish()
        }

    @Test
    fun streamedGitGraphDrawsEveryLabelOnItsLane() {
        val final = final(source)
        assertEquals(emptyList<Any>(), final.diagnostics)
        val texts = final.drawCommands.filterIsInstance<DrawCommand.TextElement>().map { it.text }
        assertTrue(texts.containsAll(listOf("Release flow", "main", "develop", "hotfix", "init", "feat", "fix", "rc-1", "v1.0", "pick:fix")), texts.toString())
        // "fix" is drawn only once. The cherry-pick is shown as "pick:fix" instead.
        assertEquals(1, texts.count { it == "fix" }, texts.toString())
        val commits = (final.ir as GitGraphIR).commits()
        assertEquals(listOf("main", "develop", "hotfix", "main", "main"), commits.map { it.branch() })
        assertEquals(listOf(NORMAL, HIGHLIGHT, REVERSE, MERGE, CHERRY_PICK), commits.map { it.kind() })
        // The merge has two parents, main's "init" and develop's "feat". The cherry-pick's only
        // parent is the merge, whose id is read from the commit since the source gives none.
        assertEquals(listOf(listOf(), listOf("init"), listOf("feat"), listOf("init", "feat"), listOf(commits[3].id())), commits.map { it.parents() })
        assertEquals(listOf(null, null, "rc-1", "v1.0", null), commits.map { it.tag() })

        val boxes = final.laidOut!!.nodeBoxes
        // Layout ids are "gitgraph:" followed by a kind and a key, such as "commit:fix" or
        // "branch:main".
        fun box(key: String) = boxes.getValue(NodeId("gitgraph:$key"))
        val ids = commits.map { it.id() }
        // Lanes in declared order below the title; commits one column each, left to right, past x = 90.
        val lanes = listOf("main", "develop", "hotfix").map { box("branch:$it") }
        assertTrue(lanes.zipWithNext().all { (a, b) -> a.bottom < b.top } && box("title").bottom < lanes[0].top)
        assertTrue(lanes.all { it.right <= 90f })
        val marks = ids.map { box("commit:$it") }
        assertTrue(marks.first().left > 90f && marks.zipWithNext().all { (a, b) -> a.right < b.left })
        // The third commit, fix on hotfix, must be centred on the hotfix lane within 0.5.
        assertEquals(lanes[2].centerY(), marks[2].centerY(), 0.5f)
        // Label below, tag above; nothing overlaps anything else.
        assertTrue(box("label:fix").top >= box("commit:fix").bottom && box("tag:fix").bottom <= box("commit:fix").top)
        // The cherry-pick commit gets no label box of its own.
        assertFalse(boxes.containsKey(NodeId("gitgraph:label:${ids.last()}")))
        val all = boxes.values.toList()
        all.forEachIndexed { i, a -> all.drop(i + 1).forEach { b -> assertFalse(a.overlaps(b), "$a overlaps $b") } }
        // One edge per parent: the merge has two, the cherry-pick one.
        assertEquals(listOf("init", "feat").map { NodeId("gitgraph:commit:$it") },
            final.laidOut!!.edgeLayouts.filter { it.to == NodeId("gitgraph:commit:${ids[3]}") }.map { it.from })
        // Parents per commit are 0 + 1 + 1 + 2 + 1 = 5, which is one edge each.
        assertEquals(ids.size, final.laidOut!!.edgeLayouts.size)
    }

    @Test
    fun badLinesAreDiagnosticsAndTheRestStillDraws() {
        val final = final("gitGraph TB:\ncommit id: \"a\"\ncheckout nowhere\nbranch main\nmerge main\ncommit id: \"a\"\ncommit colour: red\ncherry-pick id: \"zz\"\npush\n")
        assertEquals((1..9).toList() - 2, final.diagnostics.map { it.line })
        assertEquals(listOf("a"), (final.ir as GitGraphIR).commits().map { it.id() })
    }

    private fun draw.Rect.centerY() = (top + bottom) / 2
    private fun draw.Rect.overlaps(o: draw.Rect) = left < o.right && o.left < right && top < o.bottom && o.top < bottom
}
