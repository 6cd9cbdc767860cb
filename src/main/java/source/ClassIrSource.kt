package source

import batch.BatchResult
import batch.Change
import ir.ClassIR
import ir.ClassMember
import ir.ClassNamespace
import ir.ClassNode
import ir.ClassNote
import ir.ClassOptions
import ir.ClassParameter
import ir.ClassRelation
import ir.Diagnostic
import ir.Edge
import ir.Node
import ir.NodeId
import ir.NodeLabel
import ir.RelationKind
import ir.Side
import ir.Visibility
import parsing.LineReader
import parsing.SkinparamReader

/**
 * The PlantUML class diagram parser, fed one body line at a time (`@startuml`/`@enduml` are read
 * by the engine). Class, member, relation, package and note lines build the [ClassIR];
 * `skinparam` lines and `<style>` blocks fill its style map. A line it cannot read becomes a
 * diagnostic and the rest of the diagram still draws.
 */
class ClassIrSource {
    private val nodes = LinkedHashMap<NodeId, ClassNode>()
    private val relations = mutableListOf<ClassRelation>()
    private val notes = mutableListOf<ClassNote>()
    private val styles = LinkedHashMap<String, String>()
    private val lines = LineReader()
    private val skinparams = SkinparamReader(
        styles, SCOPES, SkinparamReader.SKINPARAM_PROPERTIES, SkinparamReader.STYLE_PROPERTIES, key = ::styleKey,
    )
    private val topPackages = mutableListOf<PackageBuilder>()
    /** The open `{ }` bodies, innermost last: packages, and a class whose members follow. */
    private val open = ArrayDeque<Any>()
    /** The index in [notes] of each `note "text" as N`, by N. */
    private val noteAliases = HashMap<String, Int>()

    /** A note whose text runs until `end note`. */
    private var note: PendingNote? = null

    private class PackageBuilder(val name: String) {
        val classIds = mutableListOf<NodeId>()
        val children = mutableListOf<PackageBuilder>()

        fun build(): ClassNamespace = ClassNamespace(name, classIds.toList(), children.map { it.build() })
    }

    private class ClassBody(val id: NodeId)

    private class PendingNote(val target: NodeId?, val side: Side?, val alias: String?, val lines: MutableList<String>)

    fun createTextBlock(line: String): BatchResult = lines.read(line, ::readLine)

    /** The end of the text when [isFinal]: a note or body still open is closed, with a diagnostic. */
    fun createBooleanBlock(isFinal: Boolean): BatchResult = lines.end { changes ->
        if (isFinal) {
            note?.let { pending ->
                lines.report("note without 'end note'", changes)
                finishNote(pending)
            }
            if (open.isNotEmpty()) lines.report("'{' without a closing '}'", changes)
            open.clear()
            skinparams.close()
        }
    }

    fun snapshot(): ClassIR = ClassIR(
        nodes = nodes.values.toList(),
        relations = relations.toList(),
        notes = notes.toList(),
        namespaces = topPackages.map { it.build() },
        options = ClassOptions(styles.toMap()),
    )

    fun diagnosticsSnapshot(): List<Diagnostic> = lines.diagnostics()

    private fun readLine(text: String, changes: MutableList<Change>) {
        note?.let { pending ->
            if (text.equals("end note", ignoreCase = true) || text.equals("endnote", ignoreCase = true)) finishNote(pending)
            else pending.lines += text
            return
        }
        if (skinparams.readOpen(text)) return
        if (text.isEmpty() || text.startsWith("'")) return
        (open.lastOrNull() as? ClassBody)?.let { body ->
            when {
                text == "}" -> open.removeLast()
                SEPARATOR.matches(text) -> Unit
                else -> update(body.id) { it.copy(members = it.members + readMember(text)) }
            }
            return
        }
        val lower = text.lowercase()
        if (skinparams.readStart(text, lower)) return
        when {
            lower.endsWith(" direction") -> Unit
            text == "}" -> {
                require(open.isNotEmpty()) { "'}' without an open '{'" }
                open.removeLast()
            }
            lower.startsWith("note ") -> readNote(text)
            else -> readStatement(text, changes)
        }
    }

    private fun readStatement(text: String, changes: MutableList<Change>) {
        PACKAGE.matchEntire(text)?.let { match ->
            val builder = PackageBuilder(match.groupValues[2].removeSurrounding("\""))
            (currentPackage()?.children ?: topPackages) += builder
            open.addLast(builder)
            return
        }
        CLASS.matchEntire(text)?.let { return readClass(it, changes) }
        RELATION.matchEntire(text)?.let { return readRelation(it, changes) }
        val match = requireNotNull(MEMBER.matchEntire(text)) { "cannot read this line: $text" }
        val member = readMember(match.groupValues[2])
        update(classOf(match.groupValues[1], null, changes)) { it.copy(members = it.members + member) }
    }

