/*
 * Checks that ClassIrSource turns class-diagram text into the IR: node kinds, names and members,
 * relation kinds and direction, nested namespaces, notes, style options and diagnostics. Each test
 * feeds lines through the shared parse helper, which ends input with createBooleanBlock(true)
 * before snapshot or diagnosticsSnapshot is read.
 */
package source

import ir.ClassMember
import ir.ClassNamespace
import ir.ClassParameter
import ir.NodeId
import ir.RelationKind
import ir.Side
import ir.Visibility
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ClassIrSourceTest {
    /**
     * Lines are numbered by the order of createTextBlock calls, so a diagnostic's line is the
     * vararg position plus one.
     */
    private fun parse(vararg lines: String) = ClassIrSource().apply {
        lines.forEach { createTextBlock(it) }
        createBooleanBlock(true)
    }

    @Test
    fun kindsNamesAndMemberForms() {
        val ir = parse(
            "class \"Long Name\" as L <<Entity>>", "abstract class S<T> {", "{static} +count : int", "-String name",
            "#{abstract} area(a, b: T) : double", "~int size()", "}", "interface I", "enum E {", "RED", "}", "annotation A",
            "L : +run()",
        ).snapshot()
        // The quoted display name becomes name while the alias after as becomes the id, and nodes
        // keep declaration order.
        assertEquals(
            listOf("L" to "Long Name", "S" to "S", "I" to "I", "E" to "E", "A" to "A"),
            ir.nodes.map { it.id.value to it.name },
        )
        // An explicit <<Entity>> fills stereotype, otherwise the kind keyword does, so abstract
        // class S yields abstract.
        assertEquals(listOf("Entity", "abstract", "interface", "enum", "annotation"), ir.nodes.map { it.stereotype })
        assertEquals("T", ir.nodes[1].generic)
        // The second ClassMember argument is true only for entries with parentheses; visibility
        // comes from +, -, # and ~, and the type may come before the name or after a colon, as in
        // -String name and +count : int.
        assertEquals(
            listOf(
                ClassMember(Visibility.Public, false, "count", type = "int", isStatic = true),
                ClassMember(Visibility.Private, false, "name", type = "String"),
                ClassMember(Visibility.Protected, true, "area", listOf(ClassParameter("a"), ClassParameter("b", "T")), "double", isAbstract = true),
                ClassMember(Visibility.Package, true, "size", type = "int"),
            ),
            ir.nodes[1].members,
        )
        // Enum bodies yield bare constants, and L : +run() adds a member to an already declared
        // class from outside its body.
        assertEquals(listOf("RED"), ir.nodes[3].members.map { it.name })
        assertEquals(listOf("run"), ir.nodes[0].members.map { it.name })
    }

    @Test
    fun eachArrowEitherWayPutsTheHeadAtTheTarget() {
        // Each arrow is written once as shown and once mirrored, with A always first in the text,
        // so both forms must resolve to the same direction.
        val arrows = mapOf(
            "<|--" to RelationKind.Inheritance, "<|.." to RelationKind.Realization, "*--" to RelationKind.Composition,
            "o--" to RelationKind.Aggregation, "<--" to RelationKind.Association, "<.." to RelationKind.Dependency,
        )
        val mirrored = mapOf("<|--" to "--|>", "<|.." to "..|>", "*--" to "--*", "o--" to "--o", "<--" to "-->", "<.." to "..>")
        // Two lines per arrow, so relations come in same-kind pairs, and the trailing undirected
        // links are left out of the direction check.
        val lines = arrows.keys.flatMap { listOf("A \"1\" $it \"n\" B : l", "B ${mirrored[it]} A") } + listOf("A -- B", "A .. B")
        val relations = parse(*lines.toTypedArray()).snapshot().relations
        assertEquals(arrows.values.flatMap { listOf(it, it) } + listOf(RelationKind.Link, RelationKind.DashedLink), relations.map { it.kind })
        relations.dropLast(2).forEach { assertEquals(NodeId("B") to NodeId("A"), it.from to it.to, "$it") }
        // With the head at A the relation runs B to A, so the cardinality beside B, n, becomes
        // fromLabel and 1 becomes toLabel.
        assertEquals(listOf("n", "1", "l"), relations[0].let { listOf(it.fromLabel, it.toLabel, it.label?.text()) })
    }

    @Test
    fun packagesNestAndNotesKeepTheirSide() {
        val source = parse(
            "package outer {", "namespace inner {", "class A", "}", "class B", "}", "B --> C",
            "note left of A : l", "note top of B", "t", "end note", "note \"f\" as N", "N .. C", "hide members",
        )
        val ir = source.snapshot()
        // B, declared after inner closes, belongs directly to outer, and namespace nests the same
        // way as package.
        assertEquals(
            listOf(ClassNamespace("outer", listOf(NodeId("B")), listOf(ClassNamespace("inner", listOf(NodeId("A")))))),
            ir.namespaces,
        )
        // The floating note N has no side, and N .. C attaches it to C; C appears only as a
        // relation target yet is listed as a node, while N is not a node.
        assertEquals(listOf(Side.LEFT, Side.TOP, null), ir.notes.map { it.side })
        assertEquals(listOf("A", "B", "C"), ir.notes.map { it.classId?.value })
        assertEquals(listOf("A", "B", "C"), ir.nodes.map { it.id.value })
        // The fourteenth input, hide members, is the only line reported.
        assertEquals(listOf(14), source.diagnosticsSnapshot().map { it.line })
    }

    @Test
    fun skinparamsAndStyleRulesFillTheStyleMap() {
        val source = parse(
            "skinparam classBackgroundColor #FFEEAA", "skinparam ArrowColor red", "skinparam note {", "FontSize 14", "}",
            "<style>", "classDiagram {", "package {", "LineColor blue", "}", "}", "</style>", "skinparam classWobble 1",
        )
        // Skinparam names and style selectors map onto plantuml.class.style keys:
        // classBackgroundColor to class.fill, ArrowColor to edge.color, a skinparam note block to
        // note.fontSize, and package LineColor inside classDiagram to package.stroke.
        assertEquals(
            mapOf(
                "plantuml.class.style.class.fill" to "#FFEEAA", "plantuml.class.style.edge.color" to "red",
                "plantuml.class.style.note.fontSize" to "14", "plantuml.class.style.package.stroke" to "blue",
            ),
            source.snapshot().options.styleMap,
        )
        // classWobble has no entry in the map above and is the one diagnostic expected.
        assertEquals(1, source.diagnosticsSnapshot().size)
    }
}
