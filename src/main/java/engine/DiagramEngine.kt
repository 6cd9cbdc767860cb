package engine

import app.api.DiagramSession
import config.RenderConfig
import ir.SourceLanguage
import text.TextMeasurer

/**
 * The library's entry: tells which dialect a source is written in, and opens streaming sessions.
 */
object DiagramEngine {
    /** What [detect] found; language is null when the source names no known diagram yet. */
    data class Detection(val language: SourceLanguage?)

    /**
     * Looks only at the first line that is not blank, not a comment and not inside front matter.
     * The language is null when no such line exists, or when that line is neither a PlantUML start
     * directive nor a known Mermaid header.
     */
    fun detect(source: CharSequence): Detection {
        // A front-matter block (`---` ... `---`) before the header tells nothing.
        var inFrontMatter = false
        /**
         * The sequence is lazy, so the toggle sees the meaningful lines one by one in order. Front
         * matter that is never closed hides every later line, and the result is a null language.
         */
        val line = source.lineSequence().map { it.trim() }.filter { isMeaningful(it) }.firstOrNull {
            if (it == "---") inFrontMatter = !inFrontMatter
            !inFrontMatter && it != "---"
        } ?: return Detection(null)
        return Detection(
            when {
                // Any `@start` word counts as PlantUML here, including a word that startDirective
                // has no kind for.
                PlantUml.directiveOf(line) != null -> SourceLanguage.PlantUml
                diagram.mermaid.DiagramType.fromHeader(line) != null -> SourceLanguage.Mermaid
                else -> null
            },
        )
    }

    fun createSession(
        language: SourceLanguage,
        config: RenderConfig = RenderConfig.default(),
        textMeasurer: TextMeasurer,
    ): DiagramSession = DiagramSession.create(
        sourceLanguage = language,
        layoutConfig = config,
        measurer = textMeasurer,
        advancer = DiagramAdvancer(language, config, textMeasurer),
    )

    /** Blank lines and comments (Mermaid `%%`, PlantUML `'`) tell nothing about the diagram kind. */
    internal fun isMeaningful(line: String): Boolean =
        line.isNotEmpty() && !line.startsWith("%%") && !line.startsWith("'")
}
