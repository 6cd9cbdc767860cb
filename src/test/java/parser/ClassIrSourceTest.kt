/*
 * Exercises ClassIrSource with each line applied as a token-and-newline batch after a classDiagram
 * header. The tests check member syntax both in braced bodies and in colon lines, and every
 * relation arrow written either way round with cardinalities and a label. They also check plain
 * links, namespaces, notes, css classes, classDef and style lines, and that unreadable lines
 * become diagnostics.
 */
package parser

import batch.BatchItem
import ir.ClassDef
import ir.ClassMember
import ir.ClassNamespace
import ir.ClassNote
import ir.ClassParameter
import ir.NodeId
import ir.NodeLabel
import ir.RelationKind
import ir.Visibility
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ClassIrSourceTest {
    private fun parse(vararg lines: String): ClassIrSource {
        val parser = ClassIrSource()
        (listOf("classDiagram") + lines).forEachIndexed { i, line -> parser.acceptLine(listOf(BatchItem.Token(line, i + 1), BatchItem.Newline)) }
        return parser
    }

    @Test
    fun readsMembersInBodiesAndColonLines() {
        // Members from the body and from colon lines for the same class merge into one node.
        val node = parse(
            "class A~T~ {",
            "  <<interface>>",
            "  +String name",
            "  -count(int a, b: T)${'$'} int",
            "}",
            "A : #run()*",
            "A : ~List~int~ items${'$'}",
        ).snapshot().nodes.single()
        assertEquals("interface", node.stereotype)
        assertEquals("T", node.generic)
        // A trailing $ marks a member static and * marks it abstract. Parentheses make a method
        // with "type name" or "name: type" parameters and a return type after them. A leading ~
        // means Package, so ~List~int~ keeps the inner tildes in its type.
        assertEquals(
            listOf(
                ClassMember(Visibility.Public, false, "name", type = "String"),
                ClassMember(Visibility.Private, true, "count", listOf(ClassParameter("a", "int"), ClassParameter("b", "T")), "int", isStatic = true),
                ClassMember(Visibility.Protected, true, "run", isAbstract = true),
                ClassMember(Visibility.Package, false, "items", type = "List~int~", isStatic = true),
            ),
            node.members,
        )
    }

    @Test
    fun everyArrowEitherWayPutsTheHeadAtToWithItsCardinality() {
        val arrows = mapOf(
            "<|--" to RelationKind.Inheritance, "<|.." to RelationKind.Realization, "*--" to RelationKind.Composition,
            "o--" to RelationKind.Aggregation, "<--" to RelationKind.Association, "<.." to RelationKind.Dependency,
        )
        for ((left, kind) in arrows) {
            // The arrow is reversed and its head flipped, so "<|--" becomes "--|>", "*--" becomes
            // "--*" and "<--" becomes "-->".
            val right = left.reversed().replace("|<", "|>").replace("<", ">")
            // Both forms put the head at A, so each gives from B to A, and every cardinality
            // follows its own end: n for B, 1 for A.
            val relations = parse("A \"1\" $left \"n\" B : x", "B \"n\" $right \"1\" A").snapshot().relations
            relations.forEach { relation ->
                assertEquals(kind, relation.kind, left)
                assertEquals(NodeId("B") to NodeId("A"), relation.from to relation.to, left)
                assertEquals("n" to "1", relation.fromLabel to relation.toLabel, left)
            }
            // Only the first line carries the ": x" label.
            assertEquals(NodeLabel.TextLabel("x"), relations[0].label)
        }
        // Headless links keep source order, and "A --obj" needs no space before the target obj.
        val plain = parse("A -- B", "A .. B", "A --obj").snapshot().relations
        assertEquals(listOf(RelationKind.Link, RelationKind.DashedLink, RelationKind.Link), plain.map { it.kind })
        assertEquals(listOf("B", "B", "obj"), plain.map { it.to.value })
    }

    @Test
    fun readsNamespacesNotesStylesAndTurnsBadLinesIntoDiagnostics() {
        val parser = parse(
            "namespace Shapes {",
            "  class Square:::hot",
            "}",
            "note \"free\"",
            "note for Square \"boxy\"",
            "Round:::cold",
            "cssClass \"Square,Round\" warm",
            "classDef warm fill:#ff0000",
            "style Round stroke:#00ff00",
            "%% a comment",
            "A <|--|> B",
            "}",
        )
        val ir = parser.snapshot()
        assertEquals(listOf(ClassNamespace("Shapes", listOf(NodeId("Square")))), ir.namespaces)
        assertEquals(listOf(ClassNote(NodeLabel.TextLabel("free")), ClassNote(NodeLabel.TextLabel("boxy"), NodeId("Square"))), ir.notes)
        // Square gets hot from its declaration and Round gets cold from its own line, in that
        // order of first appearance.
        assertEquals(listOf("hot", "cold"), ir.nodes.map { it.cssClass })
        // The cssClass line is kept as one ClassDef, with its id list left as the single quoted
        // string.
        assertEquals(listOf(ClassDef("Square,Round", "warm")), ir.classDefs)
        // #ff0000 is stored as opaque ARGB.
        assertEquals(0xFFFF0000.toInt(), parser.styles.namedStyles.getValue("warm").fill?.argb)
        assertEquals(0xFF00FF00.toInt(), parser.styles.idStyles.getValue(NodeId("Round")).stroke?.argb)
        // The double-headed A <|--|> B and the unmatched closing brace are the only rejected
        // lines.
        assertEquals(listOf(12, 13), parser.diagnosticsSnapshot().map { it.line })
    }
}
