package parser

import batch.BatchItem
import batch.BatchResult
import batch.Change
import diagram.mermaid.StyleOverrides
import ir.ClassDef
import ir.ClassIR
import ir.ClassMember
import ir.ClassNamespace
import ir.ClassNode
import ir.ClassNote
import ir.ClassParameter
import ir.ClassRelation
import ir.Diagnostic
import ir.Edge
import ir.Node
import ir.NodeId
import ir.NodeLabel
import ir.RelationKind
import ir.Visibility

/**
 * The Mermaid class diagram parser, fed one source line at a time. Class, member, relation,
 * namespace and note lines build the [ClassIR]; `classDef` and `style` fill [styles]. A line it
 * cannot read becomes a diagnostic and the rest of the diagram still draws.
 */
class ClassIrSource {
    /** The style rules read so far; the class renderer binds them. */
    val styles = StyleOverrides()

    private val nodes = LinkedHashMap<NodeId, ClassNode>()
    private val relations = mutableListOf<ClassRelation>()
    private val notes = mutableListOf<ClassNote>()
    private val classDefs = mutableListOf<ClassDef>()
    private val namespaces = LinkedHashMap<String, MutableList<NodeId>>()
    private val lineReader = LineReader()
    private var headerSeen = false
    /** The class whose `{ }` body is open. */
    private var openBody: NodeId? = null
    private var openNamespace: String? = null

    fun acceptLine(items: List<BatchItem>): BatchResult = lineReader.read(items) { line, changes -> readLine(line, changes) }

    fun snapshot(): ClassIR = ClassIR(
        nodes = nodes.values.toList(),
        relations = relations.toList(),
        notes = notes.toList(),
        classDefs = classDefs.toList(),
        namespaces = namespaces.map { (name, ids) -> ClassNamespace(name, ids.toList()) },
    )

    fun diagnosticsSnapshot(): List<Diagnostic> = lineReader.diagnostics.toList()

    private fun readLine(line: String, changes: MutableList<Change>) {
        if (!headerSeen) {
            require(line.substringBefore(' ') == "classDiagram") { "expected a classDiagram header: $line" }
            headerSeen = true
            return
        }
        openBody?.let { id ->
            when {
                line == "}" -> openBody = null
                line.startsWith("<<") -> update(id) { it.copy(stereotype = line.removePrefix("<<").removeSuffix(">>").trim()) }
                else -> update(id) { it.copy(members = it.members + readMember(line)) }
            }
            return
        }
        val keyword = line.substringBefore(' ')
        when {
            line == "}" -> {
                require(openNamespace != null) { "'}' without an open namespace or class" }
                openNamespace = null
            }
            keyword == "direction" -> Unit
            keyword == "namespace" -> {
                val name = requireNotNull(NAMESPACE.matchEntire(line)) { "expected 'namespace Name {': $line" }.groupValues[1]
                require(openNamespace == null) { "namespaces do not nest: $line" }
                openNamespace = name
                namespaces.getOrPut(name) { mutableListOf() }
            }
            keyword == "class" -> readClass(line.removePrefix("class").trim(), changes)
            keyword == "note" -> {
                val match = requireNotNull(NOTE.matchEntire(line)) { "expected 'note \"text\"' or 'note for Class \"text\"': $line" }
                val target = match.groupValues[1].takeIf { it.isNotEmpty() }?.let { classOf(it, changes) }
                notes += ClassNote(NodeLabel.TextLabel(match.groupValues[2].replace("\\n", "\n")), target)
            }
            keyword == "cssClass" -> {
                val match = requireNotNull(CSS_CLASS.matchEntire(line)) { "expected 'cssClass \"A,B\" name': $line" }
                classDefs += ClassDef(match.groupValues[1], match.groupValues[2])
            }
            keyword == "classDef" -> readClassDef(line.split(WHITESPACE), line, styles)
            keyword == "style" -> readIdStyle(line.split(WHITESPACE), line, styles, "class")
            else -> readStatement(line, changes)
        }
    }

    /** `class A`, `class A~T~`, `class A:::name`, each optionally opening a `{` body. */
    private fun readClass(rest: String, changes: MutableList<Change>) {
        val match = requireNotNull(CLASS.matchEntire(rest)) { "expected 'class Name': class $rest" }
        val (name, generic, css, open) = match.destructured
        val id = classOf(name, changes)
        update(id) { node ->
            node.copy(generic = generic.ifEmpty { node.generic }, cssClass = css.ifEmpty { node.cssClass })
        }
        openNamespace?.let { ns ->
            if (namespaces.values.none { id in it }) namespaces.getValue(ns) += id
        }
        if (open.startsWith("{") && !open.endsWith("}")) openBody = id
    }

    /** A relation, `<<stereotype>> A`, `A:::name` or `A : member`. */
    private fun readStatement(line: String, changes: MutableList<Change>) {
        RELATION.matchEntire(line)?.let { readRelation(it, changes); return }
        ANNOTATION.matchEntire(line)?.let { match ->
            update(classOf(match.groupValues[2], changes)) { it.copy(stereotype = match.groupValues[1].trim()) }
            return
        }
        CLASS_SUFFIX.matchEntire(line)?.let { match ->
            update(classOf(match.groupValues[1], changes)) { it.copy(cssClass = match.groupValues[2]) }
            return
        }
        val match = requireNotNull(MEMBER.matchEntire(line)) { "cannot read this line: $line" }
        val member = readMember(match.groupValues[2])
        update(classOf(match.groupValues[1], changes)) { it.copy(members = it.members + member) }
    }