    /** `class A`, `abstract class A`, `interface I<T>`, `enum E <<S>> {`, `class "Long name" as A`. */
    private fun readClass(match: MatchResult, changes: MutableList<Change>) {
        val (keyword, first, second, generic, stereotype, body) = match.destructured
        // `"Name" as A` and `A as "Name"` both name the class A "Name".
        val (name, alias) = if (second.startsWith("\"")) second to first else first to second.ifEmpty { first }
        val kind = keyword.substringBefore(' ').lowercase()
        val id = classOf(alias.removeSurrounding("\""), name.removeSurrounding("\""), changes)
        update(id) { node ->
            node.copy(
                name = name.removeSurrounding("\""),
                generic = generic.ifEmpty { node.generic },
                stereotype = stereotype.trim().ifEmpty { if (kind == "class") node.stereotype else kind },
            )
        }
        if (body.startsWith("{") && !body.endsWith("}")) open.addLast(ClassBody(id))
    }

    /**
     * Heads draw at the route's end only, so the class the arrow marks becomes `to`; each
     * multiplicity stays with the class it is written beside. A link to a `note "text" as N`
     * attaches that note to the class instead.
     */
    private fun readRelation(match: MatchResult, changes: MutableList<Change>) {
        val (left, leftCard, leftHead, shaft, rightHead, rightCard, right, label) = match.destructured
        val leftName = left.removeSurrounding("\"")
        val rightName = right.removeSurrounding("\"")
        noteAliases[leftName]?.let { i -> notes[i] = notes[i].copy(classId = classOf(rightName, null, changes)); return }
        noteAliases[rightName]?.let { i -> notes[i] = notes[i].copy(classId = classOf(leftName, null, changes)); return }
        // With a head at each end, the left one is drawn unless it is a plain arrow.
        val marksLeft = leftHead.isNotEmpty() && (rightHead.isEmpty() || leftHead != "<")
        val head = if (marksLeft) leftHead else rightHead
        val dashed = '.' in shaft
        val kind = when (head) {
            "<|", "|>" -> if (dashed) RelationKind.Realization else RelationKind.Inheritance
            "*" -> RelationKind.Composition
            "o" -> RelationKind.Aggregation
            "<", ">" -> if (dashed) RelationKind.Dependency else RelationKind.Association
            else -> if (dashed) RelationKind.DashedLink else RelationKind.Link
        }
        val leftId = classOf(leftName, null, changes)
        val rightId = classOf(rightName, null, changes)
        val text = label.trim().ifEmpty { null }?.let { NodeLabel.TextLabel(it) }
        val relation = ClassRelation.written(kind, leftId, rightId, leftCard, rightCard, text, marksLeft)
        relations += relation
        changes += Change.EdgeAdded(Edge(relation.from, relation.to, text))
    }

    /**
     * `+name : Type`, `-Type name`, `#m(a, b: T) : R`, `~R m(T a)`, an enum constant, each with
     * `{static}` or `{abstract}` anywhere.
     */
    private fun readMember(text: String): ClassMember {
        var rest = text
        val isStatic = rest.contains("{static}", ignoreCase = true) || rest.contains("{classifier}", ignoreCase = true)
        val isAbstract = rest.contains("{abstract}", ignoreCase = true)
        rest = rest.replace(MODIFIER, "").trim()
        val visibility = VISIBILITY[rest.firstOrNull()]
        if (visibility != null) rest = rest.substring(1).trim()
        val open = rest.indexOf('(')
        val member = if (open >= 0) {
            val close = rest.lastIndexOf(')')
            require(close > open) { "unclosed parameter list: $text" }
            val parameters = rest.substring(open + 1, close).split(',').map { it.trim() }.filter { it.isNotEmpty() }.map { param ->
                if (':' in param) {
                    ClassParameter(param.substringBefore(':').trim(), param.substringAfter(':').trim())
                } else {
                    val words = param.split(WHITESPACE)
                    ClassParameter(words.last(), words.dropLast(1).joinToString(" ").ifEmpty { null })
                }
            }
            // `R m(...)` puts the return type before the name, `m(...) : R` after the list.
            val head = rest.substring(0, open).trim().split(WHITESPACE)
            val type = rest.substring(close + 1).trim().removePrefix(":").trim().ifEmpty { head.dropLast(1).joinToString(" ") }
            ClassMember(Visibility.Public, true, head.last(), parameters, type.ifEmpty { null })
        } else if (':' in rest) {
            ClassMember(Visibility.Public, false, rest.substringBefore(':').trim(), type = rest.substringAfter(':').trim().ifEmpty { null })
        } else {
            val words = rest.split(WHITESPACE)
            ClassMember(Visibility.Public, false, words.last(), type = words.dropLast(1).joinToString(" ").ifEmpty { null })
        }
        require(member.name.isNotEmpty()) { "a member needs a name: $text" }
        return member.copy(visibility = visibility ?: Visibility.Public, isStatic = isStatic, isAbstract = isAbstract)
    }

