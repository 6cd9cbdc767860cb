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

    /** Body lines whose first word is `archimate`. */
    private val archimateLine = Regex("""^archimate\b""", RegexOption.IGNORE_CASE)

    /** The opening of an nwdiag block. */
    private val networkLine = Regex("""^nwdiag\s*\{""", RegexOption.IGNORE_CASE)

    /** Body lines that declare or join states. */
    private val stateLine = Regex("""^state\b|^\[(\*|H\*?)]""", RegexOption.IGNORE_CASE)

    /** Body lines of an activity diagram: start, stop, an action, a lane, a condition, a loop or a fork. */
    private val activityLine = Regex(
        """^(start|stop|repeat|fork)\b|^(#\w+)?:|^\||^(if|while)\s*\(""",
    )

    /** Body lines that declare classes or join them by a class relation arrow. */
    private val classLine = Regex(
        """^(class|abstract|enum|annotation)\b|<\||\|>|\*--|--\*|(^|\s)o--|--o(\s|$)""",
        RegexOption.IGNORE_CASE,
    )

    /** Body lines that declare objects, maps or JSON cards. */
    private val objectLine = Regex("""^(object|map|json)\b""", RegexOption.IGNORE_CASE)

    /** Body lines that declare deployment elements: a container keyword without `{` is a single element. */
    private val deploymentLine = Regex(
        """^(actor|artifact|storage)\b|^(node|cloud|frame|folder|rectangle|package)\b[^{]*$""",
        RegexOption.IGNORE_CASE,
    )

    /** Body lines that declare or join component diagram elements. */
    private val componentLine = Regex(
        """^(component|port|portin|portout|queue|database)\b|^\[|^\(\)""",
        RegexOption.IGNORE_CASE,
    )

    /**
     * The kind a `@startuml` body line tells, or null when the line tells none (blank, comment,
     * style, `interface`, a container opening `{`); the steps are tried in order.
     */
    fun bodyKind(line: String): DiagramType? {
        // Trimmed so that indented body lines inside a container still match the `^` anchors.
        val text = line.trim()
        // The first rule that matches wins. For example, `[*] --> A` gives State, `:work;` gives
        // Activity and `A <|-- B` gives Class.
        return when {
            archimateLine.containsMatchIn(text) -> DiagramType.Archimate
            networkLine.containsMatchIn(text) -> DiagramType.Network
            // State is tried before Component, because `[*]` and `[H]` would also match the
            // component rule `^\[`.
            stateLine.containsMatchIn(text) -> DiagramType.State
            activityLine.containsMatchIn(text) -> DiagramType.Activity
            // Class relation arrows are found anywhere in the line. So a line that starts with a
            // deployment or component keyword but holds such an arrow reads as Class.
            classLine.containsMatchIn(text) -> DiagramType.Class
            objectLine.containsMatchIn(text) -> DiagramType.Object
            // A container keyword followed by `{` matches no rule, so opening a block leaves the
            // kind open until a later line tells it.
            deploymentLine.containsMatchIn(text) -> DiagramType.Deployment
            componentLine.containsMatchIn(text) -> DiagramType.Component
            else -> null
        }
    }

    /** The directive with its kind; for `@startuml` the kind is read later from the body. */
    fun startDirective(word: String, bodyKind: DiagramType?): PlantUmlStartDirective? =
        (directiveKinds[word] ?: bodyKind)?.let { PlantUmlStartDirective(it, "@end$word") }
}