    /**
     * Heads draw at the route's end only, so the class the arrow marks becomes `to`; each
     * cardinality stays with the class it is written beside.
     */
    private fun readRelation(match: MatchResult, changes: MutableList<Change>) {
        val (left, leftCard, arrow, rightCard, right, label) = match.destructured
        val (kind, marksLeft) = ARROWS.getValue(arrow)
        val leftId = classOf(left, changes)
        val rightId = classOf(right, changes)
        val text = label.trim().ifEmpty { null }?.let { NodeLabel.TextLabel(it) }
        val relation = ClassRelation.written(kind, leftId, rightId, leftCard, rightCard, text, marksLeft)
        relations += relation
        changes += Change.EdgeAdded(Edge(relation.from, relation.to, text))
    }

    /**
     * `+Type name`, `-name(Type a, b: T) Ret`; a `$` (static) or `*` (abstract) after the closing
     * parenthesis or at the end of the member.
     */
    private fun readMember(text: String): ClassMember {
        var rest = text.trim()
        val visibility = when (rest.firstOrNull()) {
            '+' -> Visibility.Public
            '-' -> Visibility.Private
            '#' -> Visibility.Protected
            '~' -> Visibility.Package
            else -> null
        }
        if (visibility != null) rest = rest.substring(1).trim()
        var isStatic = false
        var isAbstract = false
        fun stripMarkers(part: String, atEnd: Boolean): String {
            var s = part
            while (true) {
                val c = (if (atEnd) s.lastOrNull() else s.firstOrNull()) ?: return s
                when (c) {
                    '$' -> isStatic = true
                    '*' -> isAbstract = true
                    else -> return s.trim()
                }
                s = if (atEnd) s.dropLast(1) else s.drop(1)
            }
        }
        rest = stripMarkers(rest, atEnd = true)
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
            val type = stripMarkers(rest.substring(close + 1).trim(), atEnd = false).ifEmpty { null }
            ClassMember(Visibility.Public, true, rest.substring(0, open).trim(), parameters, type)
        } else {
            val words = rest.split(WHITESPACE)
            ClassMember(Visibility.Public, false, words.last(), type = words.dropLast(1).joinToString(" ").ifEmpty { null })
        }
        require(member.name.isNotEmpty()) { "a member needs a name: $text" }
        return member.copy(visibility = visibility ?: Visibility.Public, isStatic = isStatic, isAbstract = isAbstract)
    }

    /** The class named [name], declared now if it was not yet. */
    private fun classOf(name: String, changes: MutableList<Change>): NodeId {
        val id = NodeId(name)
        if (id !in nodes) {
            nodes[id] = ClassNode(id, name)
            changes += Change.NodeAdded(Node(id, NodeLabel.TextLabel(name)))
        }
        return id
    }

    private fun update(id: NodeId, change: (ClassNode) -> ClassNode) {
        nodes[id] = change(nodes.getValue(id))
    }

    private companion object {
        val WHITESPACE = Regex("\\s+")
        const val NAME = """[A-Za-z0-9_]+"""
        val CLASS = Regex("""($NAME)(?:~([^~]+)~)?(?::::([A-Za-z0-9_\-]+))?\s*(\{\s*}?)?""")
        val NAMESPACE = Regex("""namespace\s+([A-Za-z0-9_.]+)\s*\{""")
        val NOTE = Regex("""note\s+(?:for\s+($NAME)\s+)?"(.*)"""")
        val CSS_CLASS = Regex("""cssClass\s+"([^"]+)"\s+([A-Za-z0-9_\-]+)""")
        val ANNOTATION = Regex("""<<(.+)>>\s*($NAME)""")
        val CLASS_SUFFIX = Regex("""($NAME):::([A-Za-z0-9_\-]+)""")
        val MEMBER = Regex("""($NAME)\s*:\s*(.+)""")

        /** Each arrow's kind, and whether its head is at the left class; `A --obj` links to `obj`. */
        val ARROWS = linkedMapOf(
            "<|--" to (RelationKind.Inheritance to true), "--|>" to (RelationKind.Inheritance to false),
            "<|.." to (RelationKind.Realization to true), "..|>" to (RelationKind.Realization to false),
            "*--" to (RelationKind.Composition to true), "--*" to (RelationKind.Composition to false),
            "o--" to (RelationKind.Aggregation to true), "--o" to (RelationKind.Aggregation to false),
            "<--" to (RelationKind.Association to true), "-->" to (RelationKind.Association to false),
            "<.." to (RelationKind.Dependency to true), "..>" to (RelationKind.Dependency to false),
            "--" to (RelationKind.Link to false), ".." to (RelationKind.DashedLink to false),
        )
        val RELATION = Regex(
            """($NAME)\s*(?:"([^"]*)"\s*)?(${ARROWS.keys.joinToString("|") { Regex.escape(it) }})(?!(?<=o)\w)\s*(?:"([^"]*)"\s*)?($NAME)\s*(?::\s*(.*))?""",
        )
    }
}