    /** `note left of A : text`, `note top of A` ... `end note`, `note "text" as N`, `note as N` ... `end note`. */
    private fun readNote(text: String) {
        FLOATING_NOTE.matchEntire(text)?.let { match ->
            noteAliases[match.groupValues[2]] = notes.size
            notes += ClassNote(NodeLabel.TextLabel(display(match.groupValues[1])))
            return
        }
        val match = requireNotNull(NOTE.matchEntire(text)) { "cannot read this note: $text" }
        val (side, target, alias, body) = match.destructured
        val pending = PendingNote(
            target.ifEmpty { null }?.let { NodeId(it.removeSurrounding("\"")) },
            side.ifEmpty { null }?.let { Side.valueOf(it.uppercase()) },
            alias.ifEmpty { null },
            mutableListOf(),
        )
        if (body.isNotEmpty()) {
            pending.lines += body.trim()
            finishNote(pending)
        } else {
            note = pending
        }
    }

    private fun finishNote(pending: PendingNote) {
        note = null
        pending.alias?.let { noteAliases[it] = notes.size }
        notes += ClassNote(NodeLabel.TextLabel(display(pending.lines.joinToString("\n"))), pending.target, pending.side)
    }

    /** Shown text: PlantUML writes a line break inside a label as `\n`. */
    private fun display(text: String): String = text.replace("\\n", "\n")

    /** The key the renderer reads; the arrow scope sets only the edge colour. */
    private fun styleKey(scope: String, property: String, known: Map<String, String>): String {
        if (scope == "arrow") {
            require(property == "color" || property == "linecolor") { "unknown arrow style: $property" }
            return "plantuml.class.style.edge.color"
        }
        val field = requireNotNull(known[property]) { "unknown style property: $property" }
        return "plantuml.class.style.$scope.$field"
    }

    private fun currentPackage(): PackageBuilder? = open.lastOrNull { it is PackageBuilder } as PackageBuilder?

    /** The class with id [id], declared now, in the open package, if it was not yet. */
    private fun classOf(id: String, name: String?, changes: MutableList<Change>): NodeId {
        val nodeId = NodeId(id)
        if (nodeId !in nodes) {
            nodes[nodeId] = ClassNode(nodeId, name ?: id)
            currentPackage()?.classIds?.add(nodeId)
            changes += Change.NodeAdded(Node(nodeId, NodeLabel.TextLabel(name ?: id)))
        }
        return nodeId
    }

    private fun update(id: NodeId, change: (ClassNode) -> ClassNode) {
        nodes[id] = change(nodes.getValue(id))
    }

    private companion object {
        val WHITESPACE = Regex("\\s+")
        const val NAME = """(?:"[^"]+"|[\w.$]+)"""
        val VISIBILITY = mapOf('+' to Visibility.Public, '-' to Visibility.Private, '#' to Visibility.Protected, '~' to Visibility.Package)
        val MODIFIER = Regex("""\{(?:static|abstract|classifier)}""", RegexOption.IGNORE_CASE)
        /** Compartment separators inside a class body. */
        val SEPARATOR = Regex("""(--|\.\.|==|__)+""")
        val PACKAGE = Regex("""(package|namespace)\s+($NAME)\s*(?:<<[^>]*>>\s*)?\{""", RegexOption.IGNORE_CASE)
        val CLASS = Regex(
            """(abstract\s+class|abstract|class|interface|enum|annotation)\s+($NAME)(?:\s+as\s+($NAME))?""" +
                """\s*(?:<(?!<)((?:[^<>]|<[^<>]*>)+)>)?\s*(?:<<(.+)>>)?\s*(\{\s*}?)?""",
            RegexOption.IGNORE_CASE,
        )
        val RELATION = Regex(
            """($NAME)\s*(?:"([^"]*)"\s*)?(<\||<|\*|(?<!\w)o)?([-.]+(?:(?:left|right|up|down|l|r|u|d)[-.]+)?)(\|>|>|\*|o(?!\w))?""" +
                """\s*(?:"([^"]*)"\s*)?($NAME)\s*(?::\s*(.*))?""",
        )
        val MEMBER = Regex("""($NAME)\s*:\s*(.+)""")
        val NOTE = Regex(
            """note\s+(?:(left|right|top|bottom)\s+of\s+($NAME)|as\s+(\w+))\s*(?::\s*(.*))?""",
            RegexOption.IGNORE_CASE,
        )
        val FLOATING_NOTE = Regex("""note\s+"([^"]+)"\s+as\s+(\w+)""", RegexOption.IGNORE_CASE)
        val SCOPES = listOf("class", "note", "package", "arrow")
    }
}
