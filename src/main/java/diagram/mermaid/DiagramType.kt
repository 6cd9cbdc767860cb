package diagram.mermaid

/**
 * The Mermaid diagram kinds, each with the header words that open it.
 */
enum class DiagramType(vararg val headers: String) {
    Flowchart("flowchart", "graph"),
    Block("block-beta"),
    Mindmap("mindmap"),
    Class("classDiagram"),
    Er("erDiagram"),
    State("stateDiagram", "stateDiagram-v2"),
    Pie("pie"),
    Sankey("sankey-beta"),
    GitGraph("gitGraph"),
    Architecture("architecture-beta"),
    C4("C4Context", "C4Container", "C4Component", "C4Dynamic", "C4Deployment"),
    Sequence("sequenceDiagram"),
    Requirement("requirementDiagram");

    companion object {
        /** The kind whose header word opens [line], or null when the line is no Mermaid header. */
        fun fromHeader(line: String): DiagramType? {
            // Only the first word counts, cut at a space or tab. "graph TD" gives Flowchart, and
            // the match is exact and case-sensitive.
            val word = line.trim().substringBefore(' ').substringBefore('\t')
            return entries.firstOrNull { word in it.headers }
        }
    }
}
