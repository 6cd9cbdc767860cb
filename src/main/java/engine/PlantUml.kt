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

    /** Body lines that declare classes, or join them by a class relation arrow. */
    private val classLine = Regex(
        """^(class|abstract|enum|annotation)\b|<\||\|>|(^|[\s"])[*o][-.]{2}|[-.]{2}[*o]($|[\s"])""",
        RegexOption.IGNORE_CASE,
    )

    /** Body lines that declare or join component diagram elements. */
    private val componentLine = Regex(
        """^(component|port|portin|portout|queue|database)\b|^\[|^\(\)""",
        RegexOption.IGNORE_CASE,
    )

    /**
     * The kind a `@startuml` body line tells, or null when the line tells none (blank, comment,
     * style, `interface`, a `{` container).
     */
    fun bodyKind(line: String): DiagramType? = line.trim().let { text ->
        when {
            classLine.containsMatchIn(text) -> DiagramType.Class
            componentLine.containsMatchIn(text) -> DiagramType.Component
            else -> null
        }
    }

    /** The directive with its kind; for `@startuml` the kind is read later from the body. */
    fun startDirective(word: String, bodyKind: DiagramType?): PlantUmlStartDirective? =
        (directiveKinds[word] ?: bodyKind)?.let { PlantUmlStartDirective(it, "@end$word") }
}
