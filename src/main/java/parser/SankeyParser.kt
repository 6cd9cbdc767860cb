package parser

import batch.BatchItem
import batch.BatchResult
import batch.Change
import ir.Diagnostic
import ir.Edge
import ir.Node
import ir.NodeId
import ir.NodeLabel
import ir.SankeyIR

/**
 * The Mermaid sankey parser, fed one source line at a time. A front-matter block before the
 * `sankey-beta` header gives the title; each row after it is `source,target,value`, where a field
 * in double quotes may hold commas and `""` for a quote. A row it cannot read, or one that would
 * close a cycle, becomes a diagnostic and the rest of the diagram still draws.
 */
class SankeyParser {
    private val nodes = LinkedHashMap<NodeId, Node>()
    private val links = mutableListOf<SankeyIR.Link>()
    private val targets = HashMap<NodeId, MutableList<NodeId>>()
    /**
     * Lines are only trimmed here, so a ";" ending a row stays in the value field.
     */
    private val lineReader = LineReader()
    private var title: String? = null
    private var inFrontMatter = false
    private var headerSeen = false

    fun append(items: List<BatchItem>): BatchResult = lineReader.read(items) { line, changes -> readLine(line, changes) }

    fun snapshot(): SankeyIR = SankeyIR(title, nodes.values.toList(), links.toList())

    fun diagnosticsSnapshot(): List<Diagnostic> = lineReader.diagnostics.toList()

    private fun readLine(line: String, changes: MutableList<Change>) {
        if (!headerSeen) {
            when {
                // "---" opens and closes the front matter, only before the header; keys other than
                // title are ignored.
                line == "---" -> inFrontMatter = !inFrontMatter
                inFrontMatter -> if (line.startsWith("title:")) title = line.removePrefix("title:").trim().removeSurrounding("\"")
                else -> {
                    require(line == "sankey-beta") { "expected a sankey-beta header: $line" }
                    headerSeen = true
                }
            }
            return
        }
        val fields = readFields(line)
        require(fields.size == 3) { "expected source,target,value: $line" }
        val value = fields[2].toDoubleOrNull()
        // Both a non-number and NaN fail this check.
        require(value != null && value >= 0.0) { "not a flow value of 0 or more: ${fields[2]}" }
        val source = NodeId(fields[0])
        val target = NodeId(fields[1])
        // The check runs before anything is added, so a rejected row adds no nodes. A self-link
        // counts as a cycle, and after rows A,B and B,C the row C,A is rejected.
        require(!reaches(target, source)) { "this link closes a cycle: ${fields[0]} -> ${fields[1]}" }
        listOf(source, target).filter { it !in nodes }.forEach {
            val node = Node(it, NodeLabel.TextLabel(it.value))
            nodes[it] = node
            changes += Change.NodeAdded(node)
        }
        links += SankeyIR.Link(source, target, value)
        targets.getOrPut(source) { mutableListOf() } += target
        changes += Change.EdgeAdded(Edge(source, target))
    }

    /** Whether [to] is [from] or lies downstream of it along the links read so far. */
    private fun reaches(from: NodeId, to: NodeId): Boolean {
        val seen = HashSet<NodeId>()
        val open = ArrayDeque(listOf(from))
        while (open.isNotEmpty()) {
            val next = open.removeLast()
            if (next == to) return true
            // The seen set visits a node reached by two paths only once.
            if (seen.add(next)) open += targets[next].orEmpty()
        }
        return false
    }

    /** Splits a row at commas outside double quotes; each field is trimmed and unquoted. */
    private fun readFields(line: String): List<String> {
        val fields = mutableListOf<String>()
        val field = StringBuilder()
        var quoted = false
        var index = 0
        while (index < line.length) {
            val char = line[index]
            when {
                // Inside quotes, a doubled quote is one literal quote, and the second one is
                // skipped.
                quoted && char == '"' && line.getOrNull(index + 1) == '"' -> { field.append('"'); index++ }
                // Quotes are dropped wherever they stand, mid-field too.
                char == '"' -> quoted = !quoted
                !quoted && char == ',' -> { fields += field.toString().trim(); field.clear() }
                else -> field.append(char)
            }
            index++
        }
        require(!quoted) { "a quoted field is not closed: $line" }
        // The text after the last comma is a field too, so "a,b," has an empty third field.
        fields += field.toString().trim()
        return fields
    }
}
