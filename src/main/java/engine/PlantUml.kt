package engine

import diagram.render.DiagramType
import diagram.render.PlantUmlStartDirective

/** Reads PlantUML `@start...` directives. */
internal object PlantUml {
    /** The kinds whose directive names them; `@startuml` is absent, its body tells the kind. */
    private val directiveKinds = mapOf(
        "mindmap" to DiagramType.Mindmap,
        "wbs" to DiagramType.Wbs,
        "json" to DiagramType.Json,
        "yaml" to DiagramType.Yaml,
        "ditaa" to DiagramType.Ditaa,
        "salt" to DiagramType.Salt,
        "gantt" to DiagramType.Gantt,
    )

    /** The word after `@start` in [line], or null when the line is no start directive. */
    fun directiveOf(line: String): String? =
        Regex("""^@start(\w+)""").find(line.trim())?.groupValues?.get(1)

    /** Body lines that declare or join component diagram elements. */
    private val componentLine = Regex(
        """^(component|interface|port|portin|portout|package|frame|node|cloud|rectangle|folder|queue|database)\b|^\[|^\(\)""",
        RegexOption.IGNORE_CASE,
    )

    /** Body lines that open a state diagram: `state`, `[*]`, `[H]` or `[H*]`. */
    private val stateLine = Regex("""^(state\b|\[\*]|\[H\*?])""")

    /** The kind a `@startuml` body line tells, or null when the line tells none (blank, comment, style). */
    fun bodyKind(line: String): DiagramType? = when {
        stateLine.containsMatchIn(line.trim()) -> DiagramType.State
        componentLine.containsMatchIn(line.trim()) -> DiagramType.Component
        else -> null
    }

    /** The directive with its kind; for `@startuml` the kind is read later from the body. */
    fun startDirective(word: String, bodyKind: DiagramType?): PlantUmlStartDirective? =
        (directiveKinds[word] ?: bodyKind)?.let { PlantUmlStartDirective(it, "@end$word") }
}
