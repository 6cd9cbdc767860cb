package store

import batch.BatchResult
import batch.Change
import ir.Diagnostic
import ir.StructElement
import ir.StructIR
import ir.StructMeta
import org.snakeyaml.engine.v2.api.Load
import org.snakeyaml.engine.v2.api.LoadSettings
import org.snakeyaml.engine.v2.exceptions.MarkedYamlEngineException
import org.snakeyaml.engine.v2.exceptions.YamlEngineException
import org.snakeyaml.engine.v2.schema.CoreSchema
import org.snakeyaml.engine.v2.schema.JsonSchema

/** The text a data diagram is written in. */
enum class ModelSource { Json, Yaml }

/** A parser fed one source line at a time, whose model can be read at any point. */
interface SnapshotStore<T> {
    fun textBlock(text: String): BatchResult

    /** Ends a batch of lines; true at the end of the text. */
    fun booleanBlock(isFinal: Boolean): BatchResult
    fun snapshot(): T
    fun diagnosticsSnapshot(): List<Diagnostic>
}

object SnapshotStoreFactory {
    fun create(source: ModelSource): SnapshotStore<StructIR> = StructStore(source)
}

/**
 * Reads a JSON or YAML body with the YAML 1.2 parser (JSON is YAML too; mappings keep their order).
 * The body so far is read again when lines were added; while it cannot be read yet the last tree
 * read stays, and at the end of the text a body it cannot read becomes a diagnostic.
 */
private class StructStore(source: ModelSource) : SnapshotStore<StructIR> {
    private val settings = LoadSettings.builder()
        .setSchema(if (source == ModelSource.Json) JsonSchema() else CoreSchema())
        .build()
    private val body = StringBuilder()
    /** The source line of each body line. */
    private val bodyLines = mutableListOf<Int>()
    private var lineNumber = 0
    private var inSkinparamBlock = false
    private var inStyle = false
    private var dirty = false
    private var failure: Diagnostic? = null
    private var model = StructIR(StructElement.ValueElement(null, ""))
    private val diagnostics = mutableListOf<Diagnostic>()

    /**
     * Skips the `@start` line, `'` comments (not a quoted YAML key), skinparam lines and blocks,
     * and `<style>` blocks.
     */
    override fun textBlock(text: String): BatchResult {
        lineNumber++
        val line = text.trim()
        when {
            // The block ends at a line that is exactly "}", and that line is skipped as well.
            inSkinparamBlock -> inSkinparamBlock = line != "}"
            inStyle -> inStyle = !line.equals("</style>", ignoreCase = true)
            COMMENT.containsMatchIn(line) || line.startsWith("@start") -> Unit
            // A one-line skinparam is skipped; one ending in "{" opens a block.
            line.startsWith("skinparam", ignoreCase = true) -> inSkinparamBlock = line.endsWith("{")
            line.equals("<style>", ignoreCase = true) || line.startsWith("<style ", ignoreCase = true) -> inStyle = true
            else -> {
                // The untrimmed line is kept because YAML indentation carries structure.
                body.append(text).append('\n')
                // The index in this list is the parser's 0-based body line, so a parse error maps
                // back to its source line.
                bodyLines += lineNumber
                dirty = true
            }
        }
        // Lines add no changes; a diagnostic appears only when the batch ends.
        return BatchResult(lineNumber.toLong(), emptyList())
    }

    override fun booleanBlock(isFinal: Boolean): BatchResult {
        read()
        val changes = mutableListOf<Change>()
        // A failure is added only at the end of the text and only if it is not already in the
        // list.
        failure?.takeIf { isFinal && it !in diagnostics }?.let {
            diagnostics += it
            changes += Change.DiagnosticAdded(it)
        }
        return BatchResult(lineNumber.toLong(), changes)
    }

    override fun snapshot(): StructIR {
        read()
        return model
    }

    override fun diagnosticsSnapshot(): List<Diagnostic> = diagnostics.toList()

    private fun read() {
        // The body is parsed at most once per set of new lines, shared by snapshot and
        // booleanBlock.
        if (!dirty) return
        dirty = false
        val document = try {
            Load(settings).loadFromString(body.toString())
        } catch (e: YamlEngineException) {
            val mark = (e as? MarkedYamlEngineException)?.problemMark?.orElse(null)
            // Without a mark, the error is placed on the last line read.
            val line = mark?.let { bodyLines.getOrNull(it.line) } ?: lineNumber
            failure = Diagnostic((e as? MarkedYamlEngineException)?.problem ?: e.message ?: "cannot read the document", line)
            // On failure the model keeps the last tree that was read.
            return
        }
        failure = null
        // An empty body loads as null and leaves the model unchanged.
        if (document == null) return
        val collapsible = mutableListOf<String>()
        val kinds = mutableListOf<String>()
        val root = element(null, document, "root", collapsible, kinds)
        model = StructIR(
            root,
            StructMeta(
                mapOf(
                    "plantuml.struct.collapsiblePaths" to collapsible.joinToString("||"),
                    "plantuml.struct.scalarKinds" to kinds.joinToString("||"),
                ),
            ),
        )
    }

    /** The element at [path]; containers with children are collapsible, numbers, booleans and nulls get their kind. */
    private fun element(
        key: String?,
        value: Any?,
        path: String,
        collapsible: MutableList<String>,
        kinds: MutableList<String>,
    ): StructElement {
        // Paths use positions, not keys; "root.2.0" is the first child of the root's third entry.
        // Empty containers are not collapsible.
        if ((value as? Map<*, *>)?.isNotEmpty() == true || (value as? List<*>)?.isNotEmpty() == true) collapsible += path
        return when (value) {
            is Map<*, *> -> StructElement.MapNode(
                key,
                value.entries.mapIndexed { i, entry -> element(entry.key.toString(), entry.value, "$path.$i", collapsible, kinds) },
            )
            is List<*> -> StructElement.ArrayElement(
                key,
                value.mapIndexed { i, item -> element(null, item, "$path.$i", collapsible, kinds) },
            )
            else -> {
                when (value) {
                    null -> "null"
                    is Number -> "number"
                    is Boolean -> "boolean"
                    else -> null
                }?.let { kinds += "$path|$it" }
                StructElement.ValueElement(key, value.toString())
            }
        }
    }

    private companion object {
        /** A PlantUML comment line; `'key': value` is YAML. */
        val COMMENT = Regex("""^'(?!([^']|'')*'\s*:)""")
    }
}
